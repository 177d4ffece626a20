/*
 * Checks how MainActivity answers its home WebView. The cases are URL loading decisions, Google
 * sign-in through the credential manager, file chooser results, downloads and permission results.
 * start() gives each test a fresh activity. Tests call the WebViewClient, WebChromeClient and
 * DownloadListener directly, with ShadowCredentialManager and ShadowFileChooserParams installed.
 * They then read the started intents, toasts and evaluated scripts.
 */
package com.prilario.market

import android.Manifest
import android.app.Activity
import android.app.DownloadManager
import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.pm.PackageManager
import android.content.pm.ResolveInfo
import android.net.Uri
import android.os.Environment
import android.webkit.ValueCallback
import android.webkit.WebView
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowToast

/** Jobs 15 to 19: what the pages ask of the app (sign-in, links, files) and the permissions. */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [ShadowCredentialManager::class, ShadowFileChooserParams::class])
class WebPageTest {

    private lateinit var activity: MainActivity
    private lateinit var home: WebView

    @Before
    fun start() {
        activity = startMainActivity()
        home = activity.findViewById(R.id.webview_home)
    }

    /**
     * Returns shouldOverrideUrlLoading's answer: false keeps the URL in the WebView, and true
     * means the activity dealt with it itself.
     */
    private fun open(url: String) = shadowOf(home).webViewClient.shouldOverrideUrlLoading(home, request(url))

    /**
     * Takes the next started activity off the queue, so each call sees a newer one or null.
     */
    private fun nextOpened() = shadowOf(activity).nextStartedActivity?.dataString

    @Test
    fun googleLinksSignInThroughCredentialManager() {
        // No token has been given to ShadowCredentialManager, so sign-in ends as cancelled.
        assertTrue(open("https://accounts.google.com/o/oauth2/auth"))
        idleUntil { toastShown("Sign-in cancelled.") }

        ShadowCredentialManager.giveGoogleIdToken("id-token-1")
        // With a token available, the activity passes it to the page by calling
        // handleNativeGoogleToken.
        assertTrue(open("https://prilario.firebaseapp.com/__/auth/handler"))
        idleUntil { shadowOf(home).lastEvaluatedJavascript.contains("handleNativeGoogleToken(\"id-token-1\")") }
    }

    @Test
    fun linksStayInTheAppOrOpenOutsideOrInTheirApp() {
        // Pages on HOME_URL's host and on blogspot stay in the WebView, while other hosts open
        // outside the app.
        assertFalse(open("https://www.storefront.example/p/item.html"))
        assertFalse(open("https://shop.blogspot.com/post"))
        assertTrue(open("https://example.org/page"))
        assertEquals("https://example.org/page", nextOpened())

        // No app handles this link, so a toast says so and the link still opens as a view intent.
        open("https://wa.me/15550100")
        assertTrue(toastShown("You don't have WhatsApp installed"))
        assertEquals("https://wa.me/15550100", nextOpened())

        val facebook = "https://facebook.com/prilario"
        // Registering an app that resolves this view intent makes the link count as installed, so
        // no toast is shown.
        shadowOf(activity.packageManager).addResolveInfoForIntent(
            Intent(Intent.ACTION_VIEW, Uri.parse(facebook)),
            ResolveInfo().apply { activityInfo = ActivityInfo().apply { packageName = "com.facebook.katana" } }
        )
        val toasts = ShadowToast.shownToastCount()
        open(facebook)
        assertEquals(toasts, ShadowToast.shownToastCount())
        assertEquals(facebook, nextOpened())
    }

    @Test
    fun fileInputGetsThePickedFileOrNothing() {
        val chrome = shadowOf(home).webChromeClient
        // Starts non-null so the cancel case below can prove that the callback received null.
        var picked: Array<Uri>? = emptyArray()
        val callback = ValueCallback<Array<Uri>> { picked = it }
        val file = Uri.parse("content://media/external/file/1")

        chrome.onShowFileChooser(home, callback, null)
        val chooser = shadowOf(activity).nextStartedActivityForResult.intent
        assertEquals(Intent.ACTION_GET_CONTENT, chooser.action)
        // RESULT_OK with data hands the picked file's Uri to the page as a one-element array.
        shadowOf(activity).receiveResult(chooser, Activity.RESULT_OK, Intent().setData(file))
        assertArrayEquals(arrayOf(file), picked)

        chrome.onShowFileChooser(home, callback, null)
        // On cancel the callback gets null, which also frees the WebView to open a later chooser.
        shadowOf(activity).receiveResult(chooser, Activity.RESULT_CANCELED, null)
        assertNull(picked)

        // checkActivities(true) makes starting an unresolvable intent throw, so launching the
        // chooser fails and a toast reports it.
        shadowOf(activity.application).checkActivities(true)
        chrome.onShowFileChooser(home, callback, null)
        assertTrue(toastShown("Unable to open file picker"))
    }

    @Test
    fun pageDownloadsGoToDownloadsOrSayWhyNot() {
        val downloads = shadowOf(activity.getSystemService(DownloadManager::class.java))
        val listener = shadowOf(home).downloadListener

        // The file lands in the public Downloads folder as "prilario_", a number, then the
        // original file name.
        listener.onDownloadStart("https://www.storefront.example/files/invoice.pdf", "", "", "application/pdf", 10)
        assertTrue(toastShown("Download started"))
        assertEquals(1, downloads.requestCount)
        val destination = shadowOf(downloads.getRequest(0)).destination.path!!
        assertTrue(destination.startsWith(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS).path))
        assertTrue(Regex("prilario_\\d+_invoice\\.pdf").matches(destination.substringAfterLast('/')))

        // An ftp URL gets a failure toast and adds no download request.
        listener.onDownloadStart("ftp://files.example/invoice.pdf", "", "", "application/pdf", 10)
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Download failed: "))
        assertEquals(1, downloads.requestCount)
    }

    @Test
    fun notificationPermissionIsAskedAndStorageAnswersAreToasted() {
        val asked = shadowOf(activity).lastRequestedPermission
        // At startup the activity asks for the notification permission with request code 1001,
        // while storage answers come back under 1002.
        assertEquals(1001, asked.requestCode)
        assertArrayEquals(arrayOf(Manifest.permission.POST_NOTIFICATIONS), asked.requestedPermissions)

        val storage = arrayOf(Manifest.permission.WRITE_EXTERNAL_STORAGE)
        activity.onRequestPermissionsResult(1002, storage, intArrayOf(PackageManager.PERMISSION_GRANTED))
        assertTrue(toastShown("Storage permission granted"))
        activity.onRequestPermissionsResult(1002, storage, intArrayOf(PackageManager.PERMISSION_DENIED))
        assertTrue(toastShown("Storage permission denied. Uploads may fail."))
    }
}
