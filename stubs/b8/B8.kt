// Stand-in for an atomic counter holder.
package b8

import java.util.concurrent.atomic.AtomicInteger

class n_2 {
    val b = AtomicInteger()
}
