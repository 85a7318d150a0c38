/*
 * Splits a JSON or HTML body into a flat list of Tokens, each tagged with a TokenKind. Both public
 * tokenizers walk the string once with an index. They pick a branch from the current character and
 * let a scan helper return the exclusive end index of that span. Tokens are consecutive
 * substrings, so joining their texts gives back the input. tokenizeHtml passes each tag to
 * tokenizeTag, which splits it into name, attribute names and values. Malformed input is never
 * rejected: unclosed strings, quotes, comments or tags run to the end of the text.
 */
package net.cybetec.devtools.ui.traffic.format

/**
 * Small dependency-free tokenizers for highlighting JSON and HTML bodies:
 * one regex-free pass per format, just identifying token boundaries.
 */
object SyntaxHighlighter {
    /**
     * Each of these becomes its own one-character PUNCTUATION token, and the fallback branch stops
     * before them.
     */
    private val JSON_STRUCTURAL = setOf('{', '}', '[', ']', ':', ',')

    fun tokenizeJson(src: String): List<Token> {
        val out = ArrayList<Token>()
        var i = 0
        val n = src.length
        while (i < n) {
            val c = src[i]
            when {
                c == '"' -> {
                    val end = scanString(src, i)
                    val text = src.substring(i, end)
                    // Heuristic: keys are followed (after whitespace) by ':'; everything else is a string.
                    val after = nextNonWs(src, end)
                    // In {"a" : 1}, "a" is a KEY because nextNonWs skips the space and finds ':'.
                    // A value such as "b" followed by ',' or '}' is a STRING.
                    out.add(Token(if (after < n && src[after] == ':') TokenKind.KEY else TokenKind.STRING, text))
                    i = end
                }

                // A leading '-' starts a number even when no digit follows. scanNumber also takes
                // '.', '+', 'e' and 'E', so 1.5e-3 is one token, and a run like 1-2 is not split.
                c == '-' || c.isDigit() -> {
                    val end = scanNumber(src, i)
                    out.add(Token(TokenKind.NUMBER, src.substring(i, end)))
                    i = end
                }

                // Bare words also take digits and '_'. Only the exact words true, false and null
                // become KEYWORD; any other word stays PLAIN.
                c.isLetter() -> {
                    val end = scanWord(src, i)
                    val word = src.substring(i, end)
                    val kind = when (word) {
                        "true", "false", "null" -> TokenKind.KEYWORD
                        else -> TokenKind.PLAIN
                    }
                    out.add(Token(kind, word))
                    i = end
                }

                c in JSON_STRUCTURAL -> {
                    out.add(Token(TokenKind.PUNCTUATION, c.toString()))
                    i++
                }

                else -> {
                    // Whitespace and other characters – emit verbatim.
                    val end = scanWhile(src, i) { it.isWhitespace() || (!it.isLetterOrDigit() && it !in JSON_STRUCTURAL && it != '"' && it != '-') }
                    // safeEnd moves the index forward by at least one even if the run is empty, so
                    // the loop always ends.
                    val safeEnd = if (end <= i) i + 1 else end
                    out.add(Token(TokenKind.PLAIN, src.substring(i, safeEnd)))
                    i = safeEnd
                }
            }
        }
        return out
    }

    fun tokenizeHtml(src: String): List<Token> {
        val out = ArrayList<Token>()
        var i = 0
        val n = src.length
        while (i < n) {
            val c = src[i]
            when {
                // This is checked before the plain '<' case, so a comment becomes one COMMENT
                // token through '-->', or through the end of the text if it is unclosed.
                src.startsWith("<!--", i) -> {
                    val end = src.indexOf("-->", i).let { if (it < 0) n else it + 3 }
                    out.add(Token(TokenKind.COMMENT, src.substring(i, end)))
                    i = end
                }

                c == '<' -> {
                    // The tag runs to the first '>' after its '<', including that '>', or to the
                    // end of the text if there is none.
                    val tagEnd = src.indexOf('>', i).let { if (it < 0) n else it + 1 }
                    out.addAll(tokenizeTag(src.substring(i, tagEnd)))
                    i = tagEnd
                }

                else -> {
                    // Text runs up to the next '<' without taking it, so the next pass starts on a
                    // tag or a comment.
                    val end = src.indexOf('<', i).let { if (it < 0) n else it }
                    out.add(Token(TokenKind.PLAIN, src.substring(i, end)))
                    i = end
                }
            }
        }
        return out.filter { it.text.isNotEmpty() }
    }

