// Stand-ins for renamed library callbacks of package q2 that BridgeHandler forwards to.
package q2

fun interface f {
    fun f(value: w.k0_2)
}

fun interface l_2 {
    fun g(message: String)
}
