// Stand-in for a renamed library callback of package D that BridgeHandler forwards to.
package D

fun interface g_2 {
    fun g(o: Any?): Any?
}
