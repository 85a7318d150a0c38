package net.cybetec.devtools

import android.app.Application
import net.cybetec.devtools.di.AppGraph

/**
 * Builds the process's [AppGraph] at start, so a push or a VPN restart in a cold process finds
 * PushServices and CaptureServiceLocator filled before any activity runs.
 */
open class DevToolsApplication : Application() {
    override fun onCreate() {
        super.onCreate()
        AppGraph.get(this)
    }
}
