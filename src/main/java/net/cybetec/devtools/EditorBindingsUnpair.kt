package net.cybetec.devtools

/**
 * 에디터 바인딩에 넘기는 기기 페어링 해제 위임.
 * 실제 작업은 `AppViewModel.unpairThisDevice()`가 담당.
 */
internal class EditorBindingsUnpair(private val model: AppViewModel) {
    /**
     * The Boolean result comes straight from unpairThisDevice; no extra handling here.
     */
    suspend operator fun invoke(): Boolean = model.unpairThisDevice()
}
