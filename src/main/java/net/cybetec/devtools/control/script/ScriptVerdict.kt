package net.cybetec.devtools.control.script

/** mutateRequest/mutateResponse carry `bodyBase64`; a null `bodyBase64` means no body was
 *  given. mock/block keep a string `body`. */
sealed interface ScriptVerdict {
    data object Pass : ScriptVerdict
    data object Drop : ScriptVerdict
    /** `headers` values may be null. */
    data class MutateRequest(val method: String?, val url: String?, val headers: Map<String, String?>?, val bodyBase64: String?) : ScriptVerdict
    /**
     * A null field means the script gave none or an unusable value.
     */
    data class MutateResponse(val status: Int?, val headers: Map<String, String?>?, val bodyBase64: String?) : ScriptVerdict
    /**
     * Status is always set; the interpreter defaults it to 200 here and 403 for Block.
     */
    data class Mock(val status: Int, val headers: Map<String, String>, val body: String?, val contentType: String?) : ScriptVerdict
    data class Block(val status: Int, val body: String?, val contentType: String?) : ScriptVerdict
}
