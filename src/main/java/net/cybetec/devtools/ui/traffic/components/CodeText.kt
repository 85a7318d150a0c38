/*
 * Turns text into colored, selectable, monospaced code. JsonCode and HtmlCode split text into
 * tokens with SyntaxHighlighter, CodeText gives each token a color span by its kind, and
 * CodeSurface draws the result. MonoText skips tokenizing and styling and goes straight to
 * CodeSurface. Each step is cached with remember, so recomposing with unchanged input does no new
 * tokenizing or string building.
 */
package net.cybetec.devtools.ui.traffic.components

import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.selection.SelectionContainer
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.withStyle
import androidx.compose.ui.unit.sp
import net.cybetec.devtools.ui.traffic.format.SyntaxHighlighter
import net.cybetec.devtools.ui.traffic.format.Token
import net.cybetec.devtools.ui.traffic.format.rememberCodeColors

/**
 * Renders token-colored, monospaced, selectable code inside a horizontally
 * scrolling surface. Reused for both JSON and HTML views.
 */
@Composable
fun CodeText(
    tokens: List<Token>,
    modifier: Modifier = Modifier,
) {
    val colors = rememberCodeColors()
    // The styled string is rebuilt only when the token list or the color set changes.
    val annotated = remember(tokens, colors) {
        buildAnnotatedString {
            // Tokens are appended in order with one span each, so the visible text is exactly the
            // token texts joined together.
            tokens.forEach { token ->
                withStyle(SpanStyle(color = colors.colorFor(token.kind))) { append(token.text) }
            }
        }
    }
    CodeSurface(annotated, modifier)
}

/** JSON-highlighted, selectable code. */
@Composable
fun JsonCode(text: String, modifier: Modifier = Modifier) {
    // Keyed on text, so tokenizing reruns only when the body changes.
    val tokens = remember(text) { SyntaxHighlighter.tokenizeJson(text) }
    CodeText(tokens, modifier)
}

/** HTML-highlighted, selectable code. */
@Composable
fun HtmlCode(text: String, modifier: Modifier = Modifier) {
    val tokens = remember(text) { SyntaxHighlighter.tokenizeHtml(text) }
    CodeText(tokens, modifier)
}

/** Plain monospace selectable text. */
@Composable
fun MonoText(text: String, modifier: Modifier = Modifier) {
    CodeSurface(AnnotatedString(text), modifier)
}

@Composable
private fun CodeSurface(annotated: AnnotatedString, modifier: Modifier) {
    SelectionContainer {
        // Horizontal scrolling gives the text unbounded width, so long lines scroll sideways
        // instead of wrapping.
        Text(
            text = annotated,
            modifier = modifier.horizontalScroll(rememberScrollState()),
            fontSize = 12.sp,
            fontFamily = FontFamily.Monospace,
        )
    }
}
