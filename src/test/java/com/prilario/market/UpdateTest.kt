/*
 * Tests the app update flow against a temporary folder that FirebaseStorage treats as its bucket,
 * named by a system property. publish() writes app-updates/version.json with a version code, the
 * APK's SHA-256 and a force flag, and can also write the APK bytes. Each test starts MainActivity
 * and triggers a check, either at startup or from the check button. It then drives the update
 * dialog and the progress panel on the account tab, polling with idleUntil because storage work
 * finishes on other threads.
 */
package com.prilario.market

import android.app.AlertDialog.BUTTON_NEGATIVE
import android.app.AlertDialog.BUTTON_POSITIVE
import android.content.Intent
import android.provider.Settings
import android.view.View
import android.widget.Button
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.test.platform.app.InstrumentationRegistry
import com.google.firebase.storage.FirebaseStorage
import java.io.File
import java.security.MessageDigest
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

/** Jobs 9 and 10: the update check and the update download, against a bucket folder. */
@RunWith(RobolectricTestRunner::class)
class UpdateTest {

    @get:Rule
    val bucket = TemporaryFolder()

    /**
     * A fixed byte string serves as the APK. Its digest is what a matching publish() advertises,
     * so the download passes verification.
     */
    private val apk = "apk-bytes".toByteArray()
    /**
     * "%02x" gives two lowercase hex digits per byte, including negative ones, so the 32-byte
     * digest becomes a 64-character string.
     */
    private val apkSha256 = MessageDigest.getInstance("SHA-256").digest(apk).joinToString("") { "%02x".format(it) }

    @Before
    fun pointStorageAtBucket() {
        System.setProperty(FirebaseStorage.BUCKET_DIR_PROPERTY, bucket.root.path)
        File(bucket.root, "app-updates").mkdirs()
    }

    @After
    fun forgetBucket() {
        System.clearProperty(FirebaseStorage.BUCKET_DIR_PROPERTY)
    }

    /**
     * versionCode 2 is treated as newer than the installed app and 1 as current. withApk = false
     * publishes the metadata without the file.
     */
    private fun publish(versionCode: Int, sha256: String = apkSha256, forceUpdate: Boolean = false, withApk: Boolean = true) {
        File(bucket.root, "app-updates/version.json").writeText(
            """{"versionCode":$versionCode,"versionName":"2.0","apkPath":"app-updates/app.apk",""" +
                """"sha256":"$sha256","forceUpdate":$forceUpdate,"releaseNotes":["Faster checkout"]}"""
        )
        if (withApk) File(bucket.root, "app-updates/app.apk").writeBytes(apk)
    }

    private fun MainActivity.checkManually() = findViewById<Button>(R.id.btn_check_update).performClick()

    /**
     * The dialog appears only after the check finishes in the background, so this waits for it to
     * be showing.
     */
    private fun awaitUpdateDialog(): AlertDialog {
        idleUntil { ShadowDialog.getLatestDialog()?.isShowing == true }
        return ShadowDialog.getLatestDialog() as AlertDialog
    }

    /**
     * Clicks the dialog's update button, then runs one frame so the progress panel is laid out.
     */
    private fun MainActivity.updateNow() {
        awaitUpdateDialog().getButton(BUTTON_POSITIVE).performClick()
        idleMain()
    }

    private fun MainActivity.actionButton() = findViewById<Button>(R.id.btn_update_action)

    @Test
    fun startupCheckOffersAHigherVersionWithItsNotes() {
        publish(versionCode = 2)
        startMainActivity()
        // Advances 2.5 seconds of main-looper time so the delayed startup check gets to run.
        idleFor(2500)

        val dialog = awaitUpdateDialog()
        assertEquals("New Storefront Version", dialog.findViewById<TextView>(androidx.appcompat.R.id.alertTitle)!!.text)
        assertTrue(dialog.findViewById<TextView>(android.R.id.message)!!.text.contains("• Faster checkout"))
        // The update is not forced, so the button to put it off stays visible.
        assertEquals(View.VISIBLE, dialog.getButton(BUTTON_NEGATIVE).visibility)
    }

    @Test
    fun forcedUpdateCanNeitherBePutOffNorCancelled() {
        publish(versionCode = 2, forceUpdate = true)
        val activity = startMainActivity()
        activity.checkManually()

        val dialog = awaitUpdateDialog()
        assertEquals(View.GONE, dialog.getButton(BUTTON_NEGATIVE).visibility)
        // A forced update cannot be dismissed with back or by tapping outside.
        assertFalse(shadowOf(dialog).isCancelable)
    }

