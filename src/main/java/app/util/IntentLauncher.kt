/*
 * Opens URIs through view intents, tries an ordered list of app-store review links chosen by
 * device brand before a caller-given fallback, and starts activities by class name. openUri is the
 * one launch step the other code reuses: it builds an ACTION_VIEW intent, optionally pins it to
 * one package, and reports success as a Boolean rather than throwing. openMarketReview builds
 * (URI, store package) pairs from the build brand and manufacturer and stops at the first pair
 * that openUri launches. The companion holds one shared Launcher, which keeps no state.
 */
package app.util

import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build

class IntentLauncher {
    class Launcher {
        /**
         * Returns true once startActivity returns without throwing; any exception, such as no
         * installed app handling the URI or the pinned package, gives false.
         */
        fun openUri(
            context: Context, uri: String, pkg: String? = null
        ): Boolean = try {
            Intent(Intent.ACTION_VIEW, Uri.parse(uri)).apply {
                // A null pkg leaves the intent unpinned, so any app that handles the URI's scheme
                // can receive it.
                pkg?.let { setPackage(it) }
            }.also(context::startActivity).let { true }
        } catch (ex: Exception) {
            false
        }

        /**
         * The fallback call's result is ignored, so callers get no signal when nothing opened.
         */
        fun openMarketReview(context: Context, defaultTarget: String) {
            val pkg = context.packageName
            // Brand and manufacturer are joined and lowercased so each substring check matches
            // either field, whatever its case.
            val brandName = "${Build.BRAND} ${Build.MANUFACTURER}".lowercase()
            val marketDetails = "market://details?id=$pkg"
            val marketComments = "market://comments?id=$pkg"
            val candidates = buildList {
                // Only the first matching branch runs, so the order of checks decides the list; an
                // unmatched device gets an empty list and goes straight to the fallback.
                when {
                    brandName.contains("honor") -> {
                        add("honormarket://details?id=$pkg" to "com.hihonor.appmarket")
                        add(marketDetails to "com.hihonor.appmarket")
                    }

                    brandName.contains("huawei") -> {
                        add("store://appgallery.huawei.com/app/detail?id=$pkg&action=write-review" to "com.huawei.appmarket")
                        add("appmarket://details?id=$pkg" to "com.huawei.appmarket")
                        add(marketDetails to "com.huawei.appmarket")
                    }

                    brandName.contains("xiaomi") || brandName.contains("redmi") -> {
                        add("mimarket://details?id=$pkg&action=reviews" to "com.xiaomi.market")
                        add(marketComments to "com.xiaomi.market")
                        add("mimarket://details?id=$pkg" to "com.xiaomi.market")
                        add(marketDetails to "com.xiaomi.market")
                    }

                    brandName.contains("vivo") -> {
                        add("vivomarket://details?id=$pkg&th_name=need_comment" to "com.bbk.appstore")
                        // The same URI is tried against two store packages because pinning fails
                        // when that package is absent.
                        add("vivomarket://details?id=$pkg&th_name=need_comment" to "com.vivo.appstore")
                        add("$marketDetails&th_name=need_comment" to "com.bbk.appstore")
                        add("$marketDetails&th_name=need_comment" to "com.vivo.appstore")
                    }

                    brandName.contains("oppo") ||
                            brandName.contains("realme") ||
                            brandName.contains("oneplus") -> {
                        add("oaps://mk/developer/comment?pkg=$pkg" to "com.heytap.market")
                        add("oaps://mk/developer/comment?pkg=$pkg" to "com.oppo.market")
                        add("oppomarket://details?packagename=$pkg" to "com.heytap.market")
                        add("oppomarket://details?packagename=$pkg" to "com.oppo.market")
                        add(marketDetails to "com.heytap.market")
                        add(marketDetails to "com.oppo.market")
                    }

                    brandName.contains("samsung") -> {
                        // This entry is unpinned, so any app claiming the scheme may take it.
                        add("samsungapps://ProductDetail/$pkg" to null)
                        add(marketDetails to "com.sec.android.app.samsungapps")
                    }
                }
            }
            // any stops at the first true, so no later candidate is launched once one opens.
            if (candidates.any { (target, storePackage) -> openUri(context, target, storePackage) }) return

            openUri(
                context,
                defaultTarget,
            )
        }

        /**
         * Class.forName throws for an unknown name, and the query checks the component resolves
         * before starting; any exception leaves the result false.
         */
        fun startActivityByName(context: Context, target: String): Boolean {
            var started = false
            try {
                val intent = Intent(context, Class.forName(target))
                val activities = context.packageManager.queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY)
                if (!activities.isNullOrEmpty()) {
                    context.startActivity(intent)
                    started = true
                }
            } catch (ex: Exception) {
            }
            return started
        }
    }

    companion object {
        val instance = Launcher()
    }
}
