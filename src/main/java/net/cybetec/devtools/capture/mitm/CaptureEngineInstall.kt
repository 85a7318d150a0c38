package net.cybetec.devtools.capture.mitm

/**
 * Either Installed or Failed. A Failed with NOT_NEEDED is not a fault.
 */
sealed interface CaptureEngineInstall {
    /** The engine is installed, with the generator that mints leaf identities. */
    data class Installed(val generator: CertificateGenerator) : CaptureEngineInstall

    /** The install failed; [reason] says why. */
    data class Failed(val reason: EngineFailure) : CaptureEngineInstall
}
