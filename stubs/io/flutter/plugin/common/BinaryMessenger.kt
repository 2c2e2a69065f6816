// Stand-in for the Flutter engine's messenger: it keeps one handler per channel name and hands
// the engine's method calls to it.
package io.flutter.plugin.common

class BinaryMessenger {
    private val handlers = HashMap<String, MethodChannel.MethodCallHandler>()

    fun setMethodCallHandler(channel: String, handler: MethodChannel.MethodCallHandler?) {
        if (handler == null) handlers.remove(channel) else handlers[channel] = handler
    }

    /** The engine's side: a call on a channel that has no handler is not implemented. */
    fun send(channel: String, call: MethodCall, result: MethodChannel.Result) {
        // The handler is called directly with no codec, where Flutter's messenger passes encoded
        // byte buffers.
        handlers[channel]?.onMethodCall(call, result) ?: result.notImplemented()
    }
}
