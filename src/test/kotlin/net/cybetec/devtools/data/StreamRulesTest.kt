package net.cybetec.devtools.data

import java.io.IOException
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test

class StreamRulesTest {

    @Test
    fun failureClassesDecideTheBatchFate() {
        val dup = SupabaseHttpException(409, """{"code":"23505","message":"duplicate key","details":null,"hint":null}""")
        assertEquals(Fate.DropDuplicate, PgFailureClass.decide(dup, 1))
        assertEquals(Fate.DeadLetter("http_400_22P02"), PgFailureClass.decide(SupabaseHttpException(400, """{"code":"22P02"}"""), 1))
        assertEquals(Fate.DeadLetter("http_403"), PgFailureClass.decide(SupabaseHttpException(403, "forbidden"), 1))
        // 5xx, 429 and transport failures retry, backing off exponentially up to a ceiling.
        assertEquals(Fate.Retry(1_000, 1), PgFailureClass.decide(SupabaseHttpException(503, ""), 1))
        assertEquals(Fate.Retry(4_000, 3), PgFailureClass.decide(SupabaseHttpException(429, ""), 3))
        assertEquals(Fate.Retry(60_000, 40), PgFailureClass.decide(IOException("reset"), 40))
        assertEquals("42501", PgFailureClass.sqlstate("""[{"code":"42501"}]"""))
        assertNull(PgFailureClass.sqlstate("<html>"))
    }

    @Test
    fun bufferEvictsOldestPastItsByteBoundAndSignalsFlushes() {
        val buf = EntryBatchBuffer<String>(batchSize = 3, bufferLimit = 10, byteLimit = 100)
        assertEquals(EnqueueResult.ArmTimer, buf.enqueue("a", 40, 0))
        assertEquals(EnqueueResult.Buffered, buf.enqueue("b", 40, 1))
        // 120 bytes > 100: the oldest ("a") goes.
        assertEquals(EnqueueResult.Buffered, buf.enqueue("c", 40, 2))
        assertEquals(DropSnapshot(evicted = 1, evictedBytes = 40, rejectedOversized = 0), buf.takeDropSnapshot())
        // An entry larger than the whole bound counts as the bound and pushes everything else out.
        buf.enqueue("huge", 500, 3)
        assertEquals(listOf("huge"), buf.drainAll())
        // The count bound and the batch size work the same way; requeued rows go back in front.
        listOf("x", "y", "z").forEachIndexed { i, s -> buf.enqueue(s, 1, i.toLong()) }
        val batch = buf.drainBatch(10)
        buf.enqueue("w", 1, 11)
        buf.requeueFront(batch.map { it to 1 }, 12)
        assertEquals(listOf(listOf("x", "y", "z"), listOf("w")), buf.drainAllChunked())
    }
}
