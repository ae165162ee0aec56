// Stand-in for the event store's critical section.
package synchronization

fun interface CriticalSection {
    fun executeCleanup(): Any?
}
