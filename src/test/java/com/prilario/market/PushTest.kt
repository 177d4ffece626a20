/*
 * Drives MyFirebaseMessagingService with raw intents and checks three things: the notifications it
 * posts, the URL that tapping one loads in the home WebView, and where a new push token gets
 * written. Firestore documents are JSON files under a temporary folder whose path goes into a
 * system property before each test. After each test the property is cleared and the signed-in user
 * is reset. Work that ends on background threads is awaited with idleUntil.
 */
package com.prilario.market

import android.app.Notification
import android.app.NotificationManager
import android.content.Intent
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.auth.FirebaseUser
import com.google.firebase.firestore.FirebaseFirestore
import java.io.File
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog

/** Jobs 11, 12 and 13: push messages, notification taps and new push tokens. */
@RunWith(RobolectricTestRunner::class)
class PushTest {

    /**
     * Each test gets an empty folder, so user documents from one test never reach another.
     */
    @get:Rule
    val database = TemporaryFolder()

    @Before
    fun pointFirestoreAtFolder() {
        System.setProperty(FirebaseFirestore.DATABASE_DIR_PROPERTY, database.root.path)
    }

    @After
    fun signOut() {
        System.clearProperty(FirebaseFirestore.DATABASE_DIR_PROPERTY)
        // FirebaseAuth.getInstance() hands out one shared object, so a user left signed in would
        // leak into the next test.
        FirebaseAuth.getInstance().currentUser = null
    }

    /**
     * Builds and creates a fresh service for every delivery, then passes the intent straight to
     * handleIntent.
     */
    private fun deliver(intent: Intent) =
        Robolectric.buildService(MyFirebaseMessagingService::class.java).create().get().handleIntent(intent)

    /**
     * Returns the one notification this delivery added. Notifications posted earlier are
     * subtracted out, and single() fails the test if the delivery added none or more than one.
     */
    private fun postedNotification(vararg data: Pair<String, String>): Notification {
        val message = Intent("com.google.android.c2dm.intent.RECEIVE")
        data.forEach { (key, value) -> message.putExtra(key, value) }
        val nm = shadowOf(RuntimeEnvironment.getApplication().getSystemService(NotificationManager::class.java))
        val earlier = nm.allNotifications
        deliver(message)
        return (nm.allNotifications - earlier.toSet()).single()
    }

    /**
     * Launches a fresh activity and sends the tap to it through newIntent, as a tap reaches a
     * running task. Returns the URL the home WebView then loaded.
     */
    private fun tap(type: String, vararg ids: Pair<String, String>): String {
        val controller = launchMainActivity()
        val tap = Intent(controller.get(), MainActivity::class.java).putExtra("notification_click", true).putExtra("type", type)
        ids.forEach { (key, value) -> tap.putExtra(key, value) }
        controller.newIntent(tap)
        return controller.get().web(R.id.webview_home).lastLoadedUrl
    }

    @Test
    fun orderMessageNotifiesAndItsTapOpensTheOrder() {
        val controller = launchMainActivity()
        val notification = postedNotification("title" to "Order shipped", "body" to "On its way", "type" to "order", "orderId" to "42")
        assertEquals("Order shipped", notification.extras.getString(Notification.EXTRA_TITLE))
        assertEquals("On its way", notification.extras.getString(Notification.EXTRA_TEXT))

        Thread.sleep(1) // a later message comes at a later millisecond, which is its request code
        val next = postedNotification("type" to "order", "orderId" to "43")

        // savedIntent is the Intent inside the PendingIntent. Replaying both notifications in
        // order shows that each one kept its own orderId, so the second did not overwrite the
        // first.
        controller.newIntent(shadowOf(notification.contentIntent).savedIntent)
        assertEquals("$HOME_URL/p/myorders.html?order=42", controller.get().web(R.id.webview_home).lastLoadedUrl)
        controller.newIntent(shadowOf(next.contentIntent).savedIntent)
        assertEquals("$HOME_URL/p/myorders.html?order=43", controller.get().web(R.id.webview_home).lastLoadedUrl)
    }

    @Test
    fun messageWithoutTitleOrBodyGetsTheDefaults() {
        val notification = postedNotification("type" to "announcement")
        assertEquals("Prilario Market", notification.extras.getString(Notification.EXTRA_TITLE))
        assertEquals("New message", notification.extras.getString(Notification.EXTRA_TEXT))
    }

    @Test
    fun tapOpensThePageOfItsType() {
        // A chat tap opens that chat by chatId, an announcement tap opens the list, and an
        // unlisted type such as promo falls back to HOME_URL.
        assertEquals("$HOME_URL/p/chats.html?id=7", tap("chat", "chatId" to "7"))
        assertEquals("$HOME_URL/p/announcements.html", tap("announcement"))
        assertEquals(HOME_URL, tap("promo"))
    }

    @Test
    fun newTokenIsSavedOnlyForTheSignedInUser() {
        // Seeds user u1 as users/u1.json, the path the document layer uses for collection "users",
        // document "u1".
        val users = File(database.root, "users").apply { mkdirs() }
        File(users, "u1.json").writeText("""{"name":"Ana"}""")
        val newToken = Intent("com.google.firebase.messaging.NEW_TOKEN").putExtra("token", "token-1")

        // Nobody is signed in yet, so the seeded document must stay exactly as written.
        deliver(newToken)
        assertEquals("""{"name":"Ana"}""", File(users, "u1.json").readText())

        FirebaseAuth.getInstance().currentUser = FirebaseUser("u1")
        deliver(newToken)
        // update() writes on a background thread, so the test polls until the field shows up in
        // the file.
        idleUntil { File(users, "u1.json").readText().contains("pushToken") }
        assertEquals("token-1", JSONObject(File(users, "u1.json").readText()).getString("pushToken"))

        FirebaseAuth.getInstance().currentUser = FirebaseUser("u2")
        deliver(newToken)
        // u2 has no document, so update() fails with a not-found error. The test waits for the
        // service's failure log under tag FCMService and checks that no file was created for u2.
        idleUntil { ShadowLog.getLogsForTag("FCMService").any { it.msg.startsWith("❌ Failed") } }
        assertFalse(File(users, "u2.json").exists())
    }
}
