/*
 * Buffers log rows and writes them to the server through a single command loop: the public methods
 * only queue commands, and the coroutine started by start() runs them one at a time in order. Rows
 * go into the batch buffer and are flushed when the buffer asks for it or when a timer fires. Each
 * flush splits the batch by the current limits, inserts the first chunk and puts the rest back at
 * the front of the buffer. Failed inserts are dropped, dead-lettered or retried after a delay, and
 * the counters record rows that were lost.
 */
package net.cybetec.devtools.data

import kotlin.coroutines.CoroutineContext
import kotlin.text.Charsets

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

internal class LogStreamer(
    internal val rest: SupabaseRestClient,
    private val jwtStore: DeviceJwtStore,
    private val scope: CoroutineScope,
    private val buffer: EntryBatchBuffer<EntryRow> = EntryBatchBuffer(),
    private val ioContext: CoroutineContext = Dispatchers.IO,
    private val now: () -> Long = { System.currentTimeMillis() },
) {
    // The channel is unlimited, so trySend from the public methods does not fail for lack of
    // space.
    private val commands = Channel<StreamerCommand>(Channel.UNLIMITED)
    private var loopJob: Job? = null

    private var limits: PgBatchLimits = PgBatchLimits.default

    private var flushTimerJob: Job? = null
    private var flushAttempt = 0
    private var retryNotBeforeMs = 0L

    var droppedUnpaired: Long = 0L
        private set
    var deadLetteredEntries: Long = 0L
        private set
    var oversizedRows: Long = 0L
        private set

    fun start() {
        // Calling start again while the loop is running does nothing, and commands sent before
        // start wait in the channel.
        if (loopJob?.isActive == true) return
        loopJob = scope.launch {
            for (command in commands) {
                when (command) {
                    is StreamerCommand.Send -> onSend(command.rows)
                    is StreamerCommand.UpdateEntry -> onUpdateEntry(command.requestId, command.body)
                    StreamerCommand.Flush -> flushBatch()
                    StreamerCommand.FlushAll -> flushAll()
                    is StreamerCommand.Apply -> limits = command.limits
                    // Shutdown sends everything still buffered and then ends the loop, so commands
                    // queued after it are not handled by this job.
                    StreamerCommand.Shutdown -> {
                        flushAll()
                        return@launch
                    }
                }
            }
        }
    }

    fun send(rows: List<EntryRow>) {
        if (rows.isNotEmpty()) commands.trySend(StreamerCommand.Send(rows))
    }

    fun sendOne(row: EntryRow) {
        commands.trySend(StreamerCommand.Send(listOf(row)))
    }

    fun updateEntry(requestId: String, body: EntryUpdateBody) {
        commands.trySend(StreamerCommand.UpdateEntry(requestId, body))
    }

    fun applyLimits(newLimits: PgBatchLimits) {
        commands.trySend(StreamerCommand.Apply(newLimits))
    }

    fun flushNow() {
        commands.trySend(StreamerCommand.Flush)
    }

    fun flushAllAsync() {
        commands.trySend(StreamerCommand.FlushAll)
    }

    fun shutdown() {
        commands.trySend(StreamerCommand.Shutdown)
    }

    private suspend fun onSend(rows: List<EntryRow>) {
        for (row in rows) {
            // This estimate drives the buffer's thresholds, while the splitter uses the exact JSON
            // size from measure.
            val bytes = TrafficLogEntrySize.estimatedBytes(row.payload)
            when (buffer.enqueue(row, bytes, now())) {
                EnqueueResult.FlushNow -> flushBatch()
                EnqueueResult.ArmTimer -> armFlushTimer()
                EnqueueResult.Buffered -> Unit
            }
        }
    }

    // Inserts at most one chunk per call. Unpaired devices lose every buffered row, and during a
    // retry delay the call only re-arms the timer.
    private suspend fun flushBatch() {
        if (!jwtStore.isPaired()) {
            val dropped = buffer.drainAll().size
            if (dropped > 0) {
                droppedUnpaired += dropped
                Diag.d("flush skipped: unpaired, dropped=$dropped")
            }
            return
        }
        if (now() < retryNotBeforeMs) {
            armFlushTimer()
            return
        }
        if (buffer.isEmpty) return

        val batch = buffer.drainBatch(now())
        if (batch.isEmpty()) return

        // If the batch splits into three chunks, chunks two and three go back to the front in
        // order and are sent on later timer flushes.
        val chunks = PgBatchSplitter.split(batch, limits, ::measure)
        val first = chunks.first()
        if (chunks.size > 1) {
            requeueFront(chunks.drop(1).flatMap { it.rows })
        }
        // An oversized chunk is counted but still sent.
        if (first.oversized) oversizedRows += 1

        try {
            withContext(ioContext) { rest.insertEntries(first.rows) }
            flushAttempt = 0
            Diag.d("flush ok rows=${first.rows.size} bytes=${first.bytes}")
        } catch (e: Throwable) {
            handleFlushFailure(first.rows, e)
        }

        // Re-arming here drains requeued rows one chunk per flush interval.
        if (!buffer.isEmpty) armFlushTimer()
    }

    private fun handleFlushFailure(batch: List<EntryRow>, error: Throwable) {
        // The attempt number is one more than the previous consecutive failures, so a second
        // failure in a row passes 2.
        val fate = PgFailureClass.decide(error, flushAttempt + 1)
        when (fate) {
            // DropDuplicate and DeadLetter both discard the batch and reset the attempt count, and
            // only Retry puts the rows back.
            Fate.DropDuplicate -> {
                flushAttempt = 0
                Diag.d("flush duplicate dropped rows=${batch.size}")
            }
            is Fate.DeadLetter -> {
                deadLetteredEntries += batch.size
                flushAttempt = 0
                val sample = batch.firstOrNull()?.request_id
                Diag.w("flush dead-letter reason=${fate.reason} sqlstate=${sqlstateOf(error)} sample=$sample rows=${batch.size}")
            }
            is Fate.Retry -> {
                flushAttempt = fate.attempt
                // With now at 1000 and delayMs at 500, any flushBatch before 1500 only re-arms the
                // timer.
                retryNotBeforeMs = now() + fate.delayMs
                requeueFront(batch)
                armFlushTimer()
                Diag.w("flush retry attempt=${fate.attempt} delayMs=${fate.delayMs} rows=${batch.size}")
            }
        }
    }

    private suspend fun onUpdateEntry(requestId: String, body: EntryUpdateBody) {
        // Buffered rows are flushed first so the row being updated has already been inserted
        // before the update request runs.
        if (buffer.contains { it.request_id == requestId }) flushAll()
        try {
            withContext(ioContext) { rest.updateEntry(requestId, body) }
            Diag.d("updateEntry ok id=$requestId")
        } catch (e: Throwable) {
            Diag.w("updateEntry failed id=$requestId ${e.message}")
        }
    }

    // Sends every chunk without checking the retry delay, and a failed chunk is only logged,
    // neither requeued nor counted.
    private suspend fun flushAll() {
        if (!jwtStore.isPaired()) {
            val dropped = buffer.drainAll().size
            if (dropped > 0) droppedUnpaired += dropped
            return
        }
        for (chunk in buffer.drainAllChunked()) {
            try {
                withContext(ioContext) { rest.insertEntries(chunk) }
                Diag.d("flushAll chunk rows=${chunk.size}")
            } catch (e: Throwable) {
                Diag.w("flushAll chunk failed rows=${chunk.size} ${e.message}")
            }
        }
    }

    private fun requeueFront(rows: List<EntryRow>) {
        buffer.requeueFront(rows.map { it to TrafficLogEntrySize.estimatedBytes(it.payload) }, now())
    }

    private fun armFlushTimer() {
        // Only one timer is pending at a time. It sends Flush through the channel, so the flush
        // itself runs inside the command loop.
        if (flushTimerJob?.isActive == true) return
        flushTimerJob = scope.launch {
            delay(buffer.flushIntervalMs)
            commands.trySend(StreamerCommand.Flush)
        }
    }

    // Exact UTF-8 byte length of the row's JSON encoding.
    private fun measure(row: EntryRow): Int =
        cybetecJson.encodeToString(EntryRow.serializer(), row).toByteArray(Charsets.UTF_8).size

    // Returns null for errors that are not SupabaseHttpException.
    private fun sqlstateOf(error: Throwable): String? =
        (error as? SupabaseHttpException)?.let { PgFailureClass.sqlstate(it.body) }
}
