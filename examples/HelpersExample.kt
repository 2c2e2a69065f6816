/*
 * Runs each app.util helper and the random source once on a Robolectric activity and prints what
 * happened, checking nothing. External storage points at a folder under target, so the files and
 * folders StorageHelper creates stay on disk. The screenshot function turns ScreenshotHelper's
 * callback into a blocking call: the callback stores a Result, and idleUntil (in RarExample.kt)
 * runs the main looper until it has. Started activities are read from the shadow activity's queue,
 * and each read of nextStartedActivity removes the intent it returns.
 */
package example

import android.app.Activity
import android.os.Build
import android.view.WindowManager
import app.random.AbstractRandom
import app.util.IntentLauncher
import app.util.ScreenOrientation
import app.util.ScreenshotHelper
import app.util.StorageHelper
import java.nio.file.Paths
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowEnvironment

/** Takes a screenshot of [activity] and waits on the main looper for the path that the callback gets. */
fun screenshot(activity: Activity): String? {
    // Stays null until the callback runs. A Result that holds a null path still ends the wait,
    // because the Result itself is not null.
    var shot: Result<String?>? = null
    ScreenshotHelper.instance.takeScreenshot(activity) { shot = it }
    idleUntil { shot != null }
    // getOrThrow rethrows a failure the callback reported. If the minute in idleUntil runs out
    // with no callback, shot is still null and !! throws NullPointerException.
    return shot!!.getOrThrow()
}

/** Calls each helper of app.util and the random source on a real activity, printing what each did. */
@RunWith(RobolectricTestRunner::class)
class HelpersExample {
    @Test
    fun run() {
        // External storage lies under target/, so the files written stay after the run.
        val storage = Paths.get("target", "example-storage").toAbsolutePath()
        ShadowEnvironment.addExternalDir(storage.toString())
        // getExternalStoragePublicDirectory then resolves folders such as DCIM and Downloads under
        // the same target folder.
        ShadowEnvironment.setExternalStoragePublicDirectory(storage)
        // setup() takes the activity through create, start, resume and visible, so the window is
        // laid out before the screenshot is taken.
        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        val started = shadowOf(activity)

        ScreenOrientation.setLandscape(activity)
        println("setLandscape: requestedOrientation ${activity.requestedOrientation}")
        ScreenOrientation.setPortrait(activity)
        println("setPortrait: requestedOrientation ${activity.requestedOrientation}")
        ScreenOrientation.setUnspecified(activity)
        println("setUnspecified: requestedOrientation ${activity.requestedOrientation}")

        val screenshots = ScreenshotHelper.instance
        screenshots.enableSecureFlag(activity)
        println("enableSecureFlag: FLAG_SECURE ${activity.window.attributes.flags and WindowManager.LayoutParams.FLAG_SECURE != 0}")
        screenshots.disableSecureFlag(activity)
        println("disableSecureFlag: FLAG_SECURE ${activity.window.attributes.flags and WindowManager.LayoutParams.FLAG_SECURE != 0}")
        println("takeScreenshot: ${screenshot(activity)}")

        val launcher = IntentLauncher.instance
        // Reading nextStartedActivity consumes the intent, so each line shows only what the call
        // just before it started, or null.
        println("openUri: ${launcher.openUri(activity, "https://example.org/")}, started ${started.nextStartedActivity}")
        launcher.openMarketReview(activity, "https://example.org/review")
        // The brand is printed because HelpersTest shows that the store a review opens depends on
        // it.
        println("openMarketReview (brand ${Build.BRAND}): started ${started.nextStartedActivity}")
        println("startActivityByName(Activity): ${launcher.startActivityByName(activity, Activity::class.java.name)}, started ${started.nextStartedActivity}")
        println("startActivityByName(no.such.Activity): ${launcher.startActivityByName(activity, "no.such.Activity")}")

        println("ensureAlbumDir(Example): ${StorageHelper.ensureAlbumDir("Example")}")
        println("getDownloadsPath: ${StorageHelper.getDownloadsPath()}")

        println("AbstractRandom.nextInt: ${AbstractRandom.nextInt()}")
        println("AbstractRandom.nextIntBounded(10): ${AbstractRandom.nextIntBounded(10)}")
    }
}
