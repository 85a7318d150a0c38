package net.cybetec.devtools.data.update

/** Result of comparing the running build against the dashboard's `components.android`. */
sealed interface UpdateState {
    /** Server build <= local build: nothing newer published. */
    data object UpToDate : UpdateState

    /** Server build > local build. */
    data class Outdated(
        val localBuild: Int,
        val serverBuild: Int,
        val serverVersion: String?,
    ) : UpdateState

    /** The server build couldn't be determined. */
    data class Unknown(val reason: String) : UpdateState
}
