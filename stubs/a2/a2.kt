// Stand-in for a renamed closeable of package a2.
package a2

fun interface c {
    fun close()
}
