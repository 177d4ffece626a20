/*
 * Starts MainActivity online and checks its first screen. Only the home container is visible, and
 * only the home WebView has loaded a URL, HOME_URL. The footer reads "Version " followed by the
 * installed package's versionName. The splash keeps holding frames until the home page reports
 * that it has finished loading.
 */
package com.prilario.market

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import android.widget.TextView
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class MainActivityStartTest {

    @Test
    fun startShowsHomeLoadingHomeUrlAndTheVersionFooter() {
        val activity = startMainActivity()

        assertTrue(activity.shown(R.id.container_home))
        assertFalse(activity.shown(R.id.container_categories))
        assertEquals(HOME_URL, activity.web(R.id.webview_home).lastLoadedUrl)
        assertNull(activity.web(R.id.webview_categories).lastLoadedUrl)
        assertNull(activity.web(R.id.webview_cart).lastLoadedUrl)
        assertNull(activity.web(R.id.webview_account).lastLoadedUrl)

        val versionName = activity.packageManager.getPackageInfo(activity.packageName, 0).versionName
        assertEquals("Version $versionName", activity.findViewById<TextView>(R.id.tv_app_version).text.toString())

        idleMain()
        // dispatchOnPreDraw returns true when a pre-draw listener cancels the draw, so a true
        // result means the splash is still holding the frame.
        val splashKept = { activity.window.decorView.viewTreeObserver.dispatchOnPreDraw() }
        assertTrue(splashKept())
        // The home page's onPageFinished is what releases the splash, so the next pre-draw no
        // longer cancels.
        activity.web(R.id.webview_home).webViewClient.onPageFinished(activity.findViewById(R.id.webview_home), HOME_URL)
        assertFalse(splashKept())
    }
}
