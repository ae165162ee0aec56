// Stand-in for a data store update's transform.
package y8

class o_2(private val transform: suspend (Any?) -> Any?) : suspend (Any?) -> Any? {
    override suspend fun invoke(data: Any?): Any? = transform(data)
}
