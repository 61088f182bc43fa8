// Stand-in for a renamed library callback of package f2 that BridgeHandler forwards to.
package f2

fun interface b_2 {
    fun g(o: Any?)
}
