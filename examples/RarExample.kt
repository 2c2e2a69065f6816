package example

import android.os.Looper
import app.rar.RarPlugin
import io.flutter.embedding.engine.plugins.FlutterPlugin
import io.flutter.plugin.common.BinaryMessenger
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** Runs the main looper's tasks until [done] holds, for a minute at most. */
fun idleUntil(done: () -> Boolean) {
    // The wait is capped at 60 000 ms, so a plug-in that never answers ends the loop. The caller
    // then sees its condition still unmet, such as a null code.
    val deadline = System.currentTimeMillis() + 60_000
    while (!done() && System.currentTimeMillis() < deadline) {
        // Runs the tasks queued on the main looper so far, so an answer posted there is delivered.
        // The 5 ms sleep gives background threads time to run.
        shadowOf(Looper.getMainLooper()).idle()
        Thread.sleep(5)
    }
}

/** One reply of the plug-in: success, an error code or notImplemented, with its value. */
class Reply : MethodChannel.Result {
    var code: String? = null
    var value: Any? = null
    var onMainLooper = false

    private fun answer(code: String, value: Any?) {
        this.code = code
        this.value = value
        // Recorded when the answer comes, so RarPluginTest can check which thread delivered it.
        onMainLooper = Looper.getMainLooper().isCurrentThread
    }

    override fun success(result: Any?) = answer("success", result)
    /**
     * Only the message is kept as the value, and errorDetails is dropped.
     */
    override fun error(errorCode: String, errorMessage: String?, errorDetails: Any?) = answer(errorCode, errorMessage)
    override fun notImplemented() = answer("notImplemented", null)
    /**
     * Gives forms such as "success: true", which RarPluginTest compares as a whole string.
     */
    override fun toString() = "$code: $value"
}

/** Does the Flutter engine's part: it holds the messenger, attaches plug-ins and sends them calls. */
class Engine {
    val messenger = BinaryMessenger()
    val binding = FlutterPlugin.FlutterPluginBinding(RuntimeEnvironment.getApplication(), messenger)

    fun send(method: String, arguments: Map<String, String?>): Reply {
        val reply = Reply()
        messenger.send("com.qncad.rar/plugin", MethodCall(method, arguments), reply)
        // code becomes non-null in all three callbacks, so success, error and notImplemented all
        // end the wait.
        idleUntil { reply.code != null }
        return reply
    }
}

/** Lists and extracts the archive -DrarPath into -DdestPath through the plug-in, printing each reply. */
@RunWith(RobolectricTestRunner::class)
class RarExample {
    @Test
    fun run() {
        val rarPath = System.getProperty("rarPath")
        val engine = Engine()
        RarPlugin().onAttachedToEngine(engine.binding)
        val list = engine.send("listRar", mapOf("rarPath" to rarPath))
        println("listRar: ${list.code}")
        (list.value as? List<*>)?.forEach { println("  $it") } ?: println("  ${list.value}")
        println("extractRar: " + engine.send("extractRar", mapOf("rarPath" to rarPath, "destPath" to System.getProperty("destPath"))))
    }
}
