// Stand-ins for renamed library internals of package B1 (logging, futures, webview replies,
// executors) that BridgeHandler's non-ObleLia branches name. No job reaches them.
package B1

import android.util.Log
import java.util.concurrent.Executor

object O6 {
    fun c(tag: String, message: String) {
        Log.w(tag, message)
    }
}

object h5 {
    /** A future that is already complete: each listener runs at once on its executor. */
    fun a(work: B.f): I1.a_2 = I1.a_2 { listener, executor -> executor.execute(listener) }
}

fun interface u5 {
    fun e(reply: Any?)
}

object w0_2 {
    fun a(): Executor = Executor { it.run() }
}
