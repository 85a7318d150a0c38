/*
 * Converts one string of inline markdown into a Compose AnnotatedString by scanning it left to
 * right with a single index and choosing a branch on the current character: backtick, asterisk or
 * underscore, opening bracket, or anything else, which is copied literally. Emphasis content goes
 * through appendInlinePlain, so only code spans nest inside bold or italic. runLength and
 * indexOfRun measure and match delimiter runs. The caller supplies code and link colours through
 * Styles.
 */
package net.cybetec.devtools.busybro.markdown

import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.LinkAnnotation
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.TextLinkStyles
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextDecoration
import androidx.compose.ui.text.withLink

/**
 * Renders inline markdown (no block structure) into an [AnnotatedString].
 *
 * Recognizes:
 *   `**bold**`, `__bold__`, `*italic*`, `_italic_`, `` `inline code` ``,
 *   `[text](url)` links.
 *
 * Intentionally tolerant: malformed sequences fall back to literal characters
 * rather than throwing or eating text.
 */
object InlineMarkdown {

    data class Styles(
        val codeBackground: Color,
        val codeColor: Color,
        val linkColor: Color,
    )

    fun render(text: String, styles: Styles): AnnotatedString = buildAnnotatedString {
        var i = 0
        val n = text.length
        while (i < n) {
            val c = text[i]
            when {
                // Inline code: `...`
                c == '`' -> {
                    // The closing run must be at least as long as the opening run. For example,
                    // "`a`b" gives run 1 and end 2, so "a" is styled as code and scanning resumes
                    // at index 3.
                    val run = runLength(text, i, '`')
                    val end = indexOfRun(text, '`', run, i + run)
                    // An unclosed backtick run makes the rest of the input literal and ends the
                    // scan.
                    if (end < 0) { append(text.substring(i)); break }
                    pushStyle(
                        SpanStyle(
                            color = styles.codeColor,
                            fontFamily = FontFamily.Monospace,
                            background = styles.codeBackground,
                        )
                    )
                    append(text.substring(i + run, end))
                    pop()
                    i = end + run
                }

                // Bold/italic: ** or * (asterisks), __ or _ (underscores). An underscore right after
                // a letter or digit is part of a word (snake_case) and stays literal.
                c == '*' || (c == '_' && (i == 0 || !text[i - 1].isLetterOrDigit())) -> {
                    // The closing delimiter is the first later occurrence of exactly the same
                    // character repeated run times. For example, "**a**" gives run 2 and end 3, so
                    // "a" is bold and i becomes 5.
                    val run = runLength(text, i, c)
                    val delim = c.toString().repeat(run)
                    val end = text.indexOf(delim, i + run)
                    // An unmatched opener is emitted literally, and scanning continues just past
                    // it.
                    if (end < 0) { append(text.substring(i, i + run)); i += run; continue }
                    val style = when {
                        // A run of three or more, as in "***x***", gets bold and italic together.
                        run >= 3 -> SpanStyle(fontWeight = FontWeight.Bold, fontStyle = FontStyle.Italic)
                        run == 2 -> SpanStyle(fontWeight = FontWeight.Bold)
                        else -> SpanStyle(fontStyle = FontStyle.Italic)
                    }
                    pushStyle(style)
                    // The inner text is not reparsed for emphasis or links; only backtick code
                    // spans are styled inside it.
                    appendInlinePlain(text.substring(i + run, end), styles)
                    pop()
                    i = end + run
                }

                // Link: [text](url)
                c == '[' -> {
                    val closeText = text.indexOf(']', i + 1)
                    // The '(' must follow the ']' directly. closeText is at least i + 1 whenever
                    // it is found, so the > 0 check only rejects -1.
                    val openUrl = if (closeText > 0 && closeText + 1 < n && text[closeText + 1] == '(') closeText + 1 else -1
                    val closeUrl = if (openUrl > 0) text.indexOf(')', openUrl + 1) else -1
                    if (closeText < 0 || openUrl < 0 || closeUrl < 0) {
                        // Only the '[' is emitted, so the text after it is still scanned for other
                        // markup.
                        append(c); i += 1; continue
                    }
                    val linkText = text.substring(i + 1, closeText)
                    // For "[a](b)", closeText is 2, openUrl is 3 and closeUrl is 5. The URL is "b"
                    // with surrounding whitespace trimmed, and i moves to 6.
                    val url = text.substring(openUrl + 1, closeUrl).trim()
                    withLink(
                        LinkAnnotation.Url(
                            url = url,
                            styles = TextLinkStyles(
                                style = SpanStyle(
                                    color = styles.linkColor,
                                    textDecoration = TextDecoration.Underline,
                                ),
                            ),
                        )
                    ) {
                        // The link text is appended raw, so markup inside the brackets stays
                        // literal.
                        append(linkText)
                    }
                    i = closeUrl + 1
                }

                else -> {
                    append(c)
                    i++
                }
            }
        }
    }

    /** Appends [text], styling only inline-code spans; no other markup is parsed. */
    private fun AnnotatedString.Builder.appendInlinePlain(text: String, styles: Styles) {
        var i = 0
        val n = text.length
        while (i < n) {
            val c = text[i]
            if (c == '`') {
                val run = runLength(text, i, '`')
                val end = indexOfRun(text, '`', run, i + run)
                // As in render, an unclosed backtick run makes the remainder literal.
                if (end < 0) { append(text.substring(i)); return }
                pushStyle(
                    SpanStyle(
                        color = styles.codeColor,
                        fontFamily = FontFamily.Monospace,
                        background = styles.codeBackground,
                    )
                )
                append(text.substring(i + run, end))
                pop()
                i = end + run
            } else {
                append(c); i++
            }
        }
    }

    /**
     * Returns 0 when start is at the end of the text or text[start] is not ch.
     */
    private fun runLength(text: String, start: Int, ch: Char): Int {
        var i = start
        while (i < text.length && text[i] == ch) i++
        return i - start
    }

    /** Find next run of [ch] at least [runLen] long, starting at [from]. Returns index of its start or -1. */
    private fun indexOfRun(text: String, ch: Char, runLen: Int, from: Int): Int {
        // A run shorter than runLen is skipped as a whole, so the returned index is always the
        // start of a run and never a point inside a shorter run.
        var i = from
        while (i < text.length) {
            if (text[i] == ch) {
                val rl = runLength(text, i, ch)
                if (rl >= runLen) return i
                i += rl
            } else i++
        }
        return -1
    }
}
