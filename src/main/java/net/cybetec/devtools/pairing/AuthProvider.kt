package net.cybetec.devtools.pairing

import net.cybetec.devtools.pairing.auth.IdTokenGrant

/** The provider a session was signed in with; [wire] is the value stored in [UserSession.authProvider]. */
enum class AuthProvider(val wire: String) {
    GOOGLE(IdTokenGrant.PROVIDER_GOOGLE),
    APPLE(IdTokenGrant.PROVIDER_APPLE),
    DIRECTUS("directus"),
}
