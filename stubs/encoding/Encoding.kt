// Stand-in for an encoding helper; hands on to Guava's BaseEncoding.
package encoding

import com.google.common.io.BaseEncoding

class Encoding private constructor(private val encoding: BaseEncoding) {
    fun lowerCase() = Encoding(encoding.lowerCase())

    fun decode(text: String?): ByteArray = encoding.decode(text ?: "")

    fun encode(bytes: ByteArray): String = encoding.encode(bytes)

    companion object {
        val BASE16 = Encoding(BaseEncoding.base16())
    }
}
