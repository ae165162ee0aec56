// Stand-in for the event transport's SQLite event store: the tables events, event_metadata and
// log_event_dropped, the loading of a route's events and the dropped-event counts.
package eventstore

import android.database.sqlite.SQLiteDatabase

import metrics.DropReason

import transport.TransportRoute

/**
 * Creates its three tables if absent, loads a route's events matched on name and priority ordinal,
 * and upserts dropped counts, so a repeated transport and reason pair adds to its stored total (5
 * then 3 gives 8).
 */
class EventStoreConfig(val loadBatchSize: Int)

interface HealthMetricsStore {
    fun recordDroppedEvents(count: Long, reason: DropReason, transportName: String)
}

fun interface DatabaseFunction {
    fun apply(input: Any?): Any?
}

data class Metadata(val name: String, val value: String)

class Event(val payload: String, val metadata: Map<String, String>) {
    fun toBuilder() = Builder(payload, LinkedHashMap(metadata))

    class Builder(private val payload: String, private val metadata: MutableMap<String, String>) {
        fun addMetadata(name: String, value: String) = apply { metadata[name] = value }

        fun build() = Event(payload, metadata)
    }
}

class StoredEvent(val id: Long, val transportRoute: TransportRoute, val event: Event)

class EventDatabase(private val database: SQLiteDatabase, val config: EventStoreConfig) : HealthMetricsStore {
    init {
        database.execSQL(
            "CREATE TABLE IF NOT EXISTS events (_id INTEGER PRIMARY KEY, transport_name TEXT NOT NULL, " +
                "priority INTEGER NOT NULL, payload TEXT NOT NULL, num_attempts INTEGER NOT NULL DEFAULT 0)"
        )
        database.execSQL("CREATE TABLE IF NOT EXISTS event_metadata (event_id INTEGER NOT NULL, name TEXT NOT NULL, value TEXT NOT NULL)")
        database.execSQL(
            "CREATE TABLE IF NOT EXISTS log_event_dropped (transport_name TEXT NOT NULL, reason TEXT NOT NULL, " +
                "events_dropped_count INTEGER NOT NULL, PRIMARY KEY (transport_name, reason))"
        )
    }

    fun getDatabase() = database

    /** Up to [limit] of the route's events at its priority, oldest first, without their metadata. */
    fun loadEvents(db: SQLiteDatabase, route: TransportRoute, limit: Int): MutableList<Any?> {
        val events = ArrayList<Any?>()
        db.query(
            "events", arrayOf("_id", "payload"), "transport_name = ? AND priority = ?",
            arrayOf(route.name, route.priority.ordinal.toString()), null, null, "_id", limit.toString()
        ).use {
            while (it.moveToNext()) {
                events.add(StoredEvent(it.getLong(0), route, Event(it.getString(1), emptyMap())))
            }
        }
        return events
    }

    override fun recordDroppedEvents(count: Long, reason: DropReason, transportName: String) {
        database.execSQL(
            "INSERT INTO log_event_dropped VALUES (?, ?, ?) ON CONFLICT (transport_name, reason) " +
                "DO UPDATE SET events_dropped_count = events_dropped_count + excluded.events_dropped_count",
            arrayOf<Any>(transportName, reason.name, count)
        )
    }

    companion object {
        fun toIdList(ids: Iterable<*>) = ids.joinToString(",", "(", ")")
    }
}
