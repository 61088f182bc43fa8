// Stand-ins for renamed future internals of package F: a function to a future, and a completed one.
package F

interface a_2 {
    fun apply(o: Any?): I1.a_2
}

object k_2 {
    @JvmField val T: I1.a_2 = I1.a_2 { listener, executor -> executor.execute(listener) }
}
