/*
 * Immutable device record keyed by uuid, whose connection mode is derived rather than stored.
 */
package net.cybetec.devtools.ui.editors.model

/**
 * 에디터에서 쓰는 기기 정보 미러. UUID가 기기 식별 키다.
 */
data class EditorDevice(
    val uuid: String,
    val name: String,
    val model: String? = null,
    val online: Boolean = false,
    val lastSeenAtIso: String? = null,
    val source: String? = null,
    val vpnState: String? = null,
    val connectionType: String? = null,
    val appVersion: String? = null,
    val isCurrent: Boolean = false,
) {
    /**
     * This is recomputed on every read, so a copy with a changed source, vpnState or
     * connectionType never carries a stale mode.
     */
    val connMode: ConnMode get() = ConnMode.resolve(source = source, vpnState = vpnState, connectionType = connectionType)
}
