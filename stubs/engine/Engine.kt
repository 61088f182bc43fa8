// Stand-in for Flutter's FlutterEngine: keeps, by channel name, the method-call handlers and the
// event-stream handlers the application registers, where the Dart side reaches them.
package engine

import channel.StreamListener

class Engine {
    val methodHandlers = HashMap<String, E2.c>()
    val streamHandlers = HashMap<String, StreamListener>()
}
