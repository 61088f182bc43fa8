// Stand-ins for renamed CameraX internals of package w (camera repository and shutdown, image
// counter) that BridgeHandler's non-ObleLia branches name. No job reaches them.
package w

import java.util.concurrent.Executor

interface E_2 {
    fun f(value: k0_2)
}

class k0_2

abstract class d0_2 {
    @JvmField val R = Any()
    @JvmField var T = 0

    abstract fun d(l: C.l0_2)
}

fun interface Camera {
    fun release(): I1.a_2
}

class CameraRepository {
    @JvmField val a = Any()
    @JvmField val b = LinkedHashMap<String, Camera>()
    @JvmField val c = LinkedHashSet<Camera>()
    @JvmField var d: I1.a_2? = null
}

fun interface Closer {
    fun e()
}

class v_2(@JvmField val n: Closer, @JvmField val a: CameraRepository, @JvmField val d: Executor)
