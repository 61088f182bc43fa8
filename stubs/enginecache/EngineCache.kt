// Stand-in for Flutter's FlutterEngineCache: engines by id.
package enginecache

import engine.Engine

class EngineCache private constructor() {
    /**
     * FlutterEngineCache hides this map behind put, get and remove.
     */
    val engines = HashMap<String, Engine>()

    companion object {
        private val instance = EngineCache()

        @JvmStatic
        fun getInstance(): EngineCache = instance
    }
}
