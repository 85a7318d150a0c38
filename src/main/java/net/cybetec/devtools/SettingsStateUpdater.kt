package net.cybetec.devtools

import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.update

import net.cybetec.devtools.core.settings.AppSettings

/** SSL 프록시 도메인을 [AppUiState]의 sslEnabledDomains에 patch. */
internal class SettingsStateUpdater(private val model: AppViewModel) : FlowCollector<AppSettings> {
    override suspend fun emit(value: AppSettings) {
        // Only sslEnabledDomains is patched; other AppSettings fields are ignored and the rest of
        // the state is kept.
        model._state.update { it.copy(sslEnabledDomains = value.sslProxyDomains) }
    }
}
