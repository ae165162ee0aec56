// Stand-in for an event transport's route: its name and priority.
package transport

import priority.Priority

data class TransportRoute(val name: String, val priority: Priority) {
    fun withPriority(priority: Priority) = copy(priority = priority)
}
