/*
 * Exposes RAR listing and extraction to Flutter over a method channel backed by 7-Zip-JBinding.
 * onAttachedToEngine registers the channel and loads the native library. onMethodCall checks the
 * arguments and hands the work to extractRar or listRar. Those run on one background thread and
 * post their replies back through the main-thread handler. Extraction drives ExtractCallback,
 * which uses this class's TAG, ensureDirectory and FileOutStream, so those members must stay
 * reachable from it.
 */
package app.rar

import android.content.Context
import android.os.Handler
import android.os.Looper
import android.util.Log
import io.flutter.embedding.engine.plugins.FlutterPlugin
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import java.io.BufferedOutputStream
import java.io.File
import java.io.FileOutputStream
import java.io.RandomAccessFile
import java.util.concurrent.Executors
import net.sf.sevenzipjbinding.ISequentialOutStream
import net.sf.sevenzipjbinding.PropID
import net.sf.sevenzipjbinding.SevenZip
import net.sf.sevenzipjbinding.impl.RandomAccessFileInStream

class RarPlugin : FlutterPlugin, MethodChannel.MethodCallHandler {
    private lateinit var channel: MethodChannel
    private var context: Context? = null
    
    /**
     * A single worker thread runs archive jobs one at a time in arrival order, so two requests
     * never touch archives concurrently.
     */
    private val executor = Executors.newSingleThreadExecutor()
    /**
     * Channel results are sent through this handler because Flutter expects MethodChannel replies
     * on the platform (main) thread.
     */
    private val mainHandler = Handler(Looper.getMainLooper())
    val TAG = "ExampleRar"

    override fun onAttachedToEngine(flutterPluginBinding: FlutterPlugin.FlutterPluginBinding) {
        channel = MethodChannel(flutterPluginBinding.binaryMessenger, "com.qncad.rar/plugin")
        channel.setMethodCallHandler(this)
        context = flutterPluginBinding.applicationContext
        
        try {
            // A failure here is only logged, and the channel stays registered regardless.
            SevenZip.initSevenZipFromPlatformJAR()
            Log.i(TAG, "7-Zip-JBinding initialized successfully")
        } catch (e: Exception) {
            Log.e(TAG, "Failed to initialize 7-Zip-JBinding", e)
        }
    }

    override fun onDetachedFromEngine(binding: FlutterPlugin.FlutterPluginBinding) {
        channel.setMethodCallHandler(null)
        // Calls already queued still finish; the worker thread then ends.
        executor.shutdown()
    }

    override fun onMethodCall(call: MethodCall, result: MethodChannel.Result) {
        // rarPath is read before dispatch because both supported methods need it; unknown methods
        // ignore it.
        val rarPath = call.argument<String>("rarPath")
        
        if (call.method == "extractRar") {
            val destPath = call.argument<String>("destPath")
            if (rarPath == null || destPath == null) {
                result.error("INVALID_ARGS", "Paths cannot be null", null)
                return
            }
            extractRar(rarPath, destPath, result)
        } else if (call.method == "listRar") {
            if (rarPath == null) {
                result.error("INVALID_ARGS", "Path cannot be null", null)
                return
            }
            listRar(rarPath, result)
        } else {
            result.notImplemented()
        }
    }

    fun extractRar(rarPath: String, destPath: String, result: MethodChannel.Result) {
        executor.execute {
            try {
                RandomAccessFile(rarPath, "r").use { randomAccessFile ->
                    val inStream = RandomAccessFileInStream(randomAccessFile)
                    val inArchive = SevenZip.openInArchive(null, inStream)

                    inArchive.use {
                        val numberOfItems = it.numberOfItems
                        val indices = IntArray(numberOfItems)
                        for (i in 0 until numberOfItems) {
                            indices[i] = i
                        }
                        
                        val callback = ExtractCallback(it, destPath, this@RarPlugin)
                        // Indices 0 to n-1 select every item, and false turns off test mode so
                        // data is written through the callback.
                        it.extract(indices, false, callback)
                    }
                }
                
                // Success is posted only after the archive and file are closed. True therefore
                // means extraction returned without throwing; items the callback skipped do not
                // make it fail.
                mainHandler.post {
                    result.success(true)
                }
            } catch (e: Exception) {
                Log.e(TAG, "Extract Failed", e)
                // Any exception, including a missing file or an unreadable archive, becomes
                // EXTRACT_FAILED with the exception's message.
                mainHandler.post {
                    result.error("EXTRACT_FAILED", e.message, null)
                }
            }
        }
    }

    fun listRar(rarPath: String, result: MethodChannel.Result) {
        executor.execute {
            try {
                RandomAccessFile(rarPath, "r").use { randomAccessFile ->
                    val inStream = RandomAccessFileInStream(randomAccessFile)
                    val inArchive = SevenZip.openInArchive(null, inStream)
                    
                    val listResult = ArrayList<Map<String, Any>>()
                    
                    inArchive.use {
                        val numberOfItems = it.numberOfItems
                        for (i in 0 until numberOfItems) {
                            val path = it.getStringProperty(i, PropID.PATH) ?: ""
                            val isFolder = it.getProperty(i, PropID.IS_FOLDER) as? Boolean ?: false
                            // Size is read as a string and parsed, so "1024" gives 1024L, while an
                            // absent or non-numeric value reports 0.
                            val size = it.getStringProperty(i, PropID.SIZE)?.toLongOrNull() ?: 0L
                            val isEncrypted = it.getProperty(i, PropID.ENCRYPTED) as? Boolean ?: false
                            
                            listResult.add(mapOf(
                                "path" to path,
                                "isDirectory" to isFolder,
                                "size" to size,
                                "isEncrypted" to isEncrypted
                            ))
                        }
                        
                        // The reply is posted while still inside use, but listResult is complete
                        // by then and is not changed afterwards.
                        mainHandler.post {
                            result.success(listResult)
                        }
                    }
                }
            } catch (e: Exception) {
                Log.e(TAG, "List Failed", e)
                mainHandler.post {
                    result.error("LIST_FAILED", "Error listing rar: " + e.message, null)
                }
            }
        }
    }

    fun ensureDirectory(dir: File?) {
        // A null dir is ignored, and existing directories are left alone.
        if (dir != null && !dir.exists()) {
            dir.mkdirs()
        }
    }

    class FileOutStream(private val file: File) : ISequentialOutStream, AutoCloseable {
        /**
         * The target file is opened at construction, which creates or truncates it before any data
         * arrives.
         */
        private val output = BufferedOutputStream(FileOutputStream(file))
        override fun write(data: ByteArray): Int {
            output.write(data)
            // Returning the full length tells 7-Zip that every byte was consumed.
            return data.size
        }
        override fun close() {
            // Flushing before close pushes the buffered tail to disk; ExtractCallback calls this
            // once per finished item.
            output.flush()
            output.close()
        }
    }
}