    /**
     * tag starts with '<'. The first token is TAG and covers the leading '<', '/' or '!'
     * characters plus the name, e.g. "</div" for </div>. The rest of the tag is split one
     * character or run at a time.
     */
    private fun tokenizeTag(tag: String): List<Token> {
        val out = mutableListOf<Token>()
        var i = 0
        // Opening '<' (or '<!' / '</').
        while (i < tag.length && (tag[i] == '<' || tag[i] == '/' || tag[i] == '!')) i++
        // Tag name
        while (i < tag.length && (tag[i].isLetterOrDigit() || tag[i] == '-' || tag[i] == ':')) i++
        out.add(Token(TokenKind.TAG, tag.substring(0, i)))
        // Attributes loop
        while (i < tag.length) {
            val c = tag[i]
            when {
                c.isWhitespace() -> { out.add(Token(TokenKind.PLAIN, c.toString())); i++ }
                // '>' and a self-closing '/' are TAG tokens, so they get the same color as the
                // name.
                c == '>' || c == '/' -> { out.add(Token(TokenKind.TAG, c.toString())); i++ }
                c == '=' -> { out.add(Token(TokenKind.PLAIN, "=")); i++ }
                // A quoted value runs to the next matching quote with no escape handling, and it
                // includes both quotes.
                c == '"' || c == '\'' -> {
                    val end = scanQuoted(tag, i, c)
                    out.add(Token(TokenKind.ATTR_VALUE, tag.substring(i, end))); i = end
                }
                else -> {
                    // Any other run is an ATTR_NAME token, including an unquoted value such as 10
                    // in width=10.
                    val end = scanWhile(tag, i) { !(it.isWhitespace() || it == '=' || it == '>' || it == '/') }
                    val safeEnd = if (end <= i) i + 1 else end
                    out.add(Token(TokenKind.ATTR_NAME, tag.substring(i, safeEnd))); i = safeEnd
                }
            }
        }
        return out
    }

    /**
     * Returns the index just past the closing quote. A backslash skips the following character, so
     * \" does not end the string. An unclosed string returns src.length.
     */
    private fun scanString(src: String, start: Int): Int {
        var i = start + 1
        while (i < src.length) {
            when (src[i]) {
                '\\' -> i += 2
                '"' -> return i + 1
                else -> i++
            }
        }
        return src.length
    }

    private fun scanQuoted(src: String, start: Int, quote: Char): Int {
        var i = start + 1
        while (i < src.length) {
            if (src[i] == quote) return i + 1
            i++
        }
        return src.length
    }

    private fun scanNumber(src: String, start: Int): Int {
        var i = start
        while (i < src.length) {
            val c = src[i]
            if (c.isDigit() || c == '.' || c == '-' || c == '+' || c == 'e' || c == 'E') i++ else break
        }
        // The loop always takes the starting '-' or digit, so the result is at least start + 1.
        return i.coerceAtLeast(start + 1)
    }

    private fun scanWord(src: String, start: Int): Int {
        var i = start
        while (i < src.length && (src[i].isLetterOrDigit() || src[i] == '_')) i++
        return i
    }

    private inline fun scanWhile(src: String, start: Int, predicate: (Char) -> Boolean): Int {
        var i = start
        while (i < src.length && predicate(src[i])) i++
        return i
    }

    /**
     * Returns src.length when only whitespace remains, which is why the caller checks after < n.
     */
    private fun nextNonWs(src: String, from: Int): Int {
        var i = from
        while (i < src.length && src[i].isWhitespace()) i++
        return i
    }
}
