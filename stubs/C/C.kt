// Stand-ins for renamed CameraX internals of package C (image reader callbacks, small tasks) that
// BridgeHandler's non-ObleLia branches name. No job reaches them.
package C

interface k0_2 {
    fun c(l: l0_2)
}

fun interface l0_2 {
    fun acquireLatestImage(): Any?
}

class F_2(@JvmField val kind: Int, @JvmField val first: Any?, @JvmField val second: Any?) : Runnable {
    constructor(first: Any?, second: Any?) : this(0, first, second)

    override fun run() {}
}
