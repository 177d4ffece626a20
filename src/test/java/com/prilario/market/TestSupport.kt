package com.prilario.market

import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.net.Uri
import android.os.Looper
import android.view.View
import android.webkit.WebResourceRequest
import android.webkit.WebView
import com.google.android.material.bottomnavigation.BottomNavigationView
import com.google.firebase.FirebaseApp
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowChoreographer
import org.robolectric.shadows.ShadowNetworkCapabilities
import org.robolectric.shadows.ShadowToast
import org.robolectric.shadows.ShadowWebView
import java.time.Duration

/**
 * Every URL assertion compares against this, so it must equal the home URL MainActivity loads.
 */
internal const val HOME_URL = "https://www.storefront.example"

/** Gives the device a validated network, or takes it away, as MainActivity.isOnline() reads it. */
internal fun setOnline(online: Boolean) {
    val cm = RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager::class.java)
    // With no capabilities added the network counts as offline; online needs both INTERNET and
    // VALIDATED.
    val capabilities = ShadowNetworkCapabilities.newInstance()
    if (online) {
        shadowOf(capabilities).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
        shadowOf(capabilities).addCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED)
    }
    // Replaces the capabilities of the current active network rather than removing it.
    shadowOf(cm).setNetworkCapabilities(cm.activeNetwork, capabilities)
}

/**
 * Starts MainActivity as Android does: Firebase's init provider first, then the launcher activity.
 * Frames follow the test's clock, so that the skeleton's endless pulse runs only as time is advanced.
 */
internal fun launchMainActivity(online: Boolean = true): ActivityController<MainActivity> {
    ShadowChoreographer.setPaused(true)
    FirebaseApp.initializeApp(RuntimeEnvironment.getApplication())
    setOnline(online)
    return Robolectric.buildActivity(MainActivity::class.java).setup()
}

internal fun startMainActivity(online: Boolean = true): MainActivity = launchMainActivity(online).get()

internal fun MainActivity.web(id: Int): ShadowWebView = shadowOf(findViewById<WebView>(id))

internal fun MainActivity.shown(id: Int) = findViewById<View>(id).visibility == View.VISIBLE

/** Runs what the main thread has due, and the next frame, which lifts a pending layout's barrier. */
internal fun idleMain() = idleFor(FRAME_MILLIS)

/**
 * One frame at 60 Hz is about 16 ms.
 */
private const val FRAME_MILLIS = 16L

/** Idles the main looper until [done], while the stand-ins' background threads finish their work. */
internal fun idleUntil(done: () -> Boolean) {
    // A cap in real time, since the awaited work runs on real threads.
    val deadline = System.currentTimeMillis() + 10_000
    while (!done()) {
        check(System.currentTimeMillis() < deadline) { "timed out" }
        // Gives background threads real time; advancing the looper's clock does not move them.
        Thread.sleep(10)
        idleMain()
    }
}

/**
 * Moves the looper's clock as well as running its tasks, so posted delays elapse at once.
 */
internal fun idleFor(millis: Long) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis))

/**
 * Only the latest toast counts, so an earlier toast with the same text no longer matches once
 * another shows.
 */
internal fun toastShown(text: String) = ShadowToast.getTextOfLatestToast() == text

/** A request as WebView hands it to shouldOverrideUrlLoading and onReceivedError. */
internal fun request(url: String) = object : WebResourceRequest {
    override fun getUrl(): Uri = Uri.parse(url)
    // Main frame, no redirect and with a gesture, as a tapped link arrives.
    override fun isForMainFrame() = true
    override fun isRedirect() = false
    override fun hasGesture() = true
    override fun getMethod() = "GET"
    override fun getRequestHeaders() = emptyMap<String, String>()
}

internal fun MainActivity.pick(navId: Int) {
    // Setting selectedItemId calls the selection listener as a tap does, or the reselect listener
    // when the item is already selected.
    findViewById<BottomNavigationView>(R.id.bottomNav).selectedItemId = navId
}
