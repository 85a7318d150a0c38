package net.cybetec.devtools.update

import android.app.Application
import android.os.Build
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch
import net.cybetec.devtools.data.BackendHttp
import net.cybetec.devtools.data.BackendSettings
import net.cybetec.devtools.data.Diag
import net.cybetec.devtools.data.update.BuildUpdate
import net.cybetec.devtools.data.update.UpdateState
import okhttp3.Request

/**
 * Asks the version endpoint which Android build is current and compares it with this app's
 * build number ([BuildUpdate.evaluateBody]); [state] feeds the update banner.
 */
class BuildUpdateChecker(private val app: Application, private val scope: CoroutineScope) {
    private val _state = MutableStateFlow<UpdateState>(UpdateState.Unknown("not checked yet"))
    val state: StateFlow<UpdateState> = _state.asStateFlow()

    /** True when a store installed the app, so that store owns its updates. */
    val isManagedInstall: Boolean
        get() = runCatching {
            val pm = app.packageManager
            val installer = if (Build.VERSION.SDK_INT >= 30) {
                pm.getInstallSourceInfo(app.packageName).installingPackageName
            } else {
                @Suppress("DEPRECATION") pm.getInstallerPackageName(app.packageName)
            }
            !installer.isNullOrEmpty()
        }.getOrDefault(false)

    private val localBuild: Int
        get() = runCatching {
            app.packageManager.getPackageInfo(app.packageName, 0).longVersionCode.toInt()
        }.getOrDefault(0)

    /** Fetches the version body in [scope]; a failed request leaves an [UpdateState.Unknown]. */
    fun refresh() {
        scope.launch {
            _state.value = try {
                val request = Request.Builder().url("${BackendSettings.baseUrl}$VERSION_PATH").get().build()
                BackendHttp.client.newCall(request).execute().use { resp ->
                    if (!resp.isSuccessful) UpdateState.Unknown("HTTP ${resp.code}")
                    else BuildUpdate.evaluateBody(localBuild, resp.body?.string().orEmpty())
                }
            } catch (e: Exception) {
                Diag.w("update check failed", e)
                UpdateState.Unknown(e.message ?: e.javaClass.simpleName)
            }
        }
    }

    private companion object {
        const val VERSION_PATH = "/api/version"
    }
}
