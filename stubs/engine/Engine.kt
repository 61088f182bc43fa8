// Stand-in for Flutter's FlutterEngine: keeps, by channel name, the method-call handlers and the
// event-stream handlers the application registers, where the Dart side reaches them.
package engine

import channel.MethodCallHandler
import channel.StreamListener

class Engine {
    /**
     * FlutterEngine has no such maps; handlers register through its DartExecutor.
     */
    val methodHandlers = HashMap<String, MethodCallHandler>()
    val streamHandlers = HashMap<String, StreamListener>()
}
