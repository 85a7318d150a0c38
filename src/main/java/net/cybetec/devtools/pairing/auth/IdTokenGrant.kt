package net.cybetec.devtools.pairing.auth

import kotlinx.serialization.Serializable
import net.cybetec.devtools.data.cybetecJson

/**
 * Builds the JSON body of an ID-token grant: the sign-in provider, the provider's
 * ID token and the nonce that was used when the token was requested.
 */
object IdTokenGrant {

    const val PROVIDER_GOOGLE = "google"
    const val PROVIDER_APPLE = "apple"

    /**
     * Property names such as id_token are in snake_case, so renaming one changes its key in the
     * JSON.
     */
    @Serializable
    data class Body(
        val provider: String,
        val id_token: String,
        val nonce: String,
    )

    fun body(provider: String, idToken: String, nonce: String): Body =
        Body(provider, idToken, nonce)

    /**
     * Arguments are not checked, so empty strings are encoded as given.
     */
    fun encode(provider: String, idToken: String, nonce: String): String =
        cybetecJson.encodeToString(Body.serializer(), body(provider, idToken, nonce))
}
