package net.cybetec.devtools.busybro.markdown

/**
 * Splits a markdown string into a rendered `head` and a scratch-buffered
 * `tail` so the tail's raw characters never get parsed while an inline-syntax
 * chunk (a backtick run, `*`/`_` emphasis marker run, or `[` prefix) is
 * still waiting for its matching close.
 *
 * Purely structural: this only looks at delimiters (backticks, emphasis
 * markers, link-label brackets), never at the content between them.
 *
 * Only applied to the message still being produced (streaming mode): a
 * finished message always returns itself as `head` with an empty `tail`.
 */
object MarkdownStreaming {

    data class Split(val head: String, val tail: String)

    fun split(text: String, isStreaming: Boolean): Split {
        if (!isStreaming || text.isEmpty()) return Split(text, "")
        val unclosedStart = unclosedInlineStart(text)
        return if (unclosedStart != null) {
            // The tail starts at the opening marker itself, so the head never ends in a bare
            // opener.
            Split(text.substring(0, unclosedStart), text.substring(unclosedStart))
        } else {
            Split(text, "")
        }
    }

    /**
     * Scans [text] for every currently-unclosed inline token and returns
     * the earliest such opening position, or null if everything is closed.
     *
     * State kept per scan: the currently open backtick run (start and
     * length), whether a `*` run and a `_` run are open (each tracked on its
     * own, with its start), and the last `[` seen with no matching `]` yet.
     */
    internal fun unclosedInlineStart(text: String): Int? {
        var i = 0
        val n = text.length

        var backtickRunLength = 0
        var backtickRunStart: Int? = null
        var starOpen = false
        var starRunStart: Int? = null
        var underscoreOpen = false
        var underscoreRunStart: Int? = null
        var linkOpenStart: Int? = null

        while (i < n) {
            val c = text[i]

            if (c == '`') {
                // A run of backticks: either opens a new code span or closes
                // the current one; a closing run must have the same length as
                // the opening run, otherwise it is literal content.
                var runLen = 0
                var j = i
                while (j < n && text[j] == '`') { runLen++; j++ }
                // Only the first run opens a span. Inside it, a run of a different length is
                // literal, so "``a`b" stays open from 0.
                if (backtickRunLength == 0) {
                    backtickRunLength = runLen
                    backtickRunStart = i
                } else if (runLen == backtickRunLength) {
                    backtickRunLength = 0
                    backtickRunStart = null
                }
                i = j
                continue
            }

            // Inside an open code span all other markdown syntax is literal.
            if (backtickRunLength > 0) {
                i++
                continue
            }

            when (c) {
                '*' -> {
                    var j = i
                    while (j < n && text[j] == '*') j++
                    if (!starOpen) {
                        starRunStart = starRunStart ?: i
                    } else {
                        starRunStart = null
                    }
                    // A whole run toggles the state once, whatever its length. So "**" opens and
                    // the next "*" or "**" closes, and the run lengths are never matched.
                    starOpen = !starOpen
                    i = j
                }
                '_' -> {
                    var j = i
                    while (j < n && text[j] == '_') j++
                    if (!underscoreOpen) {
                        underscoreRunStart = underscoreRunStart ?: i
                    } else {
                        underscoreRunStart = null
                    }
                    underscoreOpen = !underscoreOpen
                    i = j
                }
                '[' -> {
                    // Only the most recent '[' is tracked; a later one replaces an earlier one.
                    linkOpenStart = i
                    i++
                }
                ']' -> {
                    // Any ']' clears the pending '[', even when none was open.
                    linkOpenStart = null
                    i++
                }
                else -> i++
            }
        }

        // Earliest open position wins, so everything from the first unclosed opener onward is held
        // back. For example, "see `x` and *em" gives 12, making head "see `x` and " and tail
        // "*em".
        return listOfNotNull(backtickRunStart, starRunStart, underscoreRunStart, linkOpenStart).minOrNull()
    }
}
