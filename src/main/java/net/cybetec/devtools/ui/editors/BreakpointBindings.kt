/*
 * Groups the breakpoint editor's callbacks as plain function values, with a ready-made no-op set.
 */
package net.cybetec.devtools.ui.editors

/**
 * Колбэки breakpoint-редактора.
 */
public data class BreakpointBindings(
    val pendingCount: () -> Int,
    val onContinue: (requestId: String, rawHttp: String?) -> Unit,
    val onAbort: (requestId: String) -> Unit,
    val onResend: (requestId: String) -> Unit,
) {
    public companion object {
        /**
         * This set reports zero pending requests and ignores continue, abort and resend.
         */
        public val Noop: BreakpointBindings = BreakpointBindings(
            pendingCount = { 0 },
            onContinue = { _, _ -> },
            onAbort = {},
            onResend = {},
        )
    }
}
