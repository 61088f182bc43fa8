// Stand-ins for a library's event store types (a cursor function and a metadata entry), renamed;
// CursorGrouper names them. No job reaches them.
package persistence

fun interface CursorFunction {
    fun apply(obj: Any?): Any?
}

data class MetadataEntry(val key: String?, val value: String?)
