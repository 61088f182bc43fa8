// Stand-ins for renamed internals of the webview plug-in's generated bridge (package M2) that
// BridgeHandler's non-ObleLia branches name. No job reaches them.
package M2

class f(@JvmField val S: Any?)

class i_2(@JvmField val a: f)

class n_2(@JvmField val a: f)

class j0_2(@JvmField val api: n_2)

fun interface c {
    fun a(identifier: Long, instance: Any)
}

class a_2(@JvmField val R: String, @JvmField val S: String, @JvmField val T: String?) : Exception(S)
