// Stand-ins for renamed Play-services task callbacks of package G1.
package G1

interface e_2 {
    fun i(o: Any?)
}

interface d_2 {
    fun k(e: Exception)
}

interface c {
    fun r(it: j_2)
}

class j_2
