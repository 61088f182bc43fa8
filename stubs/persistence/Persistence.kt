// Stand-ins for a library's event store types, renamed; CursorGrouper names them. No job reaches them.
package persistence

import transport.PayloadEncoding

fun interface CursorFunction {
    fun apply(obj: Any?): Any?
}

object EventStore {
    @JvmField val defaultEncoding = PayloadEncoding("proto")
}

data class MetadataEntry(val key: String?, val value: String?)
