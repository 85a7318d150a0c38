/*
 * Renders a captured traffic body inside a titled section, choosing a viewer from its BodyKind.
 * BodyView draws the header, with a Pretty/Raw chip for JSON and a copy button, and then picks a
 * viewer: JSON, HTML and TEXT read the text string, while IMAGE and BINARY go to ImageBody or
 * BinaryBody, which decode the base64 payload. Decoding, bitmap building, pretty-printing and hex
 * dumping each sit in a remember block keyed on their inputs, so they rerun only when the body or
 * toggle changes, not on every recomposition.
 */
package net.cybetec.devtools.ui.traffic.inspector

import android.graphics.BitmapFactory
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.FilterChip
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.unit.dp

import net.cybetec.devtools.i18n.tOr
import net.cybetec.devtools.ui.traffic.components.CopyIconButton
import net.cybetec.devtools.ui.traffic.components.HtmlCode
import net.cybetec.devtools.ui.traffic.components.JsonCode
import net.cybetec.devtools.ui.traffic.components.MonoText
import net.cybetec.devtools.ui.traffic.components.SectionHeader
import net.cybetec.devtools.ui.traffic.format.BodyCodec
import net.cybetec.devtools.ui.traffic.format.BodyKind

/**
 * Render a body according to its classified [kind]. JSON gets a Pretty/Raw toggle,
 * TEXT/HTML render mono, IMAGE is decoded to a bitmap, BINARY shows a hex dump.
 *
 * [base64] is used for IMAGE/BINARY; [text] is used for the rest.
 * A `NONE` kind renders nothing.
 */
@Composable
fun BodyView(
    title: String,
    kind: BodyKind,
    text: String?,
    base64: String?,
    modifier: Modifier = Modifier,
) {
    // NONE returns before any state or layout is created, so not even the section header appears.
    if (kind == BodyKind.NONE) return
    // Toggle state keyed to the body text so a new body starts in Pretty mode again.
    var pretty by remember(text) { mutableStateOf(true) }

    Column(modifier.fillMaxWidth()) {
        SectionHeader(title) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                if (kind == BodyKind.JSON) {
                    FilterChip(
                        selected = pretty,
                        onClick = { pretty = !pretty },
                        label = { Text(if (pretty) tOr("android.body.pretty", "Pretty") else tOr("android.body.raw", "Raw")) },
                    )
                }
                // The button copies the unformatted text, not the pretty-printed string, and is
                // left out whenever text is null, whatever the kind.
                if (text != null) CopyIconButton(text, tOr("android.copy.body", "Copy body"))
            }
        }
        when (kind) {
            BodyKind.JSON -> {
                // Keyed on both pretty and text, so flipping the chip or receiving a new body
                // reformats; a null text becomes an empty string either way.
                val json = remember(pretty, text) {
                    if (pretty) BodyCodec.prettyJson(text ?: "") else (text ?: "")
                }
                JsonCode(json, Modifier.fillMaxWidth())
            }
            BodyKind.HTML -> HtmlCode(text ?: "", Modifier.fillMaxWidth())
            BodyKind.TEXT -> MonoText(text ?: "", Modifier.fillMaxWidth())
            BodyKind.IMAGE -> ImageBody(base64)
            BodyKind.BINARY -> BinaryBody(base64)
            // Keeps the when exhaustive over BodyKind, although the early return means this branch
            // is not taken.
            BodyKind.NONE -> Unit
        }
    }
}

@Composable
private fun ImageBody(base64: String?) {
    val bytes = remember(base64) { BodyCodec.decodeBase64(base64) }
    val bitmap = remember(bytes) {
        // runCatching turns a decoder exception into null, and BitmapFactory returns null for data
        // it cannot read; null bytes also give null, so all three cases fall through to the
        // failure message below.
        bytes?.let { runCatching { BitmapFactory.decodeByteArray(it, 0, it.size) }.getOrNull() }
    }
    if (bitmap != null) {
        // The height cap of 320dp with Fit scales large images down while keeping their aspect
        // ratio, so a tall image cannot push the rest of the inspector off screen.
        Image(
            bitmap = bitmap.asImageBitmap(),
            contentDescription = null,
            modifier = Modifier
                .fillMaxWidth()
                .heightIn(max = 320.dp)
                .padding(vertical = 4.dp),
            contentScale = ContentScale.Fit,
        )
    } else {
        Text(
            tOr("android.body.image_failed", "Could not decode image"),
            color = MaterialTheme.colorScheme.outline,
            style = MaterialTheme.typography.bodySmall,
        )
    }
}

@Composable
private fun BinaryBody(base64: String?) {
    val bytes = remember(base64) { BodyCodec.decodeBase64(base64) }
    // When decodeBase64 gives null, only a generic label is shown instead of a size line and dump.
    if (bytes == null) {
        Text(tOr("android.body.binary", "Binary body"),
            color = MaterialTheme.colorScheme.outline,
            style = MaterialTheme.typography.bodySmall)
        return
    }
    Column(verticalArrangement = Arrangement.spacedBy(2.dp)) {
        // The {n} placeholder receives the byte count, so a 1024-byte payload reads "1024 bytes"
        // with the default text.
        Text(tOr("android.body.bytes", "{n} bytes", "n" to bytes.size),
            color = MaterialTheme.colorScheme.outline,
            style = MaterialTheme.typography.labelSmall)
        // The dump is cached per decoded array, so it is rebuilt only when the base64 input
        // changes.
        val hex = remember(bytes) { BodyCodec.hexDump(bytes) }
        MonoText(hex, Modifier.fillMaxWidth())
    }
}
