// Stand-ins for renamed CameraX internals of package p (zero-shutter-lag image sink, session and
// request holders, small tasks) that BridgeHandler's non-ObleLia branches name. No job reaches them.
package p

import java.util.concurrent.Executor

fun interface ImageSink {
    fun C(image: Any)
}

class v0_2(@JvmField val c: ImageSink)

class l_2(@JvmField val c: Executor)

class j_2 {
    @JvmField var c: T.i_2? = null
}

class p_2(@JvmField val kind: Int, @JvmField val target: Any?, @JvmField val completer: T.i_2) : Runnable {
    override fun run() {}
}
