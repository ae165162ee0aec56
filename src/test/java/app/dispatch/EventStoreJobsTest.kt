/*
 * Checks the event store's database jobs against an in-memory SQLite database. Rows are inserted
 * straight into the events table, a TaggedCallback job runs either on the database or through an
 * Uploader, and the tests then read back the remaining rows and the counts in log_event_dropped.
 */
package app.dispatch

import android.content.ContentValues
import android.database.DatabaseUtils
import android.database.sqlite.SQLiteDatabase

import eventstore.EventDatabase
import eventstore.EventStoreConfig
import eventstore.StoredEvent

import metrics.DropReason

import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

import priority.Priority

import transport.TransportRoute

import upload.Uploader

@RunWith(RobolectricTestRunner::class)
class EventStoreJobsTest {
    private val db = SQLiteDatabase.create(null)
    private val store = EventDatabase(db, EventStoreConfig(3))

    /**
     * Inserts one event row and returns its row id, which later assertions compare with batch ids
     * or pass to the cleanup.
     */
    private fun event(transport: String, priority: Priority, attempts: Int = 0): Long =
        db.insert("events", null, ContentValues().apply {
            put("transport_name", transport)
            put("priority", priority.ordinal)
            put("payload", "payload")
            put("num_attempts", attempts)
        })

    private fun dropped(transport: String, reason: DropReason) = DatabaseUtils.longForQuery(
        db, "SELECT events_dropped_count FROM log_event_dropped WHERE transport_name = ? AND reason = ?", arrayOf(transport, reason.name)
    )

    private fun eventCount() = DatabaseUtils.queryNumEntries(db, "events")

    @Test
    fun exhaustedEventsAreCountedPerTransportAndDeleted() {
        event("a", Priority.DEFAULT, 16)
        event("a", Priority.HIGHEST, 30)
        event("b", Priority.DEFAULT, 16)
        val bumped = event("b", Priority.DEFAULT, 15)
        event("c", Priority.DEFAULT, 2)

        // Job 19 runs the given SQL first, so the bumped row has 16 attempts by the time exhausted
        // rows are counted. The counts are a: 16 and 30 → 2, b: 16 and 16 → 2, and c's row with 2
        // attempts is the only one left.
        TaggedCallback(19, store, "UPDATE events SET num_attempts = 16 WHERE _id = $bumped").apply(db)

        assertEquals(2, dropped("a", DropReason.MAX_RETRIES_REACHED))
        assertEquals(2, dropped("b", DropReason.MAX_RETRIES_REACHED))
        assertEquals(1, eventCount())
    }

    @Test
    fun batchStartsWithTheRoutesPriorityAndIsToppedUpWithMetadata() {
        val route = TransportRoute("t", Priority.VERY_LOW)
        val firstDefault = event("t", Priority.DEFAULT)
        event("t", Priority.DEFAULT)
        val ownFirst = event("t", Priority.VERY_LOW)
        val ownSecond = event("t", Priority.VERY_LOW)
        event("other", Priority.VERY_LOW)
        db.execSQL("INSERT INTO event_metadata VALUES (?, 'k', 'v'), (?, 'k2', 'v2')", arrayOf(firstDefault, firstDefault))

        @Suppress("UNCHECKED_CAST")
        val batch = TaggedCallback(0, store, route).apply(db) as List<StoredEvent>

        // The route's two VERY_LOW rows come first, then the earlier DEFAULT row. The second
        // DEFAULT row and the other transport's row are not in the batch.
        assertEquals(listOf(ownFirst, ownSecond, firstDefault), batch.map { it.id })
        // Only the DEFAULT row has metadata rows, so only it carries a map, and it keeps its own
        // priority instead of the route's.
        assertEquals(mapOf("k" to "v", "k2" to "v2"), batch[2].event.metadata)
        assertEquals(emptyMap<String, String>(), batch[0].event.metadata)
        assertEquals(Priority.DEFAULT, batch[2].transportRoute.priority)
    }

    @Test
    fun cleanupDeletesTheGivenIdsAndNothingForNone() {
        val gone = event("a", Priority.DEFAULT)
        event("a", Priority.DEFAULT)
        val uploader = Uploader(store, store)

        // An empty id list deletes nothing, and a one-id list deletes only that row.
        TaggedCallback(17, uploader, emptyList<Long>()).executeCleanup()
        assertEquals(2, eventCount())
        TaggedCallback(17, uploader, listOf(gone)).executeCleanup()
        assertEquals(1, eventCount())
    }

    @Test
    fun invalidPayloadCountsAreRecordedPerTransport() {
        // The map's counts are written per transport under the invalid-payload drop reason.
        TaggedCallback(0, Uploader(store, store), hashMapOf("a" to 2, "b" to 5)).executeCleanup()

        assertEquals(2, dropped("a", DropReason.INVALID_PAYLOD))
        assertEquals(5, dropped("b", DropReason.INVALID_PAYLOD))
    }
}
