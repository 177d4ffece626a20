/*
 * Exercises MainActivity's four tabs through the bottom navigation bar. On the first pick, each
 * tab's WebView loads its root page and only that tab's container is visible. Picking the tab that
 * is already shown reloads its root. Other tests cover the offline error screen with retry,
 * pull-to-refresh, back handling, the account footer on an upward drag, and the loading skeleton.
 * They fire WebViewClient callbacks by hand and read ShadowWebView records, because Robolectric's
 * WebView reports no page events of its own.
 */
package com.prilario.market

import android.view.MotionEvent
import android.view.View
import android.webkit.WebView
import android.widget.Button
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Jobs 2, 5, 6, 7, 8 and 20: the tabs, their offline screen, refresh, back, footer and skeleton. */
@RunWith(RobolectricTestRunner::class)
class TabsTest {

    /**
     * Ordered home, categories, cart, account, so containers[index + 1] lines up with the tabs
     * picked after home.
     */
    private val containers = listOf(R.id.container_home, R.id.container_categories, R.id.container_cart, R.id.container_account)
    private val categoriesUrl = "$HOME_URL/p/categories.html"
    private val cartUrl = "$HOME_URL/p/mycart.html"
    private val accountUrl = "$HOME_URL/p/accountapp.html"

    /**
     * The WebViewClient the activity installed on a tab's WebView, used to fire page callbacks
     * directly.
     */
    private fun MainActivity.client(id: Int) = web(id).webViewClient

    @Test
    fun eachTabLoadsOnceShowsAloneAndReloadsItsRootWhenPickedAgain() {
        val activity = startMainActivity()
        listOf(
            Triple(R.id.nav_categories, R.id.webview_categories, categoriesUrl),
            Triple(R.id.nav_cart, R.id.webview_cart, cartUrl),
            Triple(R.id.nav_account, R.id.webview_account, accountUrl)
        ).forEachIndexed { index, (navId, webViewId, url) ->
            activity.pick(navId)
            // Exactly one container is visible, the one for the tab just picked.
            assertEquals(listOf(containers[index + 1]), containers.filter { activity.shown(it) })
            assertEquals(url, activity.web(webViewId).lastLoadedUrl)
        }

        // Moves categories to another page while the account tab is in front.
        activity.findViewById<WebView>(R.id.webview_categories).loadUrl("$HOME_URL/p/item.html")
        // Switching back to categories keeps the page it had reached.
        activity.pick(R.id.nav_categories)
        assertEquals("$HOME_URL/p/item.html", activity.web(R.id.webview_categories).lastLoadedUrl)
        // Picking the tab that is already shown resets it to its root URL.
        activity.pick(R.id.nav_categories)
        assertEquals(categoriesUrl, activity.web(R.id.webview_categories).lastLoadedUrl)
    }

    @Test
    fun offlineTabShowsTheErrorScreenAndRetryLoadsTheCurrentTabsRoot() {
        val activity = startMainActivity()
        // The network drops before cart is first picked, so cart never loads and the error screen
        // takes its place.
        setOnline(false)
        activity.pick(R.id.nav_cart)
        assertTrue(activity.shown(R.id.error_screen))
        assertFalse(activity.shown(R.id.container_cart))
        assertNull(activity.web(R.id.webview_cart).lastLoadedUrl)

        setOnline(true)
        // Once back online, retry loads the root of the current tab, which is cart.
        activity.findViewById<Button>(R.id.btn_retry).performClick()
        assertFalse(activity.shown(R.id.error_screen))
        assertTrue(activity.shown(R.id.container_cart))
        assertEquals(cartUrl, activity.web(R.id.webview_cart).lastLoadedUrl)

        val cart = activity.findViewById<WebView>(R.id.webview_cart)
        // A main-frame load error brings back the error screen, and about:blank is loaded over the
        // failed page.
        activity.client(R.id.webview_cart).onReceivedError(cart, request(cartUrl), null)
        assertTrue(activity.shown(R.id.error_screen))
        assertEquals("about:blank", activity.web(R.id.webview_cart).lastLoadedUrl)

        // Reporting about:blank as started, then leaving cart and returning, must reload the cart
        // root rather than keep the blank page.
        activity.client(R.id.webview_cart).onPageStarted(cart, "about:blank", null)
        activity.pick(R.id.nav_home)
        activity.pick(R.id.nav_cart)
        assertEquals(cartUrl, activity.web(R.id.webview_cart).lastLoadedUrl)
    }

