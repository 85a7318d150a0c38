package net.cybetec.devtools.capture.tun

import android.content.Context
import java.io.File
import net.cybetec.devtools.capture.mitm.CaMaterialStore
import net.cybetec.devtools.control.TrafficRules
import net.cybetec.devtools.core.pipeline.EntryPipeline
import net.cybetec.devtools.core.settings.SettingsRepository

/**
 * What [CybetecVpnService] needs but can't construct itself, since the OS starts it.
 *
 * Wired via [CaptureServiceLocator.dependencies], not `onStartCommand` extras.
 */
interface CaptureDependencies {
    /**
     * Read in each onStartCommand that starts capture. They must be available by the time the
     * service starts.
     */
    val settings: SettingsRepository
    val pipeline: EntryPipeline

    /** The MITM CA store; by default kept in the `ca` directory under `filesDir`. */
    fun caStore(context: Context): CaMaterialStore =
        CaMaterialStore(File(context.filesDir, "ca"))

    /**
     * The traffic rules the engine applies, read once per start; the graph hands in the breakpoint
     * controller and run counter it shares with the UI and the control plane.
     */
    val trafficRules: TrafficRules
        get() = TrafficRules(settings)

    /** Provides the foreground notification; [ForegroundNotifier.Default] unless overridden. */
    val foregroundNotifier: ForegroundNotifier
        get() = ForegroundNotifier.Default
}
