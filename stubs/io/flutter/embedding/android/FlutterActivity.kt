// Stand-in for Flutter's FlutterActivity: Flutter's engine cannot run here, so the
// activity hands the engine to its subclass and shows a plain solid view where Flutter would draw.
package io.flutter.embedding.android

import android.app.Activity
import android.content.Context
import android.os.Bundle
import android.view.View
import engine.Engine

abstract class FlutterActivity : Activity() {
    private var flutterEngine: Engine? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val engine = provideFlutterEngine(this) ?: Engine()
        flutterEngine = engine
        configureFlutterEngine(engine)
        // Only a solid-colour view is shown, where FlutterActivity attaches a FlutterView that
        // renders the Dart UI.
        setContentView(View(this).apply { setBackgroundColor(0xFF1565C0.toInt()) })
    }

    override fun onDestroy() {
        flutterEngine?.let { cleanUpFlutterEngine(it) }
        super.onDestroy()
    }

    open fun provideFlutterEngine(context: Context): Engine? = null

    open fun configureFlutterEngine(flutterEngine: Engine) {}

    open fun cleanUpFlutterEngine(flutterEngine: Engine) {}
}
