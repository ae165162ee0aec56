package example

import android.database.sqlite.SQLiteDatabase

import app.dispatch.TaggedCallback

import eventstore.EventDatabase
import eventstore.EventStoreConfig
import eventstore.StoredEvent

import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

import priority.Priority

import transport.TransportRoute

/**
 * The example: an event store over a real SQLite database, with events of two priorities and some
 * metadata; TaggedCallback loads the batch for one route, as the transport's uploader does.
 */
@RunWith(RobolectricTestRunner::class)
class EventBatchExample {
    @Test
    fun printBatch() {
        val database = SQLiteDatabase.create(null)
        val store = EventDatabase(database, EventStoreConfig(4))
        val events = listOf("start" to Priority.DEFAULT, "crash" to Priority.HIGHEST, "click" to Priority.DEFAULT, "fatal" to Priority.HIGHEST, "scroll" to Priority.DEFAULT)
        for ((payload, priority) in events) {
            database.execSQL("INSERT INTO events (transport_name, priority, payload) VALUES ('logs', ?, ?)", arrayOf<Any>(priority.ordinal, payload))
        }
        database.execSQL("INSERT INTO event_metadata VALUES (2, 'device', 'pixel'), (2, 'build', '42'), (3, 'screen', 'home')")

        val route = TransportRoute("logs", Priority.HIGHEST)
        println("Batch for $route:")
        for (event in TaggedCallback(0, store, route).apply(database) as List<*>) {
            event as StoredEvent
            println("  #${event.id} ${event.transportRoute.priority} ${event.event.payload} ${event.event.metadata}")
        }
    }
}
