// Stand-in for the file watcher's handle: when an event names the watched file, it sends Unit to
// the producer without suspending, through the project's send body (AdsSuspendContinuation 15).
package a2

import app.ads.coroutines.AdsSuspendContinuation

import java.io.File

import kotlinx.coroutines.channels.ProducerScope
import kotlinx.coroutines.runBlocking

class b_2(private val kind: Int, private val file: File, private val producer: ProducerScope<Any?>) : (String?) -> Unit {
    override fun invoke(path: String?) {
        if (path == file.name) {
            runBlocking { AdsSuspendContinuation(15, null, producer, Unit).invoke(this) }
        }
    }
}
