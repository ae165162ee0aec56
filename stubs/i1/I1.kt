// Stand-in for the block that takes a sink off the window library's adapter again.
package i1

import java.util.function.Consumer

class a_2(private val kind: Int, private val entry: z2.b_2, private val sink: Consumer<Any?>) : () -> Unit {
    override fun invoke() = entry.c.a(sink)
}
