// Stand-in for a renamed listenable future of package I1 (listener and executor).
package I1

import java.util.concurrent.Executor

fun interface a_2 {
    fun a(listener: Runnable, executor: Executor)
}
