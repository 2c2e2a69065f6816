/*
 * Tests the app.util helpers on a Robolectric activity: requested orientation, screenshots and the
 * thread that draws them, the secure flag, starting intents, and the DCIM and Downloads folders.
 * The activity is built lazily from a shared controller, so one test can take the controller only
 * through create instead. resolves switches on activity checking and registers the single intent
 * allowed to open. opened consumes the next started intent and renders it as "data package".
 */
package app.util

import android.app.Activity
import android.app.ListActivity
import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.pm.ResolveInfo
import android.graphics.Canvas
import android.net.Uri
import android.os.Environment
import android.os.Looper
import android.view.View
import android.view.WindowManager.LayoutParams.FLAG_SECURE
import example.screenshot
import java.io.File
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowBuild

@RunWith(RobolectricTestRunner::class)
class HelpersTest {
    private val controller = Robolectric.buildActivity(Activity::class.java)
    /**
     * Lazy, so the test of a window that is not laid out can call controller.create() without
     * setup ever running. Every other test runs setup on its first use.
     */
    private val activity: Activity by lazy { controller.setup().get() }
    private val launcher = IntentLauncher.instance

    /** Lets [uri] open, in [pkg] where given; nothing else opens. */
    private fun resolves(uri: String, pkg: String? = null) {
        // With activity checking on, starting an intent that nothing resolves throws
        // ActivityNotFoundException instead of recording it.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true)
        val intent = Intent(Intent.ACTION_VIEW, Uri.parse(uri)).setPackage(pkg)
        // Without a package, the resolving entry uses the placeholder package "any".
        val info = ResolveInfo().apply { activityInfo = ActivityInfo().apply { packageName = pkg ?: "any"; name = "Viewer" } }
        shadowOf(activity.packageManager).addResolveInfoForIntent(intent, info)
    }

    private fun opened(): String? = shadowOf(activity).nextStartedActivity?.let { "${it.data} ${it.`package`}" }

    @Test
    fun setsTheRequestedOrientation() {
        ScreenOrientation.setLandscape(activity)
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, activity.requestedOrientation)
        ScreenOrientation.setPortrait(activity)
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, activity.requestedOrientation)
        ScreenOrientation.setUnspecified(activity)
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED, activity.requestedOrientation)
    }

    @Test
    fun screenshotIsAPngUnderScreenshots() {
        val file = File(screenshot(activity)!!)
        assertEquals(File(activity.getExternalFilesDir(null), "Screenshots"), file.parentFile)
        // The first four bytes must equal the start of the PNG signature.
        assertArrayEquals(byteArrayOf(0x89.toByte(), 'P'.code.toByte(), 'N'.code.toByte(), 'G'.code.toByte()), file.readBytes().copyOf(4))
    }

    @Test
    fun screenshotDrawsTheViewsOnTheMainThread() {
        val drawnOn = mutableSetOf<Thread>()
        activity.setContentView(object : View(activity) { override fun onDraw(canvas: Canvas) { drawnOn += Thread.currentThread() } })
        screenshot(activity)
        // The set must be exactly the main thread, so there must be at least one draw and no draw
        // on any other thread.
        assertEquals(setOf(Looper.getMainLooper().thread), drawnOn)
    }

    @Test
    fun screenshotOfAWindowNotLaidOutIsNull() {
        // create() alone never makes the activity visible, so the window is not laid out and the
        // screenshot path is expected to be null.
        assertNull(screenshot(controller.create().get()))
    }

    @Test
    fun secureFlagGoesOnAndOff() {
        ScreenshotHelper.instance.enableSecureFlag(activity)
        assertTrue(activity.window.attributes.flags and FLAG_SECURE != 0)
        ScreenshotHelper.instance.disableSecureFlag(activity)
        assertFalse(activity.window.attributes.flags and FLAG_SECURE != 0)
    }

    @Test
    fun openUriIsFalseWhereNothingTakesIt() {
        resolves("https://example.org/", "org.browser")
        assertTrue(launcher.openUri(activity, "https://example.org/", "org.browser"))
        assertEquals("https://example.org/ org.browser", opened())
        // Only the intent carrying the browser package was registered, so the same URI with no
        // package resolves nowhere. The call gives false and starts nothing.
        assertFalse(launcher.openUri(activity, "https://example.org/"))
        assertNull(opened())
    }

    @Test
    fun marketReviewTriesTheBrandsStoresInOrder() {
        ShadowBuild.setBrand("Redmi")
        resolves("mimarket://details?id=${activity.packageName}", "com.xiaomi.market")
        resolves("market://details?id=${activity.packageName}", "com.xiaomi.market")
        launcher.openMarketReview(activity, "https://example.org/app")
        assertEquals("mimarket://details?id=${activity.packageName} com.xiaomi.market", opened())
        // Both store URIs resolve, but only the first is expected to open. This null shows the
        // second was not started as well.
        assertNull(opened())
    }

    @Test
    fun marketReviewFallsBackToTheDefaultTarget() {
        ShadowBuild.setBrand("samsung")
        // Only the plain web URI with no package resolves, so the review must fall back to it.
        resolves("https://example.org/app")
        launcher.openMarketReview(activity, "https://example.org/app")
        assertEquals("https://example.org/app null", opened())
    }

    @Test
    fun startsOnlyActivitiesThatResolve() {
        assertTrue(launcher.startActivityByName(activity, Activity::class.java.name))
        assertEquals(Activity::class.java.name, shadowOf(activity).nextStartedActivity.component?.className)
        assertFalse(launcher.startActivityByName(activity, "no.such.Activity"))
        // ListActivity is a real class but does not resolve, so a loadable class name alone is not
        // enough.
        assertFalse(launcher.startActivityByName(activity, ListActivity::class.java.name))
        // The intent from the first call was already consumed above, so this null shows the two
        // failing calls started nothing.
        assertNull(opened())
    }

    @Test
    fun albumDirUnderDcimAndDownloadsPath() {
        assertTrue(StorageHelper.ensureAlbumDir("Holiday"))
        assertTrue(File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM), "Holiday").isDirectory)
        assertFalse(StorageHelper.ensureAlbumDir(""))
        val downloads = File(StorageHelper.getDownloadsPath())
        assertTrue(downloads.isDirectory)
        // The returned path must be the public Downloads folder, and that folder must exist.
        assertEquals(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), downloads)
    }
}
