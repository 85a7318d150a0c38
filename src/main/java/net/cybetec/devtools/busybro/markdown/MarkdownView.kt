/*
 * Turns a markdown string into a column of Compose elements. MarkdownView parses the text into
 * blocks with MarkdownBlocks.parse, and RenderBlock picks a composable for each block by its type.
 * Paragraphs and list items go through StreamedText, which uses MarkdownStreaming.split to keep
 * the unsettled tail of streaming text raw. Headings, blockquotes and table cells always get the
 * full inline rendering. The streaming flag reaches only the last block and, within a list, only
 * its last item, so earlier content always renders as settled.
 */
package net.cybetec.devtools.busybro.markdown

import androidx.compose.foundation.background
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.IntrinsicSize
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalClipboardManager
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.delay
import net.cybetec.devtools.i18n.tOr

/**
 * Renders a full (streaming or complete) message as themed markdown.
 *
 * While [streaming], only the last block is treated as in progress: its unsettled
 * tail is shown as raw text instead of being parsed as inline markdown.
 */
@Composable
fun MarkdownView(
    text: String,
    streaming: Boolean,
    modifier: Modifier = Modifier,
) {
    // Parsing reruns only when the text changes, so each streamed chunk reparses the whole
    // message, while recompositions with the same text reuse the blocks.
    val blocks = remember(text) { MarkdownBlocks.parse(text) }
    // Styles are read from MaterialTheme on each composition, so a theme change recolours inline
    // code and links.
    val styles = inlineStyles()
    Column(
        modifier = modifier.fillMaxWidth(),
        verticalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        // With three blocks and streaming on, only index 2 gets streaming = true, and indexes 0
        // and 1 render fully parsed.
        blocks.forEachIndexed { index, block ->
            val isLast = index == blocks.lastIndex
            RenderBlock(
                block = block,
                streaming = streaming && isLast,
                styles = styles,
            )
        }
    }
}

/**
 * Returns a head to render as inline markdown and a tail to show as raw text.
 */
private fun splitFor(text: String, streaming: Boolean): MarkdownStreaming.Split =
    MarkdownStreaming.split(text, streaming)

/**
 * Inline code gets onSurface at 8% alpha as its background, so it stays faintly visible in both
 * light and dark schemes.
 */
@Composable
private fun inlineStyles(): InlineMarkdown.Styles = InlineMarkdown.Styles(
    codeBackground = MaterialTheme.colorScheme.onSurface.copy(alpha = 0.08f),
    codeColor = MaterialTheme.colorScheme.onSurface,
    linkColor = MaterialTheme.colorScheme.primary,
)

@Composable
private fun RenderBlock(
    block: MarkdownBlocks.Block,
    streaming: Boolean,
    styles: InlineMarkdown.Styles,
) {
    when (block) {
        is MarkdownBlocks.Block.Heading -> {
            // Levels 1 to 3 each get their own style, and any other level, including 4 to 6 or 0,
            // falls back to titleSmall.
            val style = when (block.level) {
                1 -> MaterialTheme.typography.headlineSmall
                2 -> MaterialTheme.typography.titleLarge
                3 -> MaterialTheme.typography.titleMedium
                else -> MaterialTheme.typography.titleSmall
            }
            // A heading is never split for streaming, even when it is the last block.
            Text(text = InlineMarkdown.render(block.text, styles), style = style)
        }
        is MarkdownBlocks.Block.Paragraph ->
            StreamedText(block.text, streaming, styles)
        // Rule is matched by equality rather than an is-check, so all rules share one instance.
        MarkdownBlocks.Block.Rule ->
            HorizontalDivider()
        is MarkdownBlocks.Block.CodeBlock ->
            CodeBlock(block.language, block.code)
        is MarkdownBlocks.Block.ListBlock ->
            Column(verticalArrangement = Arrangement.spacedBy(4.dp)) {
                // Numbers come from position, so an ordered list always reads 1., 2., 3. in
                // display order.
                block.items.forEachIndexed { index, item ->
                    Row(verticalAlignment = Alignment.Top) {
                        // The fixed 24dp marker column keeps item text aligned whether the marker
                        // is a bullet or a two-digit number.
                        val marker = if (block.ordered) "${index + 1}." else "•"
                        Text(
                            text = marker,
                            modifier = Modifier.width(24.dp),
                            style = MaterialTheme.typography.bodyLarge,
                        )
                        // Only the final item of a streaming list keeps its raw tail, and earlier
                        // items are treated as complete.
                        StreamedText(
                            item,
                            streaming && index == block.items.lastIndex,
                            styles,
                        )
                    }
                }
            }
        is MarkdownBlocks.Block.Blockquote ->
            Row(Modifier.height(IntrinsicSize.Min)) {
                // The bar can fill the height because the Row is measured at IntrinsicSize.Min,
                // which makes it as tall as the quoted text.
                Box(
                    Modifier
                        .width(3.dp)
                        .fillMaxHeight()
                        .background(MaterialTheme.colorScheme.outlineVariant),
                )
                // Blockquote text gets no streaming split, so a half-typed marker inside a quote
                // renders as whatever the inline renderer makes of it.
                Text(
                    text = InlineMarkdown.render(block.text, styles),
                    modifier = Modifier.padding(start = 10.dp),
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    style = MaterialTheme.typography.bodyLarge,
                )
            }
        is MarkdownBlocks.Block.Table -> GfmTable(block, styles)
    }
}

