package net.cybetec.devtools.pairing.signout

/** Where a sign-out applies. */
enum class SignOutScope(val wire: String) { LOCAL("local"), GLOBAL("global") }
