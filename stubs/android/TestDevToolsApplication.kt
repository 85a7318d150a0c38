// Stand-in for the phone's process start under Robolectric, which runs Test<App> in place of the manifest's app class when one exists: the app's own DevToolsApplication runs, in a fresh process with the phone's AndroidKeyStore.
package net.cybetec.devtools

import net.cybetec.devtools.di.AppGraph
import net.cybetec.devtools.stubs.android.AndroidKeyStoreStandIn

class TestDevToolsApplication : DevToolsApplication() {
    override fun onCreate() {
        // A new Application is a new process on a phone: no graph from an earlier test survives it.
        AppGraph::class.java.getDeclaredField("instance").apply { isAccessible = true }.set(null, null)
        AndroidKeyStoreStandIn.install()
        super.onCreate()
    }
}
