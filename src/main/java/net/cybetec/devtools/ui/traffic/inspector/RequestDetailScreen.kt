/*
 * Renders the detail pane for one captured request as two tabs, Request and Response, inside a
 * scrolling column. RequestDetailScreen holds the tab index and shows either RequestTab or
 * ResponseTab, and each label comes from tOr with a key and a default text. RequestTab adds copy
 * buttons and the optional RichFields rows, while ResponseTab stops early and shows EnableSslCard
 * when the response is encrypted HTTPS. sslJustEnabled and onEnableSsl are only passed down to
 * that card.
 */
package net.cybetec.devtools.ui.traffic.inspector

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Tab
import androidx.compose.material3.TabRow
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.setValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import net.cybetec.devtools.i18n.tOr
import net.cybetec.devtools.ui.traffic.components.CopyIconButton
import net.cybetec.devtools.ui.traffic.components.LabeledField
import net.cybetec.devtools.ui.traffic.components.SectionHeader
import net.cybetec.devtools.ui.traffic.format.BodyCodec
import net.cybetec.devtools.ui.traffic.format.ByteFormat
import net.cybetec.devtools.ui.traffic.format.CurlFormatter
import net.cybetec.devtools.ui.traffic.format.TimeFormat
import net.cybetec.devtools.ui.traffic.model.Request

/**
 * The selected-request pane with Request and Response tabs: general fields,
 * headers and body for each half. Encrypted HTTPS responses show an inline
 * "enable SSL" card instead of the response details.
 */
@Composable
fun RequestDetailScreen(
    request: Request,
    sslJustEnabled: Boolean,
    onEnableSsl: () -> Unit,
    modifier: Modifier = Modifier,
) {
    // Selected tab is saved per request id.
    var tab by rememberSaveable(request.id) { mutableIntStateOf(0) }
    Column(modifier.fillMaxSize()) {
        // The onClick handlers only ever set 0 or 1, so the selected index always matches one of
        // the two tabs.
        TabRow(selectedTabIndex = tab) {
            Tab(selected = tab == 0, onClick = { tab = 0 }, text = { Text(tOr("android.detail.tab_request", "Request")) })
            Tab(selected = tab == 1, onClick = { tab = 1 }, text = { Text(tOr("android.detail.tab_response", "Response")) })
        }
        // One scrolling column holds whichever tab is shown, so long headers and bodies scroll
        // beneath the fixed TabRow.
        Column(
            Modifier
                .fillMaxSize()
                .verticalScroll(rememberScrollState())
                .padding(horizontal = 14.dp),
            verticalArrangement = Arrangement.spacedBy(2.dp),
        ) {
            // Any value other than 0 shows the Response tab, and tab starts at 0 for each new
            // request id.
            if (tab == 0) RequestTab(request) else ResponseTab(request, sslJustEnabled, onEnableSsl)
        }
    }
}

@Composable
private fun RequestTab(request: Request) {
    SectionHeader(tOr("android.detail.general", "General")) {
        Row(verticalAlignment = Alignment.Top) {
            CopyIconButton(request.url, tOr("android.copy.url", "Copy URL"))
            // The cURL text is built from the whole request when this row is composed, not when
            // the button is pressed.
            CopyIconButton(CurlFormatter.toCurl(request), tOr("android.copy.curl", "Copy as cURL"))
        }
    }
    LabeledField(tOr("android.field.url", "URL"), request.url, copyable = true)
    LabeledField(tOr("android.field.method", "Method"), request.method)
    LabeledField(tOr("android.field.host", "Host"), request.host)
    // The protocol label comes only from isSecure and never from the URL text.
    LabeledField(tOr("android.field.protocol", "Protocol"), if (request.isSecure) "HTTPS" else "HTTP")
    // When routedVia is null, this row is left out entirely rather than shown empty.
    request.routedVia?.let { LabeledField(tOr("android.field.routed", "Routed via"), it) }
    LabeledField(tOr("android.field.time", "Time"), TimeFormat.full(request.timestamp))
    LabeledField(tOr("android.field.duration", "Duration"), TimeFormat.duration(request.durationSeconds))
    // The optional rows sit between the timing fields and the headers, so they stay near the top
    // of the tab.
    RichFields(request)
    HeadersView(tOr("android.detail.request_headers", "Request headers"), request.requestHeaders)
    BodyView(
        title = tOr("android.detail.request_body", "Request body"),
        kind = BodyCodec.requestKind(request),
        text = request.requestBody,
        base64 = request.requestBodyBase64,
    )
}

@Composable
private fun ResponseTab(request: Request, sslJustEnabled: Boolean, onEnableSsl: () -> Unit) {
    // The early return hides every other response row, including status and size, until the
    // traffic can be decrypted.
    if (request.isEncryptedHttps) {
        EnableSslCard(request.host, sslJustEnabled, onEnableSsl)
        return
    }
    SectionHeader(tOr("android.detail.general", "General"))
    // A present status is shown as its number, for example 200 becomes "200", and a null status
    // shows the n/a text.
    LabeledField(tOr("android.field.status", "Status"), request.status?.toString() ?: tOr("android.field.na", "n/a"))
    LabeledField(tOr("android.field.content_type", "Content-Type"), request.contentType ?: tOr("android.field.na", "n/a"))
    LabeledField(tOr("android.field.size", "Size"), ByteFormat.short(request.responseSize))
    HeadersView(tOr("android.detail.response_headers", "Response headers"), request.responseHeaders)
    BodyView(
        title = tOr("android.detail.response_body", "Response body"),
        kind = BodyCodec.responseKind(request),
        text = request.responseBody,
        base64 = request.responseBodyBase64,
    )
}

/** Optional fields, each shown only when present (non-null / non-empty). */
@Composable
private fun RichFields(request: Request) {
    request.mitmDecision?.let {
        // Underscores become spaces, so a value such as "a_b" is shown as "a b".
        LabeledField(tOr("android.field.mitm", "MITM decision"), it.replace('_', ' '))
    }
    request.blocked?.let {
        // The action and the pattern it matched are shown as one value separated by an em dash.
        LabeledField(tOr("android.field.blocked", "Blocked"), "${it.action} — ${it.matchedPattern}")
    }
    if (request.scriptRan.isNotEmpty()) {
        // The names are joined with a comma and a space, so ["a", "b"] is shown as "a, b".
        LabeledField(tOr("android.field.scripts", "Scripts ran"), request.scriptRan.joinToString(", "))
    }
    request.scriptError?.let {
        LabeledField(tOr("android.field.script_error", "Script error"), it)
    }
    if (request.sanitized.isNotEmpty()) {
        LabeledField(tOr("android.field.sanitized", "Sanitized fields"), request.sanitized.joinToString(", "))
    }
}