    @Test
    fun pullToRefreshReloadsOnlyTheShownTabAndOnlyOnline() {
        val activity = startMainActivity()
        // SwipeRefreshLayout has no public way to fire its listener, so the private mListener
        // field is read by reflection and onRefresh is called on it.
        fun pull(id: Int) {
            val listener = SwipeRefreshLayout::class.java.getDeclaredField("mListener").apply { isAccessible = true }
            (listener.get(activity.findViewById(id)) as SwipeRefreshLayout.OnRefreshListener).onRefresh()
        }

        pull(R.id.refresh_home)
        assertEquals(1, activity.web(R.id.webview_home).reloadInvocations)
        pull(R.id.refresh_cart)
        // Cart is not the shown tab, so pulling it does not reload it.
        assertEquals(0, activity.web(R.id.webview_cart).reloadInvocations)
        setOnline(false)
        pull(R.id.refresh_home)
        // Offline, the pull is ignored and home's reload count stays at one.
        assertEquals(1, activity.web(R.id.webview_home).reloadInvocations)
    }

    @Test
    fun backGoesBackInTheShownTabThenLeaves() {
        val activity = startMainActivity()
        activity.web(R.id.webview_home).setCanGoBack(true)
        // Home has history, so back goes back inside home and the activity stays open.
        activity.onBackPressedDispatcher.onBackPressed()
        assertEquals(1, activity.web(R.id.webview_home).goBackInvocations)
        assertFalse(activity.isFinishing)

        activity.web(R.id.webview_home).setCanGoBack(false)
        activity.onBackPressedDispatcher.onBackPressed()
        // Home has no history left, so back finishes the activity.
        assertTrue(activity.isFinishing)

        activity.web(R.id.webview_home).setCanGoBack(true)
        activity.onBackPressedDispatcher.onBackPressed()
        // Back still goes back when history exists, even after finishing has begun, which raises
        // the count to two.
        assertEquals(2, activity.web(R.id.webview_home).goBackInvocations)
    }

    @Test
    fun accountFooterShowsOnAnUpwardDragAtTheAccountRootOnly() {
        val activity = startMainActivity()
        activity.pick(R.id.nav_account)
        val account = activity.findViewById<WebView>(R.id.webview_account)
        fun dragUp() {
            // A DOWN at y 500 followed by a MOVE to y 300 is a 200-pixel drag upward.
            account.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10f, 500f, 0))
            account.dispatchTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_MOVE, 10f, 300f, 0))
        }

        // The root URL with a trailing slash still counts as the account root.
        activity.client(R.id.webview_account).onPageStarted(account, "$accountUrl/", null)
        dragUp()
        assertTrue(activity.shown(R.id.app_info_footer))

        // Leaving the root hides the footer, and a drag on that page must not bring it back.
        activity.client(R.id.webview_account).onPageStarted(account, "$HOME_URL/p/myorders.html", null)
        assertFalse(activity.shown(R.id.app_info_footer))
        dragUp()
        assertFalse(activity.shown(R.id.app_info_footer))
    }

    @Test
    fun skeletonShowsWhileATabFirstLoadsUntilItFinishesOrTimesOut() {
        val activity = startMainActivity()
        val home = activity.findViewById<WebView>(R.id.webview_home)
        assertTrue(activity.shown(R.id.skeleton_home))
        // Finishing the load hides the skeleton and runs the script that turns off the tap
        // highlight.
        activity.client(R.id.webview_home).onPageFinished(home, HOME_URL)
        assertFalse(activity.shown(R.id.skeleton_home))
        assertTrue(activity.web(R.id.webview_home).lastEvaluatedJavascript.contains("-webkit-tap-highlight-color"))

        activity.pick(R.id.nav_cart)
        val cart = activity.findViewById<WebView>(R.id.webview_cart)
        activity.client(R.id.webview_cart).onPageStarted(cart, cartUrl, null)
        assertTrue(activity.shown(R.id.skeleton_cart))
        // Cart never reports a finished load, so only the timeout can hide its skeleton, and 20
        // seconds of looper time is past it.
        idleFor(20_000)
        assertEquals(View.GONE, activity.findViewById<View>(R.id.skeleton_cart).visibility)
    }
}
