// Stand-ins for renamed library interfaces of package E2: the webview plug-in's message handler
// (b_2) and reply (n_2).
package E2

import B1.u5

interface b_2 {
    fun b(o: Any?, u: u5)
}

interface n_2 {
    fun e(o: Any?)
}
