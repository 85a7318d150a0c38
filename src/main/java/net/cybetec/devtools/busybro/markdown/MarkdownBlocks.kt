/*
 * Splits Markdown text into a flat list of Block values by scanning it line by line. Each
 * non-blank line is tested against the block kinds in a fixed order (code fence, heading, table,
 * rule, blockquote, list), and the first match consumes as many lines as it needs. Any other line
 * is buffered as paragraph text, and the buffer is flushed whenever a blank line or another block
 * starts, and at the end of input. The helper functions each judge a single trimmed line and keep
 * no state.
 */
package net.cybetec.devtools.busybro.markdown

/**
 * Splits Markdown into block-level nodes. Pure Kotlin, no Android dependencies.
 * Supports ATX headings, fenced code blocks, tables, paragraphs, ordered and
 * unordered lists, blockquotes and horizontal rules.
 */
internal object MarkdownBlocks {

    /**
     * Text fields hold the raw inline Markdown of the block and are not parsed any further here.
     */
    internal sealed interface Block {
        data class Heading(val level: Int, val text: String) : Block
        data class Paragraph(val text: String) : Block
        data class ListBlock(val ordered: Boolean, val items: List<String>) : Block
        data class CodeBlock(val language: String, val code: String) : Block
        data class Blockquote(val text: String) : Block
        data object Rule : Block
        data class Table(val header: List<String>, val rows: List<List<String>>) : Block
    }

    fun parse(markdown: String): List<Block> {
        // CRLF must be replaced before lone CR; in the other order each CRLF would become two
        // newlines and add a blank line.
        val lines = markdown.replace("\r\n", "\n").replace("\r", "\n").split("\n")
        val blocks = ArrayList<Block>()
        val paragraph = ArrayList<String>()

        fun flushParagraph() {
            if (paragraph.isNotEmpty()) {
                val text = paragraph.joinToString("\n").trim()
                if (text.isNotEmpty()) blocks.add(Block.Paragraph(text))
                paragraph.clear()
            }
        }

        var index = 0
        val size = lines.size
        while (index < size) {
            val line = lines[index]
            val trimmed = line.trim()

            // Blank line always ends a paragraph.
            if (trimmed.isEmpty()) {
                flushParagraph()
                index++
                continue
            }

            // Fenced code block: consume until the closing fence.
            val fence = fenceToken(trimmed)
            if (fence != null) {
                flushParagraph()
                // Whatever follows the fence run is taken as the language, so "```kotlin" gives
                // "kotlin" and a bare fence gives "".
                val language = trimmed.removePrefix(fence).trim()
                val code = ArrayList<String>()
                index++
                while (index < size) {
                    val inner = lines[index]
                    // Any line starting with the same fence run closes the block, so "```" cannot
                    // close a "````" fence. An unclosed fence swallows the rest of the input.
                    if (inner.trim().startsWith(fence)) { index++; break }
                    code.add(inner)
                    index++
                }
                // Code lines are kept untrimmed so their indentation survives.
                blocks.add(Block.CodeBlock(language, code.joinToString("\n")))
                continue
            }

            // ATX heading.
            val heading = atxHeading(trimmed)
            if (heading != null) {
                val (level, text) = heading
                flushParagraph()
                blocks.add(Block.Heading(level, text))
                index++
                continue
            }

            // GFM table: a row line followed by a separator line of dashes/colons/pipes.
            if (isTableHeader(line, lines.getOrNull(index + 1))) {
                flushParagraph()
                // Adding two to index skips both the header and the separator line. Rows then
                // continue until a blank line or a line without a pipe. Row lengths are not
                // matched to the header's.
                val header = tableCells(line)
                index += 2
                val rows = ArrayList<List<String>>()
                while (index < size) {
                    val row = lines[index]
                    if (row.trim().isEmpty() || !row.contains("|")) break
                    rows.add(tableCells(row))
                    index++
                }
                blocks.add(Block.Table(header, rows))
                continue
            }

            // Horizontal rule.
            if (isThematicBreak(trimmed)) {
                flushParagraph()
                blocks.add(Block.Rule)
                index++
                continue
            }

            // Blockquote (consecutive lines, marker stripped).
            if (trimmed.startsWith(">")) {
                flushParagraph()
                // Each line drops one '>' and one following space, so "> > x" is stored as "> x"
                // and is not treated as a nested quote.
                val quote = ArrayList<String>()
                while (index < size) {
                    val current = lines[index].trim()
                    if (!current.startsWith(">")) break
                    var text = current.drop(1)
                    if (text.startsWith(" ")) text = text.drop(1)
                    quote.add(text)
                    index++
                }
                blocks.add(Block.Blockquote(quote.joinToString("\n").trim()))
                continue
            }

            // List (consecutive items of the same kind; flat — nested depth is flattened).
            val firstItem = listItem(trimmed)
            if (firstItem != null) {
                val (ordered, firstText) = firstItem
                flushParagraph()
                val items = mutableListOf(firstText)
                index++
                while (index < size) {
                    // A blank line or a non-item line ends the list, because listItem returns null
                    // for it. Switching between ordered and unordered starts a new ListBlock.
                    val current = listItem(lines[index].trim()) ?: break
                    if (current.first != ordered) break
                    items.add(current.second)
                    index++
                }
                blocks.add(Block.ListBlock(ordered, items))
                continue
            }

            // Anything else accumulates into the current paragraph.
            paragraph.add(trimmed)
            index++
        }

        flushParagraph()
        return blocks
    }

