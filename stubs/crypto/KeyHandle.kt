// Stand-in for a crypto library's key handle.
package crypto

import java.security.Key

class KeyHandle(private val key: Key) {
    fun key() = key
}