@Composable
private fun StreamedText(
    text: String,
    streaming: Boolean,
    styles: InlineMarkdown.Styles,
) {
    // The split is recomputed only when the text or the streaming flag changes.
    val split = remember(text, streaming) { splitFor(text, streaming) }
    val annotated = remember(split, styles) {
        // An empty tail means nothing is unsettled, so the whole text gets the normal inline
        // rendering.
        if (split.tail.isEmpty()) {
            InlineMarkdown.render(split.head, styles)
        } else {
            // In-progress line: inline markdown renders, the tail stays raw — half a
            // `**bol` must never flash as bold.
            buildAnnotatedString {
                append(InlineMarkdown.render(split.head, styles))
                // The tail is appended with no spans, so it shows as plain body text until a later
                // split moves it into the head.
                append(split.tail)
            }
        }
    }
    Text(
        text = annotated,
        style = MaterialTheme.typography.bodyLarge,
        lineHeight = MaterialTheme.typography.bodyLarge.lineHeight,
    )
}

@Composable
private fun CodeBlock(language: String, code: String) {
    val clipboard = LocalClipboardManager.current
    // Drives the button label, which switches to the confirmation text after a copy.
    var copied by remember { mutableStateOf(false) }
    // The effect restarts whenever copied changes. On true it waits 1200 ms and resets, and the
    // relaunch with false does nothing. A second tap while the flag is still true does not change
    // the key, so the timer is not restarted.
    LaunchedEffect(copied) {
        if (copied) {
            delay(1200)
            copied = false
        }
    }
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(10.dp))
            .background(CodeThemeOneDark.surface),
    ) {
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .background(CodeThemeOneDark.chromeBg)
                .padding(horizontal = 12.dp, vertical = 2.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // A blank language shows as "CODE", and any other value is uppercased, so "kotlin"
            // becomes "KOTLIN".
            Text(
                text = language.ifBlank { "code" }.uppercase(),
                modifier = Modifier.weight(1f),
                style = MaterialTheme.typography.labelSmall,
                color = CodeThemeOneDark.chromeFg,
                fontWeight = FontWeight.SemiBold,
            )
            // The raw code string is copied without styling.
            TextButton(onClick = {
                clipboard.setText(AnnotatedString(code))
                copied = true
            }) {
                Text(
                    text = if (copied) {
                        // tOr returns the fallback text shown here when no translation is found
                        // for the key.
                        tOr("android.busybro.copied", "Copied ✓")
                    } else {
                        tOr("android.busybro.copy", "Copy")
                    },
                    style = MaterialTheme.typography.labelSmall,
                    color = CodeThemeOneDark.chromeFg,
                )
            }
        }
        // Horizontal scrolling gives the text unbounded width, so long code lines stay unwrapped
        // and the user scrolls sideways instead.
        val horizontal = rememberScrollState()
        Text(
            text = code,
            modifier = Modifier
                .horizontalScroll(horizontal)
                .padding(12.dp),
            style = MaterialTheme.typography.bodyMedium.copy(
                fontFamily = FontFamily.Monospace,
                fontSize = 13.sp,
            ),
            color = CodeThemeOneDark.plain,
        )
    }
}

@Composable
private fun GfmTable(table: MarkdownBlocks.Block.Table, styles: InlineMarkdown.Styles) {
    // The column count is the larger of the header width and the widest row, so a 2-cell header
    // with rows of 3 and 1 cells gives 3 columns. A table with no rows uses just the header size.
    val columns = maxOf(table.header.size, table.rows.maxOfOrNull { it.size } ?: 0)
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .horizontalScroll(rememberScrollState())
            .clip(RoundedCornerShape(8.dp)),
    ) {
        // The header row gets a 16% secondary tint to set it apart from the body rows.
        Row(
            modifier = Modifier.background(
                MaterialTheme.colorScheme.secondary.copy(alpha = 0.16f),
            ),
        ) {
            // Header cells missing from the header list render as empty strings, so every row has
            // the same number of cells.
            repeat(columns) { col ->
                TableCell(table.header.getOrElse(col) { "" }, bold = true, styles)
            }
        }
        // A divider is placed before every row, so the first one also separates the body from the
        // header.
        table.rows.forEachIndexed { index, row ->
            HorizontalDivider(thickness = 0.5.dp)
            Row(
                modifier = Modifier.background(
                    if (index % 2 == 1) {
                        MaterialTheme.colorScheme.onSurface.copy(alpha = 0.03f)
                    } else {
                        Color.Transparent
                    },
                ),
            ) {
                repeat(columns) { col ->
                    TableCell(row.getOrElse(col) { "" }, bold = false, styles)
                }
            }
        }
    }
}

@Composable
private fun TableCell(text: String, bold: Boolean, styles: InlineMarkdown.Styles) {
    // Each cell is held between 96 and 260 dp wide, so longer text wraps inside the cell rather
    // than widening it past 260 dp.
    Text(
        text = InlineMarkdown.render(text, styles),
        modifier = Modifier
            .widthIn(min = 96.dp, max = 260.dp)
            .padding(horizontal = 10.dp, vertical = 6.dp),
        style = MaterialTheme.typography.bodySmall.copy(
            fontWeight = if (bold) FontWeight.SemiBold else FontWeight.Normal,
        ),
    )
}