    internal fun fenceToken(trimmed: String): String? {
        for (fence in arrayOf("```", "~~~")) {
            if (trimmed.startsWith(fence)) {
                // Capture the full fence run (3+ chars).
                val char = trimmed[0]
                // Returns the whole run of the fence character, so "~~~~ js" gives "~~~~".
                return trimmed.takeWhile { it == char }
            }
        }
        return null
    }

    internal fun isThematicBreak(trimmed: String): Boolean {
        val stripped = trimmed.filterNot { it == ' ' || it == '\t' }
        // Spaces and tabs are removed first, so "- - -" becomes "---" and counts as a rule, while
        // "--" is too short.
        if (stripped.length < 3) return false
        return stripped.all { it == '-' } || stripped.all { it == '*' } || stripped.all { it == '_' }
    }

    internal fun atxHeading(trimmed: String): Pair<Int, String>? {
        if (!trimmed.startsWith("#")) return null
        val level = trimmed.takeWhile { it == '#' }.length
        // A run of seven or more '#' is rejected, so such a line falls through and becomes
        // paragraph text.
        if (level !in 1..6) return null
        val rest = trimmed.drop(level)
        // "#Title" is rejected because no space follows the marker, while a lone "#" gives level 1
        // with empty text.
        if (!rest.startsWith(" ") && rest.isNotEmpty()) return null
        // Strip an optional closing run of '#'; it needs a space before it, so "C#" keeps its '#'.
        val text = Regex("(^|\\s+)#+\\s*$").replace(rest.trim(), "")
        return level to text
    }

    internal fun isTableHeader(line: String, next: String?): Boolean {
        if (next == null || !line.contains("|")) return false
        val sep = next.trim()
        // A separator line is dashes, pipes, colons and whitespace, containing both a dash and a pipe.
        return sep.contains("-") && sep.contains("|") && sep.all { it == '-' || it == ':' || it == '|' || it == ' ' || it == '\t' }
    }

    internal fun tableCells(line: String): List<String> {
        var cells = line.trim()
        // Only one outer pipe is stripped from each side, so "| a | b |" splits into ["a", "b"].
        if (cells.startsWith("|")) cells = cells.drop(1)
        if (cells.endsWith("|")) cells = cells.dropLast(1)
        return cells.split("|").map { it.trim() }
    }

    internal fun listItem(trimmed: String): Pair<Boolean, String>? {
        for (bullet in arrayOf("- ", "* ", "+ ")) {
            // Each bullet needs a following space, so "-x" is not a list item.
            if (trimmed.startsWith(bullet)) return false to trimmed.drop(bullet.length).trim()
        }
        // Ordered: digits followed by ". " or ") ".
        val digits = trimmed.takeWhile { it.isDigit() }
        if (digits.isNotEmpty()) {
            val rest = trimmed.drop(digits.length)
            if (rest.startsWith(". ") || rest.startsWith(") ")) {
                return true to rest.drop(2).trim()
            }
        }
        return null
    }
}
