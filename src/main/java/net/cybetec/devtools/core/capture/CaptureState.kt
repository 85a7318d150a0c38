package net.cybetec.devtools.core.capture

/**
 * The capture engine's lifecycle state.
 */
enum class CaptureState {
    /** Engine is not running. */
    STOPPED,

    /** Engine is starting up. */
    STARTING,

    /** Engine is running and emitting CapturedPair values. */
    RUNNING,

    /** Engine is tearing down. */
    STOPPING,

    /** Engine failed to start or hit an unrecoverable runtime error. */
    ERROR,
}
