package net.cybetec.devtools.busybro.chrome

/**
 * Suggestion prompts for the BusyBro chat composer's chip deck: server prompts when available,
 * otherwise prompts tailored to the screen state plus built-in fallbacks.
 */
object SuggestedPrompts {

    /** Sentinel chip; [compose] always puts it first. */
    const val OPTIONS_PROMPT = "Options"

    /** The composer shows at most this many chips without server prompts. */
    const val MAX_CHIPS = 4

    /**
     * Order matters: earlier entries win the remaining slots.
     */
    val fallbackPrompts: List<String> = listOf(
        "What can BusyBro do for me?",
        "How does Cybetec capture my traffic?",
        "Show me my connected devices",
        "How do I get help with setup?",
    )

    /** What [compose] needs to know about the screen. */
    data class Snapshot(
        /** Onboarding step name, or `"ready"` for the main screen. */
        val step: String = "ready",
        val isPacMode: Boolean = false,
        val captureActive: Boolean = false,
    )

    /** Prompts tailored to the screen's step and capture state. */
    fun contextPrompts(snapshot: Snapshot): List<String> = when (snapshot.step) {
        "signIn" -> listOf("How do I sign in to Cybetec?")
        "pair" -> listOf("How do I pair this phone?")
        "consent" -> listOf("What is local network capture, and is it safe?")
        "notifications" -> listOf("How do I allow notifications so capture can start?")
        "certDownload", "certInstall", "certTrust" -> listOf(
            "How do I install and trust the Cybetec certificate?",
            "Why can't BusyBro decrypt my HTTPS yet?",
        )
        "ready" -> if (!snapshot.captureActive) {
            listOf(
                "Turn on capture and show me what it sees",
                if (snapshot.isPacMode) "Is PAC mode connected?" else "Is the VPN connected?",
            )
        } else {
            // With Options these fill all four chips, so no fallback is shown.
            listOf(
                "What did my last few HTTPS requests do?",
                "Which domains am I decrypting right now?",
                "Summarize this device's recent traffic",
            )
        }
        else -> emptyList()
    }

    /**
     * The chips the composer shows: the [OPTIONS_PROMPT] sentinel first, then —
     *   * the server's suggestions when there are any (capped at
     *     [ChatChrome.MAX_SERVER_PROMPTS] chips), else
     *   * the screen-tailored [contextPrompts], then
     *   * the [fallbackPrompts], up to [MAX_CHIPS] chips.
     * Duplicates removed.
     */
    fun compose(snapshot: Snapshot, serverPrompts: List<String> = emptyList()): List<String> {
        if (serverPrompts.isNotEmpty()) {
            // The sentinel counts toward the cap, so six server prompts show as Options plus the
            // first five. Deduping keeps first occurrences, so a server "Options" merges into the
            // sentinel.
            return (listOf(OPTIONS_PROMPT) + serverPrompts)
                .fold(mutableListOf<String>()) { acc, prompt ->
                    if (prompt !in acc) acc.add(prompt)
                    acc
                }
                .take(ChatChrome.MAX_SERVER_PROMPTS)
        }
        // Context prompts are added with no size check. Any overflow is cut by the final take.
        val prompts = mutableListOf(OPTIONS_PROMPT)
        for (context in contextPrompts(snapshot)) {
            if (context !in prompts) prompts.add(context)
        }
        for (fallback in fallbackPrompts) {
            // Fallbacks only fill the slots left over. On a certificate step, Options and two
            // context prompts leave room for the first fallback.
            if (prompts.size >= MAX_CHIPS) break
            if (fallback !in prompts) prompts.add(fallback)
        }
        return prompts.take(MAX_CHIPS)
    }
}
