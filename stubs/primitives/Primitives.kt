// Stand-in for a crypto library's primitive constructor: it builds a decrypting Cipher for the
// spec's transformation.
package primitives

import java.security.Key

import javax.crypto.Cipher

class PrimitiveSpec(private val transformation: String) {
    fun spec() = transformation
}

class PrimitiveConstructor {
    fun construct(key: Key, transformation: String): Cipher =
        Cipher.getInstance(transformation).apply { init(Cipher.DECRYPT_MODE, key) }
}
