// Stand-ins for renamed library internals of package B (webview error reporting, a shutdown task)
// that BridgeHandler's non-ObleLia branches name. No job reaches them.
package B

import android.util.Log

object m_2 {
    fun r(error: M2.a_2, name: String, plugin: Any?) {
        Log.w(name, "${error.R}: ${error.S}")
    }

    fun u(code: String, message: String, details: String, name: String, plugin: Any?) {
        Log.w(name, "$code: $message")
    }
}

class f(@JvmField val kind: Int, @JvmField val target: Any?)
