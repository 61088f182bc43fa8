// Stand-ins for renamed future-completer internals of package T.
package T

interface j_2 {
    fun m(completer: i_2): Any?
}

class i_2
