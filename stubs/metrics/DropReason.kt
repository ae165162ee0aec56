// Stand-in for the event store's drop reasons.
package metrics

enum class DropReason { MAX_RETRIES_REACHED, INVALID_PAYLOD }
