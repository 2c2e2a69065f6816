/*
 * Sets an activity's requested orientation, each call replacing the previous request.
 */
package app.util

import android.app.Activity
import android.content.pm.ActivityInfo

object ScreenOrientation {
    /**
     * Unspecified hands the choice back to the system.
     */
    fun setUnspecified(activity: Activity) {
        activity.requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED
    }

    fun setLandscape(activity: Activity) {
        activity.requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE
    }

    fun setPortrait(activity: Activity) {
        activity.requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
    }
}
