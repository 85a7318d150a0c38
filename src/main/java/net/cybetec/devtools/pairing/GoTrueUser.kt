package net.cybetec.devtools.pairing

import kotlinx.serialization.Serializable

/** The `user` object of a GoTrue token response; only the id and e-mail are read. */
@Serializable
data class GoTrueUser(val id: String, val email: String? = null)
