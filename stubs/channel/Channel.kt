// Stand-in for Flutter's platform channel types: a method call, its handler and result, and an event stream's
// emitter and listener.
package channel

/**
 * Arguments must be a map here, while Flutter's MethodCall takes any object.
 */
class ArgumentMap(@JvmField val method: String?, private val arguments: Map<String, Any?>?) {
    @Suppress("UNCHECKED_CAST")
    fun <T> argument(key: String): T? = arguments?.get(key) as T?

    operator fun get(key: String): Any? = arguments?.get(key)
}

interface MethodCallHandler {
    fun onMethodCall(call: ArgumentMap, result: CallResult)
}

interface CallResult {
    fun success(value: Any?)

    fun error(code: String, message: String?, details: Any?)

    fun notImplemented()
}

fun interface EventEmitter {
    fun emit(value: Any?)
}

interface StreamListener {
    fun onListen(emitter: EventEmitter)

    fun onCancel()
}
