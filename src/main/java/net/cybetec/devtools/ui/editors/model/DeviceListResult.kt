package net.cybetec.devtools.ui.editors.model

/**
 * 기기 목록 조회 결과 분기 — 로드됨([EditorDevice] 목록), 로그아웃 상태, 실패(메시지).
 */
sealed interface DeviceListResult {
    data class Loaded(val devices: List<EditorDevice>) : DeviceListResult
    /**
     * No payload, unlike Failed: being signed out carries no message.
     */
    data object SignedOut : DeviceListResult
    data class Failed(val message: String) : DeviceListResult
}
