package net.cybetec.devtools.control.settings

import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.withContext
import net.cybetec.devtools.control.script.ScriptEngineGate
import net.cybetec.devtools.core.settings.AppSettings
import net.cybetec.devtools.core.settings.RemoteSettings
import net.cybetec.devtools.core.settings.SettingsRepository
import net.cybetec.devtools.core.settings.applyRemote

class AndroidSettingsRepository(
    private val source: EffectiveSettingsSource,
    initial: AppSettings = AppSettings.default,
    private val ioDispatcher: CoroutineDispatcher = Dispatchers.IO,
    private val persist: (AppSettings) -> Unit = {},
) : SettingsRepository {
    // Gate every emitted snapshot so the script-engine gate is always applied,
    // including to the initial value.
    private val _effective = MutableStateFlow(ScriptEngineGate.enforceDark(initial))
    override val effective: StateFlow<AppSettings> = _effective.asStateFlow()

    override fun current(): AppSettings = _effective.value

    override fun applyRemote(remote: RemoteSettings, nowEpochMs: Long): List<String> {
        val prior = _effective.value
        val (merged, changed) = applyRemote(prior, remote, nowEpochMs)
        val gated = ScriptEngineGate.enforceDark(merged)
        // The gate may alter scripts after the merge; report "scripts" exactly
        // when the gated scripts differ from the prior ones.
        val reportedChanges = changed.toMutableList()
        // The two branches keep the "scripts" entry consistent with the gated result. The merge
        // alone may report it when gating undoes the change, or miss it when gating causes one.
        if (gated.scripts != prior.scripts) {
            if ("scripts" !in reportedChanges) reportedChanges += "scripts"
        } else {
            reportedChanges -= "scripts"
        }
        // Only a real change emits a new value and calls persist, so re-applying identical remote
        // settings writes nothing.
        if (gated != prior) {
            _effective.value = gated
            persist(gated)
        }
        return reportedChanges
    }

    // Same fetch as refetchReturningChanges, but the changed-field list is dropped.
    override suspend fun refetch(deviceUuid: String) {
        applyRemoteFromFetch(deviceUuid)
    }

    /**
     * Fetch this device's effective settings and apply them. Returns the
     * top-level fields that changed — empty when the fetch returned null
     * (local settings kept) or nothing changed.
     */
    suspend fun refetchReturningChanges(
        deviceUuid: String,
        nowEpochMs: Long = System.currentTimeMillis(),
    ): List<String> {
        // Only the fetch runs on ioDispatcher. The merge and the state update run in the caller's
        // context.
        val remote = withContext(ioDispatcher) { source.fetchEffective(deviceUuid) } ?: return emptyList()
        return applyRemote(remote, nowEpochMs)
    }

    private suspend fun applyRemoteFromFetch(deviceUuid: String) {
        val remote = withContext(ioDispatcher) { source.fetchEffective(deviceUuid) } ?: return
        applyRemote(remote, System.currentTimeMillis())
    }
}
