/*
 * Covers the markdown side and the SSE side of the chat code. MarkdownBlocks cuts text into typed
 * blocks, InlineMarkdown turns inline markers into styled text, and MarkdownStreaming splits a
 * text into a part to show now and a held tail. SseLineSplitter turns raw byte chunks into lines,
 * and BusyBroSseParser folds those lines into events. Each finish call flushes whatever is still
 * pending at the end.
 */
package net.cybetec.devtools.busybro

import androidx.compose.ui.graphics.Color
import net.cybetec.devtools.busybro.markdown.InlineMarkdown
import net.cybetec.devtools.busybro.markdown.MarkdownBlocks
import net.cybetec.devtools.busybro.markdown.MarkdownBlocks.Block
import net.cybetec.devtools.busybro.markdown.MarkdownStreaming
import net.cybetec.devtools.busybro.sse.BusyBroSseEvent
import net.cybetec.devtools.busybro.sse.BusyBroSseParser
import net.cybetec.devtools.busybro.sse.SseLineSplitter
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

class MarkdownAndSseTest {
    @Test fun markdownBlocksParse() {
        // The input mixes a heading, a paragraph, a list, a fenced block, a blockquote and a
        // table. The first four are checked by position, the blockquote only by presence, and the
        // table as the last block.
        val md = "# Title\n\nSome *text*.\n\n- a\n- b\n\n```kotlin\nval x = 1\n```\n> quoted\n\n| h1 | h2 |\n|---|---|\n| 1 | 2 |"
        val blocks = MarkdownBlocks.parse(md)
        assertEquals(Block.Heading(1, "Title"), blocks[0])
        assertEquals(Block.Paragraph("Some *text*."), blocks[1])
        assertEquals(Block.ListBlock(false, listOf("a", "b")), blocks[2])
        assertEquals(Block.CodeBlock("kotlin", "val x = 1"), blocks[3])
        assertTrue(blocks.any { it is Block.Blockquote })
        assertEquals(Block.Table(listOf("h1", "h2"), listOf(listOf("1", "2"))), blocks.last())
    }

    @Test fun underscoresInsideWordsStayLiteral() {
        val out = InlineMarkdown.render("set max_retry and dns_mode, _keep_ this", InlineMarkdown.Styles(Color.Gray, Color.Black, Color.Blue))
        // Underscores between word characters stay as they are, while the pair around "keep" is
        // taken as markers and removed from the text.
        assertEquals("set max_retry and dns_mode, keep this", out.text)
    }

    @Test fun unfinishedFenceWhileStreamingRunsToTheEnd() {
        val blocks = MarkdownBlocks.parse("intro\n```\npartial code")
        // A fence with no closing line still gives a code block, running to the end with an empty
        // language.
        assertEquals(Block.CodeBlock("", "partial code"), blocks.last())
    }

    @Test fun streamingSplitHoldsBackAnUnclosedInlineToken() {
        // With true, an unclosed backtick and everything after it are held back in the second
        // part. With false, nothing is held back, and an already closed token leaves an empty
        // tail.
        assertEquals(MarkdownStreaming.Split("see ", "`code"), MarkdownStreaming.split("see `code", true))
        assertEquals(MarkdownStreaming.Split("see `code", ""), MarkdownStreaming.split("see `code", false))
        assertEquals(MarkdownStreaming.Split("a `b` c", ""), MarkdownStreaming.split("a `b` c", true))
    }

    @Test fun sseLinesSplitAcrossChunksAndParseIntoEvents() {
        // The keep-alive comment line produces no event. The error frame's data "oops" is not
        // JSON, and the expected event carries "Unknown error" rather than the raw text.
        val wire = "event: text\ndata: {\"delta\":\"Olá\"}\n\n: keep-alive\nevent: done\ndata: {\"answer\":\"x\",\"thread_id\":null}\n\nevent: error\ndata: oops\n\n"
        val bytes = wire.toByteArray()
        val splitter = SseLineSplitter()
        val parser = BusyBroSseParser()
        val events = mutableListOf<BusyBroSseEvent>()
        // Chunks of 3 bytes cut through the two-byte "á".
        bytes.toList().chunked(3).forEach { c ->
            splitter.push(c.toByteArray()).forEach { line -> parser.consume(line)?.let(events::add) }
        }
        // Three events in wire order: the text delta decoded intact, done with a JSON null thread
        // id mapped to null, then the error.
        assertEquals(
            listOf(BusyBroSseEvent.Text("Olá"), BusyBroSseEvent.Done("x", null), BusyBroSseEvent.Error("Unknown error")),
            events,
        )
    }

    @Test fun trailingFrameWithoutBlankLineIsFlushedAtTheEnd() {
        val splitter = SseLineSplitter()
        val parser = BusyBroSseParser()
        // CRLF line ends are accepted, and the data line has no trailing newline, so push leaves
        // it pending in the splitter.
        splitter.push("event: tool\r\ndata: {\"label\":\"Searching\"}".toByteArray()).forEach { parser.consume(it) }
        // splitter.finish() hands back the unterminated last line, and parser.finish() then emits
        // the frame, which never got its blank line.
        parser.consume(splitter.finish()!!)
        assertEquals(BusyBroSseEvent.Tool("Searching"), parser.finish())
    }
}
