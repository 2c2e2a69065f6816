// Stand-in for the Flutter engine's plug-in interface: no registry here serves Flutter's embedding.
package io.flutter.embedding.engine.plugins

import android.content.Context
import io.flutter.plugin.common.BinaryMessenger

interface FlutterPlugin {
    fun onAttachedToEngine(flutterPluginBinding: FlutterPluginBinding)
    fun onDetachedFromEngine(binding: FlutterPluginBinding)

    /** What the engine hands a plug-in when it attaches it. */
    class FlutterPluginBinding(val applicationContext: Context, val binaryMessenger: BinaryMessenger)
}
