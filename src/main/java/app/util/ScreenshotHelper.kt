/*
 * Turns a window's FLAG_SECURE on or off and captures the activity's root view into a PNG in the
 * app's external files directory. takeScreenshot draws the view on the main thread, switches to
 * the IO dispatcher to call saveBitmap and recycle the bitmap, then passes the path to the
 * callback. Any failure along the way ends as a null path.
 */
package app.util

import android.app.Activity
import android.graphics.Bitmap
import android.graphics.Canvas
import android.view.WindowManager
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class ScreenshotHelper {
    class Capturer {
        /**
         * Passing the flag as its own mask changes only that bit and leaves other window flags
         * intact.
         */
        fun enableSecureFlag(activity: Activity) {
            activity.window.setFlags(
                WindowManager.LayoutParams.FLAG_SECURE,
                WindowManager.LayoutParams.FLAG_SECURE,
            )
        }

        fun disableSecureFlag(activity: Activity) {
            activity.window.clearFlags(WindowManager.LayoutParams.FLAG_SECURE)
        }

        /**
         * Does blocking file I/O, so takeScreenshot calls it on the IO dispatcher; returns the
         * absolute path, or null.
         */
        fun saveBitmap(activity: Activity, bitmap: Bitmap): String? {
            var ostream: FileOutputStream? = null
            try {
                // Using app-specific directory to avoid requiring storage permissions
                val folder = File(activity.getExternalFilesDir(null), "Screenshots").apply {
                    // If the folder cannot be made, opening the stream throws an IOException,
                    // which the catch turns into null.
                    if (!exists()) mkdirs()
                }

                val timefmt = SimpleDateFormat("yyyyMMdd_HHmmss", Locale.getDefault())
                val timestamp = timefmt.format(Date())
                // Names differ only per second, so a second capture within the same second
                // overwrites the first file.
                val fileName = "screenshot_$timestamp.png"

                val file = File(folder, fileName)
                ostream = FileOutputStream(file)

                // A failed compression leaves an empty or partial file, so no path is returned.
                if (!bitmap.compress(Bitmap.CompressFormat.PNG, 100, ostream)) return null

                ostream.flush()
                return file.absolutePath // Return the file path on success

            } catch (ex: IOException) {
                ex.printStackTrace()
                return null // Return null on failure
            } finally {
                // Runs on every exit, including the early null return after a failed compress.
                try {
                    ostream?.close()
                } catch (ex: IOException) {
                    ex.printStackTrace()
                }
            }
        }

        fun takeScreenshot(activity: Activity, callback: (Result<String?>) -> Unit) {
            // Each call starts a fresh main-dispatcher scope, so the callback always runs on the
            // main thread after the IO work returns.
            CoroutineScope(Dispatchers.Main).launch {
                val result = try {
                    // The views are read and drawn here on the main thread; only the file is
                    // written on the IO dispatcher.
                    val view = activity.window.decorView.rootView

                    // A view not yet laid out has zero width or height, which makes createBitmap
                    // throw; the catch below turns that into null.
                    val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
                    view.draw(Canvas(bitmap))

                    withContext(Dispatchers.IO) {
                        val path = saveBitmap(activity, bitmap)
                        // Recycled right after saving, as the bitmap is not used again.
                        bitmap.recycle()
                        path
                    }
                } catch (ex: Exception) {
                    ex.printStackTrace()
                    null
                }
                // Always reported as success; a failed capture shows up only as a null path.
                callback(Result.success(result))
            }
        }
    }

    companion object {
        val instance = Capturer()
    }
}