    @Test
    fun manualCheckSaysWhyThereIsNoUpdate() {
        val activity = startMainActivity()

        // Four outcomes, one after another. versionCode 1 means up to date. A versionCode of 0
        // with no other fields means unusable info. A missing file means the check failed.
        // Offline, the check stops before fetching, so its toast is already there without idling.
        publish(versionCode = 1)
        activity.checkManually()
        idleUntil { toastShown("You're on the latest version.") }

        File(bucket.root, "app-updates/version.json").writeText("""{"versionCode":0}""")
        activity.checkManually()
        idleUntil { toastShown("Update info unavailable right now.") }

        File(bucket.root, "app-updates/version.json").delete()
        activity.checkManually()
        idleUntil { toastShown("Couldn't check for updates.") }

        setOnline(false)
        activity.checkManually()
        assertTrue(toastShown("No internet connection."))
    }

    @Test
    fun updateNowDownloadsVerifiesAndInstallsOnceAllowed() {
        publish(versionCode = 2)
        val activity = startMainActivity()
        activity.checkManually()
        activity.updateNow()

        // Updating switches to the account tab, where the progress panel lives.
        assertTrue(activity.shown(R.id.container_account))
        assertTrue(activity.shown(R.id.update_progress_layout))
        idleUntil { activity.actionButton().text == "INSTALL" }
        assertEquals("Download complete ✓", activity.findViewById<TextView>(R.id.update_progress_text).text)

        activity.actionButton().performClick()
        val allow = ShadowDialog.getLatestDialog() as AlertDialog
        assertEquals("Allow Installation", allow.findViewById<TextView>(androidx.appcompat.R.id.alertTitle)!!.text)
        // Installs from this app are not yet permitted, so allowing opens the unknown-app-sources
        // settings screen.
        allow.getButton(BUTTON_POSITIVE).performClick()
        idleMain()
        assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, shadowOf(activity).nextStartedActivity.action)

        // Granting the permission and then resuming lets the activity go on to the install by
        // itself, without another click.
        shadowOf(activity.packageManager).setCanRequestPackageInstalls(true)
        InstrumentationRegistry.getInstrumentation().callActivityOnResume(activity)
        idleFor(300)
        val install = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, install.action)
        assertEquals("application/vnd.android.package-archive", install.type)
        // The APK is handed over through the app's FileProvider authority rather than as a raw
        // file path.
        assertEquals("com.prilario.market.fileprovider", install.data!!.authority)
    }

    @Test
    fun mismatchedApkIsDeletedAndAMissingOneOffersRetry() {
        // The advertised checksum cannot match, so the downloaded file fails verification. It is
        // deleted from the cache and the panel closes.
        publish(versionCode = 2, sha256 = "0000")
        val activity = startMainActivity()
        activity.checkManually()
        activity.updateNow()

        idleUntil { toastShown("Update verification failed.") }
        assertFalse(File(activity.cacheDir, "updates/prilario-market-2.0.apk").exists())
        assertFalse(activity.shown(R.id.update_progress_layout))

        // No APK in the bucket, so the download fails and the action button offers RETRY.
        publish(versionCode = 2, withApk = false)
        File(bucket.root, "app-updates/app.apk").delete()
        activity.checkManually()
        activity.updateNow()
        idleUntil { activity.actionButton().text == "RETRY" }
        assertTrue(toastShown("Update download failed."))

        // With the APK published again, retry downloads it through to INSTALL.
        publish(versionCode = 2)
        activity.actionButton().performClick()
        idleUntil { activity.actionButton().text == "INSTALL" }
    }

    @Test
    fun verifiedApkAlreadyDownloadedIsReusedUntilCancelled() {
        publish(versionCode = 2, withApk = false)
        val activity = startMainActivity()
        // A file with the matching bytes at the expected cache name is reused. INSTALL is ready at
        // once, even though the bucket has no APK to download.
        File(activity.cacheDir, "updates").mkdirs()
        File(activity.cacheDir, "updates/prilario-market-2.0.apk").writeBytes(apk)
        activity.checkManually()
        activity.updateNow()

        assertEquals("INSTALL", activity.actionButton().text)
        assertTrue(activity.actionButton().isEnabled)

        // Cancelling closes the panel and deletes the cached APK, so it is not reused later.
        activity.findViewById<View>(R.id.btn_cancel_update).performClick()
        assertFalse(activity.shown(R.id.update_progress_layout))
        assertFalse(File(activity.cacheDir, "updates/prilario-market-2.0.apk").exists())
    }
}
