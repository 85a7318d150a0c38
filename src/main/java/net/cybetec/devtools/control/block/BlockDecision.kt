package net.cybetec.devtools.control.block

import net.cybetec.devtools.core.settings.BlockRule

/** The outcome of matching a flow against the block rules. */
interface BlockDecision {
    /**
     * Null means the flow is not marked as blocked. This is always so for Forward, and it is where
     * RunScript starts.
     */
    val blocked: Blocked?

    /** No rule matched; the flow is forwarded normally. */
    data object Forward : BlockDecision {
        override val blocked: Blocked? = null
    }

    /** Answer with the rule's status, body and content type. */
    data class Block(
        val ruleId: String,
        val matchedPattern: String,
        val status: Int,
        val body: String,
        val contentType: String,
    ) : BlockDecision {
        /**
         * The label names the action kind and is paired with the rule's pattern.
         */
        override val blocked = Blocked("block", matchedPattern)
    }

    /** Drop the flow. */
    data class Drop(val ruleId: String, val matchedPattern: String) : BlockDecision {
        override val blocked = Blocked("drop", matchedPattern)
    }

    /** Answer with a mocked response built from the rule. */
    data class Mock(
        val ruleId: String,
        val matchedPattern: String,
        val status: Int,
        val headers: Map<String, String>,
        val body: String,
        val contentType: String,
    ) : BlockDecision {
        override val blocked = Blocked("mock", matchedPattern)
    }

    /** Let the rule's script produce the response. */
    data class RunScript(
        val ruleId: String,
        val matchedPattern: String,
        val code: String,
    ) : BlockDecision {
        /**
         * Unlike the other outcomes, this starts null. Only RunScript itself can assign it.
         */
        override var blocked: Blocked? = null
            private set
    }

    companion object {
        /** Resolve a matched [BlockRule] into its decision; unknown action types block. */
        fun resolve(rule: BlockRule): BlockDecision {
            val a = rule.action
            // lowercase() uses the root locale, so "DROP" and "Drop" match "drop". Any other type,
            // including an empty one, becomes Block. Mock takes resolvedMockStatus, while Block
            // takes resolvedStatus.
            return when (a.type.lowercase()) {
                "drop" -> Drop(rule.id, rule.pattern)
                "mock" -> Mock(
                    rule.id, rule.pattern,
                    status = a.resolvedMockStatus,
                    headers = a.resolvedHeaders,
                    body = a.resolvedBody,
                    contentType = a.resolvedContentType,
                )
                "script" -> RunScript(rule.id, rule.pattern, a.resolvedCode)
                else -> Block(
                    rule.id, rule.pattern,
                    status = a.resolvedStatus,
                    body = a.resolvedBody,
                    contentType = a.resolvedContentType,
                )
            }
        }
    }
}
