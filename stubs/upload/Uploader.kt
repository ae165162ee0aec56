// Stand-in for the event uploader: the stores that it cleans up.
package upload

import eventstore.EventDatabase
import eventstore.HealthMetricsStore

class Uploader(val eventStore: EventDatabase, val healthMetricsStore: HealthMetricsStore)
