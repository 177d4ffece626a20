/*
 * Hosts a storefront website in four WebViews, one per bottom-navigation tab, and shows one tab's
 * container at a time. The per-WebView state sets (initialized, loading, loaded, failed,
 * refreshing) are written by initializeTab, loadOrShowOffline, the pull-to-refresh handler and the
 * WebViewClient callbacks. showTab reads those sets to choose between the page, its pulsing
 * skeleton and the shared error screen. A self-update flow also runs here: checkForAppUpdate reads
 * version metadata from Firebase Storage, showUpdateDialog and showUpdateProgress download the APK
 * into the cache and check its SHA-256, and installDownloadedApk hands it to the package
 * installer, with onResume retrying once install permission is granted. The activity also pushes
 * the messaging token and Google ID tokens into page JavaScript, routes notification intents and
 * external links, and serves the page's file picker and downloads.
 */
package com.prilario.market

import android.Manifest
import android.app.DownloadManager
import android.content.ActivityNotFoundException
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Environment
import android.os.Handler
import android.os.Looper
import android.provider.Settings
import android.util.Log
import android.view.MotionEvent
import android.view.View
import android.webkit.CookieManager
import android.webkit.JavascriptInterface
import android.webkit.ValueCallback
import android.webkit.WebChromeClient
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.Button
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.ImageButton
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast
import androidx.activity.OnBackPressedCallback
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import androidx.core.content.FileProvider
import androidx.core.net.toUri
import androidx.core.splashscreen.SplashScreen.Companion.installSplashScreen
import androidx.credentials.CredentialManager
import androidx.credentials.CustomCredential
import androidx.credentials.GetCredentialRequest
import androidx.credentials.GetCredentialResponse
import androidx.credentials.exceptions.GetCredentialException
import androidx.lifecycle.lifecycleScope
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.google.android.libraries.identity.googleid.GetGoogleIdOption
import com.google.android.libraries.identity.googleid.GoogleIdTokenCredential
import com.google.android.material.bottomnavigation.BottomNavigationView
import com.google.firebase.messaging.FirebaseMessaging
import com.google.firebase.storage.FileDownloadTask
import com.google.firebase.storage.FirebaseStorage
import com.google.firebase.storage.StorageTask
import java.io.File
import java.security.MessageDigest
import kotlinx.coroutines.launch
import org.json.JSONArray
import org.json.JSONObject

class MainActivity : AppCompatActivity() {

    // Core WebViews
    private lateinit var webViewHome: WebView
    private lateinit var webViewCategories: WebView
    private lateinit var webViewCart: WebView
    private lateinit var webViewAccount: WebView
    /**
     * Same order as allContainers (home, categories, cart, account); showTab pairs the two lists
     * by index, so both lists must keep that order.
     */
    private lateinit var allWebViews: List<WebView>
    /**
     * The WebView whose tab is on screen. Back handling, pull-to-refresh, retry and the Google
     * token hand-off all act on it, and load callbacks only touch the error screen or skeleton
     * when their WebView equals it.
     */
    private lateinit var currentWebView: WebView
    private lateinit var credentialManager: CredentialManager
    /**
     * Starts at -1 so no item counts as reselected until onCreate sets the home item; the nav
     * listener compares against it to tell a reselect (forced reload) from a switch.
     */
    private var activeNavId: Int = -1

    /**
     * WebViews that have been given a URL at least once while online; initializeTab returns early
     * for these unless forced, so switching back to a tab keeps its page.
     */
    private val initializedTabs = mutableSetOf<WebView>()
    /**
     * WebViews whose last main-frame load failed or that were opened offline; showTab shows the
     * error screen instead of any container for these.
     */
    private val failedWebViews = mutableSetOf<WebView>()
    /**
     * WebViews with a load in flight; showTab shows the skeleton for them, and the loading timeout
     * only acts if the WebView is still in this set.
     */
    private val loadingWebViews = mutableSetOf<WebView>()
    /**
     * WebViews that have finished at least one page; the skeleton is only shown before the first
     * finish, so later navigations keep the old page visible instead of flashing a placeholder.
     */
    private val loadedTabs = mutableSetOf<WebView>()
    /**
     * WebViews reloading from a pull-to-refresh gesture; onPageStarted hides the skeleton for
     * these because the refresh spinner already shows progress.
     */
    private val refreshingWebViews = mutableSetOf<WebView>()
    /**
     * At most one pending timeout Runnable per WebView, so a new timeout always replaces and
     * un-posts the previous one.
     */
    private val loadingTimeouts = mutableMapOf<WebView, Runnable>()

    /**
     * Server client ID given to GetGoogleIdOption when the native Google sign-in is launched.
     */
    private val WEB_CLIENT_ID =
        "YOUR_WEB_CLIENT_ID.apps.googleusercontent.com"

    // Views
    private lateinit var homeContainer: FrameLayout
    private lateinit var categoriesContainer: FrameLayout
    private lateinit var cartContainer: FrameLayout
    private lateinit var accountContainer: FrameLayout
    private lateinit var allContainers: List<FrameLayout>

    private lateinit var errorScreen: LinearLayout

    private lateinit var homeSkeleton: View
    private lateinit var categoriesSkeleton: View
    private lateinit var cartSkeleton: View
    private lateinit var accountSkeleton: View
    /**
     * Maps each WebView to its skeleton view so showSkeleton can find it; a WebView with no entry
     * is ignored there.
     */
    private lateinit var allSkeletons: Map<WebView, View>

    private lateinit var refreshHome: SwipeRefreshLayout
    private lateinit var refreshCategories: SwipeRefreshLayout
    private lateinit var refreshCart: SwipeRefreshLayout
    private lateinit var refreshAccount: SwipeRefreshLayout
    private lateinit var allRefreshLayouts: List<SwipeRefreshLayout>

    // Upload & downloads
    private var uploadMessage: ValueCallback<Array<Uri>>? = null

    private val FILE_CHOOSER_REQUEST_CODE = 100

    private lateinit var etSearch: EditText
    private lateinit var btnSearch: Button
    private lateinit var btnRetry: Button

    /**
     * Index into keywords for the rotating hint; it starts at 0, so the first tick shows entry 1.
     */
    private var currentIndex = 0

    private val keywords = arrayOf(
        "📱 Smartphones",
        "⌚ Smartwatches",
        "👕 Clothes",
        "📺 TVs",
        "🎧 Accessories"
    )

    /**
     * Main-looper handler shared by the hint rotation, loading timeouts, the delayed update check
     * and the delayed install in onResume; onDestroy removes the hint runnable and the timeouts
     * from it.
     */
    private val handler = Handler(Looper.getMainLooper())

    private lateinit var bottomNav: BottomNavigationView

    private lateinit var appInfoFooter: LinearLayout
    private lateinit var tvAppVersion: TextView
    private lateinit var btnCheckUpdate: Button

    private lateinit var updateProgressLayout: LinearLayout
    private lateinit var updateVersionInfo: TextView
    private lateinit var updateReleaseNotesPreview: TextView
    private lateinit var updateProgressBar: ProgressBar
    private lateinit var updateProgressText: TextView
    private lateinit var btnUpdateAction: Button
    private lateinit var btnCancelUpdate: ImageButton

    /**
     * Kept so the cancel button and onDestroy can cancel a running APK download; cleared when the
     * download succeeds or fails.
     */
    private var currentDownloadTask: StorageTask<FileDownloadTask.TaskSnapshot>? = null
    /**
     * Guards showUpdateProgress against starting a second download while one is running.
     */
    private var updateDownloadInProgress = false
    /**
     * Guards checkForAppUpdate against overlapping checks; cleared in the task's complete
     * listener.
     */
    private var updateCheckInProgress = false
    /**
     * APK waiting for install, kept while the user grants install permission so onResume can
     * retry.
     */
    private var pendingUpdateApk: File? = null

    private val HOME_URL =
        "https://www.storefront.example"

    private val CATEGORIES_URL =
        "https://www.storefront.example/p/categories.html"

    private val CART_URL =
        "https://www.storefront.example/p/mycart.html"

    private val ACCOUNT_URL =
        "https://www.storefront.example/p/accountapp.html"

    // Rotates the search hint while the search field is empty
    private val placeholderRunnable = object : Runnable {

        // Runs every 3 seconds whether or not the field is empty, and only advances the hint when
        // it is empty. With 5 keywords and index 4 the next index is (4 + 1) % 5 = 0, wrapping to
        // the first entry.
        override fun run() {

            if (etSearch.text.toString().isEmpty()) {

                currentIndex =
                        (currentIndex + 1) % keywords.size

                etSearch.hint = keywords[currentIndex]
            }

            // Reposts itself each time, so the rotation resumes as soon as the field is cleared;
            // only onDestroy stops it.
            handler.postDelayed(this, 3000)
        }
    }

    /**
     * Updated in onPageStarted for the account WebView; the touch listener only shows the footer
     * while this is true.
     */
    private var isOnAccountRootPage = true

    /**
     * Both footer helpers check the current visibility first, so repeated scroll and touch events
     * leave the view alone once it is in the wanted state.
     */
    private fun showAccountFooter() {
        if (appInfoFooter.visibility != View.VISIBLE) {
            appInfoFooter.visibility = View.VISIBLE
        }
    }

    private fun hideAccountFooter() {
        if (appInfoFooter.visibility == View.VISIBLE) {
            appInfoFooter.visibility = View.GONE
        }
    }

    /**
     * Compares only the URL path, so query strings and fragments do not matter. A path ending in
     * "/p/accountapp.html/" loses its trailing slash and matches; a path of just "/" is kept as is
     * because its length is 1. Null, blank or about:blank URLs and unparseable paths return false.
     */
    private fun isAccountRootUrl(url: String?): Boolean {
        if (url.isNullOrBlank() || url == "about:blank") return false

        val path = Uri.parse(url).path ?: return false

        // Ignore a single trailing slash
        val normalized = if (path.endsWith("/") && path.length > 1) {
            path.dropLast(1)
        } else {
            path
        }

        return normalized == "/p/accountapp.html"
    }

    // Cleared by the first finished page, or by the timer in onCreate.
    private var keepSplash = true

    /**
     * The splash stays up while keepSplash is true; it is cleared by the first onPageFinished or
     * by the 5-second timer, whichever comes first. Views are found before any helper that reads
     * the lateinit fields, and every WebView is set up before the first loadUrl.
     */
    override fun onCreate(savedInstanceState: Bundle?) {

        // Keep the splash screen up for at most 5 seconds.
        val splash = installSplashScreen()
        Handler(Looper.getMainLooper()).postDelayed({
            keepSplash = false
        }, 5000)
        splash.setKeepOnScreenCondition { keepSplash }

        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)

        // ─── Initialize WebViews ───
        webViewHome = findViewById(R.id.webview_home)
        webViewCategories = findViewById(R.id.webview_categories)
        webViewCart = findViewById(R.id.webview_cart)
        webViewAccount = findViewById(R.id.webview_account)
        // This order must match allContainers below, since showTab uses the same index in both
        // lists.
        allWebViews = listOf(webViewHome, webViewCategories, webViewCart, webViewAccount)

        // ─── Initialize Containers ───
        homeContainer = findViewById(R.id.container_home)
        categoriesContainer = findViewById(R.id.container_categories)
        cartContainer = findViewById(R.id.container_cart)
        accountContainer = findViewById(R.id.container_account)
        allContainers = listOf(
            homeContainer,
            categoriesContainer,
            cartContainer,
            accountContainer
        )

        // ─── Initialize Skeletons ───
        homeSkeleton = findViewById(R.id.skeleton_home)
        categoriesSkeleton = findViewById(R.id.skeleton_categories)
        cartSkeleton = findViewById(R.id.skeleton_cart)
        accountSkeleton = findViewById(R.id.skeleton_account)

        // ─── Initialize SwipeRefresh ───
        refreshHome = findViewById(R.id.refresh_home)
        refreshCategories = findViewById(R.id.refresh_categories)
        refreshCart = findViewById(R.id.refresh_cart)
        refreshAccount = findViewById(R.id.refresh_account)
        allRefreshLayouts = listOf(
            refreshHome,
            refreshCategories,
            refreshCart,
            refreshAccount
        )

        allSkeletons = mapOf(
            webViewHome to homeSkeleton,
            webViewCategories to categoriesSkeleton,
            webViewCart to cartSkeleton,
            webViewAccount to accountSkeleton
        )
        // Set before showTab and the listeners can read it, so back presses and refreshes have a
        // tab to act on from the start.
        currentWebView = webViewHome

        etSearch = findViewById(R.id.et_search)
        btnSearch = findViewById(R.id.btn_search)
        errorScreen = findViewById(R.id.error_screen)
        btnRetry = findViewById(R.id.btn_retry)

        bottomNav = findViewById(R.id.bottomNav)

        appInfoFooter = findViewById(R.id.app_info_footer)
        tvAppVersion = findViewById(R.id.tv_app_version)
        btnCheckUpdate = findViewById(R.id.btn_check_update)
        updateProgressLayout = findViewById(R.id.update_progress_layout)
        updateVersionInfo = findViewById(R.id.update_version_info)
        updateReleaseNotesPreview = findViewById(R.id.update_release_notes_preview)
        updateProgressBar = findViewById(R.id.update_progress_bar)
        updateProgressText = findViewById(R.id.update_progress_text)
        btnUpdateAction = findViewById(R.id.btn_update_action)
        btnCancelUpdate = findViewById(R.id.btn_cancel_update)

        tvAppVersion.text = "Version ${getInstalledVersionName()}"
        // Manual check: refuses when offline or while a check is already running, then asks
        // checkForAppUpdate to report every outcome with a toast.
        btnCheckUpdate.setOnClickListener {
            if (!isOnline()) {
                Toast.makeText(this, "No internet connection.", Toast.LENGTH_SHORT).show()
                return@setOnClickListener
            }
            if (updateCheckInProgress) {
                Toast.makeText(this, "Already checking for updates...", Toast.LENGTH_SHORT).show()
                return@setOnClickListener
            }
            Toast.makeText(this, "Checking for updates...", Toast.LENGTH_SHORT).show()
            checkForAppUpdate(manualCheck = true)
        }

        // ─── Initialize Google Credential Manager ───
        credentialManager = CredentialManager.create(this)

        // ─── Storage permission ───
        requestStoragePermissions()

        // ─── Cookies ───
        val cookieManager = CookieManager.getInstance()
        // Global cookie switch; setupWebView also allows third-party cookies for each WebView.
        cookieManager.setAcceptCookie(true)

        // ─── Setup All WebViews ───
        setupWebView(webViewHome)
        setupWebView(webViewCategories)
        setupWebView(webViewCart)
        setupWebView(webViewAccount)

        // ─── Pull To Refresh ───
        setupPullToRefresh()

        // ─── Skeleton Pulse Animation ───
        startSkeletonPulse()

        // ─── Load Home Immediately ───
        initializeTab(webViewHome, HOME_URL)

        showTab(webViewHome)

        // ─── Account Footer Logic ───
        webViewAccount.viewTreeObserver.addOnScrollChangedListener {
            val scrollY = webViewAccount.scrollY
            val viewHeight = webViewAccount.height
            val contentHeight = (webViewAccount.contentHeight * webViewAccount.scale).toInt()
            val atBottom = scrollY + viewHeight >= contentHeight - 5

            if (!atBottom) {
                if (appInfoFooter.visibility == View.VISIBLE) {
                    hideAccountFooter()
                }
            }
        }

        // Last touch Y, shared between touch events through the listener closure.
        var lastY = 0f
        // Shows the footer only when the finger moves upward (dy < 0, pushing content further
        // down) while the page is already at its bottom and the account root page is loaded.
        // Returning false leaves the event for the WebView, so scrolling still works.
        webViewAccount.setOnTouchListener { _, event ->

            when (event.action) {

                MotionEvent.ACTION_DOWN -> {
                    lastY = event.y
                }

                MotionEvent.ACTION_MOVE -> {
                    val dy = event.y - lastY

                    if (dy < 0f) {
                        val scrollY = webViewAccount.scrollY
                        val viewHeight = webViewAccount.height
                        val contentHeight = (webViewAccount.contentHeight * webViewAccount.scale).toInt()
                        val atBottom = scrollY + viewHeight >= contentHeight - 5

                        if (atBottom && isOnAccountRootPage) {
                            if (appInfoFooter.visibility != View.VISIBLE) {
                                showAccountFooter()
                            }
                        }
                    }
                    lastY = event.y
                }
            }

            false
        }

        // ─── Bottom Navigation ───
        bottomNav.setOnItemSelectedListener { item ->

            val alreadySelected = item.itemId == activeNavId

            // alreadySelected is computed before this update, so the comparison sees the
            // previously active item.
            activeNavId = item.itemId

            when (item.itemId) {

                R.id.nav_home -> {
                    if (alreadySelected) {
                        loadOrShowOffline(webViewHome, HOME_URL, forceReload = true)
                    } else {
                        initializeTab(webViewHome, HOME_URL)
                    }
                    showTab(webViewHome)
                    true
                }

                R.id.nav_categories -> {
                    if (alreadySelected) {
                        loadOrShowOffline(webViewCategories, CATEGORIES_URL, forceReload = true)
                    } else {
                        initializeTab(webViewCategories, CATEGORIES_URL)
                    }
                    showTab(webViewCategories)
                    true
                }

                R.id.nav_cart -> {
                    if (alreadySelected) {
                        loadOrShowOffline(webViewCart, CART_URL, forceReload = true)
                    } else {
                        initializeTab(webViewCart, CART_URL)
                    }
                    showTab(webViewCart)
                    true
                }

                R.id.nav_account -> {
                    if (alreadySelected) {
                        loadOrShowOffline(webViewAccount, ACCOUNT_URL, forceReload = true)
                    } else {
                        initializeTab(webViewAccount, ACCOUNT_URL)
                    }
                    showTab(webViewAccount)
                    true
                }

                else -> false
            }
        }

        // Set to home before selecting it, so any listener call for this selection compares
        // against the home item.
        activeNavId = R.id.nav_home
        bottomNav.selectedItemId = R.id.nav_home

        // Hides the error screen and force-loads the current tab's root URL. If still offline,
        // initializeTab marks the tab failed again and showTab brings the error screen back.
        btnRetry.setOnClickListener {

            val webView = currentWebView

            errorScreen.visibility = View.GONE

            initializeTab(
                webView,
                rootUrlFor(webView),
                forceReload = true
            )
        }

        // Back first walks the visible WebView's history. At its start the callback disables
        // itself so the dispatcher falls through to the default behaviour, then re-enables itself
        // for later presses.
        onBackPressedDispatcher.addCallback(
            this,
            object : OnBackPressedCallback(true) {

                override fun handleOnBackPressed() {

                    val webView = currentWebView

                    if (webView.canGoBack()) {
                        webView.goBack()
                    } else {
                        isEnabled = false
                        onBackPressedDispatcher.onBackPressed()
                        isEnabled = true
                    }
                }
            }
        )

        btnSearch.setOnClickListener { performSearch() }

        // Only the keyboard's search action triggers a search and is consumed; other actions fall
        // through to default handling.
        etSearch.setOnEditorActionListener { _, actionId, _ ->

            if (actionId == android.view.inputmethod.EditorInfo.IME_ACTION_SEARCH) {
                performSearch()
                true
            } else false
        }

        // First hint change after 3 seconds; the runnable then reschedules itself.
        handler.postDelayed(placeholderRunnable, 3000)

        // Also fetches the messaging token when permission is already granted or not needed.
        requestNotificationPermission()
        // Handles a launch that came from a notification tap.
        handleIntent(intent)

        // Silent automatic update check 2.5 seconds after start; with manualCheck false, only a
        // newer version produces visible UI.
        handler.postDelayed({
            checkForAppUpdate()
        }, 2500)
    }

    /**
     * Uses longVersionCode from Android 9 onward and the deprecated int versionCode before it. On
     * any failure it returns 0, so any valid remote code (always > 0) counts as newer.
     */
    private fun getInstalledVersionCode(): Long {
        return try {
            val packageInfo = packageManager.getPackageInfo(packageName, 0)
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                packageInfo.longVersionCode
            } else {
                @Suppress("DEPRECATION")
                packageInfo.versionCode.toLong()
            }
        } catch (e: Exception) {
            Log.e("PrilarioUpdater", "Unable to read installed version", e)
            0L
        }
    }

    /**
     * Falls back to a dash when the name is missing or the package lookup fails.
     */
    private fun getInstalledVersionName(): String {
        return try {
            packageManager.getPackageInfo(packageName, 0).versionName ?: "—"
        } catch (_: Exception) {
            "—"
        }
    }

    /**
     * Downloads the metadata JSON to a temporary file in cacheDir, parses it, and shows the update
     * dialog only when the remote versionCode is above the installed one. For example, local 12
     * and remote 13 opens the dialog, while remote 12 stays quiet unless manualCheck. Toasts for
     * invalid data, failures or being up to date appear only on manual checks.
     * updateCheckInProgress is cleared in the complete listener, which runs after either success
     * or failure.
     */
    private fun checkForAppUpdate(manualCheck: Boolean = false) {
        if (updateCheckInProgress) return
        if (!isOnline()) return

        updateCheckInProgress = true
        val localVersionCode = getInstalledVersionCode()
        Log.d("PrilarioUpdater", "Installed versionCode: $localVersionCode")

        val versionFile = FirebaseStorage.getInstance()
            .reference
            .child(UPDATE_VERSION_FILE)

        val tempVersionFile = File.createTempFile("prilario_version_", ".json", cacheDir)
        val task = versionFile.getFile(tempVersionFile)

        task.addOnSuccessListener {
            try {
                val metadata = JSONObject(tempVersionFile.readText(Charsets.UTF_8))
                // A missing versionCode defaults to -1, which the validity check below rejects.
                val remoteVersionCode = metadata.optLong("versionCode", -1L)
                val remoteVersionName = metadata.optString("versionName", "")
                val apkPath = metadata.optString("apkPath", "")
                val expectedSha256 = metadata.optString("sha256", "")
                val forceUpdate = metadata.optBoolean("forceUpdate", false)
                val releaseNotes = metadata.optJSONArray("releaseNotes")

                // Metadata without a positive versionCode, a version name or an APK path is
                // treated as unusable.
                if (remoteVersionCode <= 0L || remoteVersionName.isBlank() || apkPath.isBlank()) {
                    Log.w("PrilarioUpdater", "Invalid version.json")
                    if (manualCheck) {
                        runOnUiThread {
                            Toast.makeText(this, "Update info unavailable right now.", Toast.LENGTH_SHORT).show()
                        }
                    }
                    return@addOnSuccessListener
                }

                Log.d("PrilarioUpdater", "Remote versionCode: $remoteVersionCode")

                if (remoteVersionCode > localVersionCode) {
                    runOnUiThread {
                        showUpdateDialog(
                            remoteVersionCode = remoteVersionCode,
                            remoteVersionName = remoteVersionName,
                            apkPath = apkPath,
                            expectedSha256 = expectedSha256,
                            forceUpdate = forceUpdate,
                            releaseNotes = releaseNotes
                        )
                    }
                } else if (manualCheck) {
                    runOnUiThread {
                        Toast.makeText(this, "You're on the latest version.", Toast.LENGTH_SHORT).show()
                    }
                }
            } catch (e: Exception) {
                Log.e("PrilarioUpdater", "Version check failed", e)
                if (manualCheck) {
                    runOnUiThread {
                        Toast.makeText(this, "Couldn't check for updates.", Toast.LENGTH_SHORT).show()
                    }
                }
            } finally {
                // The temp file is removed whether parsing succeeded or threw.
                if (tempVersionFile.exists()) {
                    tempVersionFile.delete()
                }
            }
        }.addOnFailureListener { e ->
            Log.e("PrilarioUpdater", "Unable to check for updates", e)
            if (manualCheck) {
                runOnUiThread {
                    Toast.makeText(this, "Couldn't check for updates.", Toast.LENGTH_SHORT).show()
                }
            }
            // Failure path removes the temp file itself, since the success listener's finally
            // block never runs here.
            if (tempVersionFile.exists()) {
                tempVersionFile.delete()
            }
        }.addOnCompleteListener {
            updateCheckInProgress = false
        }
    }

    /**
     * Builds a bullet list from the non-blank release notes and a message, then shows the dialog
     * unless the activity is finishing or destroyed. A forced update makes the dialog
     * non-cancelable and leaves out the LATER button, so the only way out is the update button.
     */
    private fun showUpdateDialog(
        remoteVersionCode: Long,
        remoteVersionName: String,
        apkPath: String,
        expectedSha256: String,
        forceUpdate: Boolean,
        releaseNotes: JSONArray?
    ) {
        if (isFinishing || isDestroyed) return

        val notes = StringBuilder()
        if (releaseNotes != null) {
            for (i in 0 until releaseNotes.length()) {
                val note = releaseNotes.optString(i)
                if (note.isNotBlank()) {
                    notes.append("• ").append(note).append("\n")
                }
            }
        }

        // Kept for showUpdateProgress, which shows these notes in the Account-tab panel.
        latestReleaseNotes = notes.toString()

        val message = StringBuilder()
            .append("A new version of Storefront is available.\n\n")
            .append("Version: ").append(remoteVersionName).append("\n\n")

        if (notes.isNotEmpty()) {
            message.append("What's new:\n").append(notes).append("\n")
        }

        message.append("Tap Update Now to download in the Account tab.")

        // The positive button's listener object is given all the version data needed to start the
        // download.
        val dialog = AlertDialog.Builder(this)
            .setTitle("New Storefront Version")
            .setMessage(message.toString())
            .setPositiveButton(
                "UPDATE NOW",
                MainActivityDialogClickListener(this, remoteVersionCode, remoteVersionName, apkPath, expectedSha256, forceUpdate)
            )

        if (forceUpdate) {
            dialog.setCancelable(false)
        } else {
            dialog.setNegativeButton("LATER", null)
        }

        dialog.show()
    }

    /**
     * Switches to the Account tab, where the progress panel lives, and starts the download flow
     * with the values from the dialog.
     */
    internal fun onDialogClick(
        remoteVersionCode: Long,
        remoteVersionName: String,
        apkPath: String,
        expectedSha256: String,
        forceUpdate: Boolean,
        dialog: DialogInterface,
        which: Int
    ) {
        bottomNav.selectedItemId = R.id.nav_account
        showTab(webViewAccount)
        showUpdateProgress(
            remoteVersionCode = remoteVersionCode,
            remoteVersionName = remoteVersionName,
            apkPath = apkPath,
            expectedSha256 = expectedSha256,
            forceUpdate = forceUpdate
        )
    }

    /**
     * Empty until showUpdateDialog runs; showUpdateProgress shows fallback text while it is empty.
     */
    private var latestReleaseNotes = ""

    /**
     * Returns at once if a download is running or the device is offline. Otherwise it hides the
     * footer and shows the progress panel. If an APK for this version name is already cached and
     * its hash matches, it offers INSTALL right away; otherwise it empties the update directory
     * and downloads the APK from Firebase Storage, updating the bar from progress snapshots.
     */
    private fun showUpdateProgress(
        remoteVersionCode: Long,
        remoteVersionName: String,
        apkPath: String,
        expectedSha256: String,
        forceUpdate: Boolean
    ) {
        if (updateDownloadInProgress) return
        if (!isOnline()) {
            Toast.makeText(this, "No internet connection.", Toast.LENGTH_LONG).show()
            return
        }

        hideAccountFooter()

        updateProgressLayout.visibility = View.VISIBLE
        updateVersionInfo.text = "Version $remoteVersionName"
        updateReleaseNotesPreview.text = if (latestReleaseNotes.isEmpty()) {
            "Update includes performance improvements."
        } else {
            latestReleaseNotes
        }

        // Forced updates hide the cancel button so the panel cannot be dismissed.
        btnCancelUpdate.visibility = if (forceUpdate) View.GONE else View.VISIBLE

        val updateDir = File(cacheDir, UPDATE_DOWNLOAD_DIRECTORY)
        if (!updateDir.exists()) {
            updateDir.mkdirs()
        }

        // Replaces every character outside letters, digits, dot, underscore and dash, so "2.1
        // beta/3" becomes "2.1_beta_3" and the name cannot add path segments.
        val safeVersionName = remoteVersionName.replace(Regex("[^A-Za-z0-9._-]"), "_")
        val localApk = File(updateDir, "prilario-market-$safeVersionName.apk")

        // A cached file is reused only when an expected hash is given and matches; with a blank
        // hash the file is downloaded again.
        if (localApk.exists() && localApk.length() > 0L) {
            val existingShaMatches = if (expectedSha256.isBlank()) {
                false
            } else {
                calculateSha256(localApk).equals(expectedSha256.trim(), ignoreCase = true)
            }

            if (existingShaMatches) {
                pendingUpdateApk = localApk
                pendingUpdateVersionCode = remoteVersionCode
                updateProgressBar.progress = 100
                updateProgressText.text = "Download complete ✓"
                btnUpdateAction.text = "INSTALL"
                btnUpdateAction.isEnabled = true
                btnUpdateAction.setOnClickListener {
                    installDownloadedApk(localApk)
                }
                // Cancelling a ready APK deletes it, so the next attempt downloads it again.
                btnCancelUpdate.setOnClickListener {
                    localApk.delete()
                    updateProgressLayout.visibility = View.GONE
                    pendingUpdateApk = null
                    Toast.makeText(this, "Update cancelled", Toast.LENGTH_SHORT).show()
                }
                return
            }
        }

        updateProgressBar.progress = 0
        updateProgressText.text = "0%"
        btnUpdateAction.text = "Downloading..."
        btnUpdateAction.isEnabled = false
        // Cancelling mid-download cancels the Storage task and resets the in-progress flag right
        // away, so a new attempt can start.
        btnCancelUpdate.setOnClickListener {
            currentDownloadTask?.cancel()
            updateDownloadInProgress = false
            updateProgressLayout.visibility = View.GONE
            pendingUpdateApk = null
            Toast.makeText(this, "Update cancelled", Toast.LENGTH_SHORT).show()
        }

        updateDownloadInProgress = true
        // Removes every file in the update directory, including older versions and a partial copy
        // of localApk, before the new download writes it.
        updateDir.listFiles()?.forEach { it.delete() }

        val apkRef = FirebaseStorage.getInstance()
            .reference
            .child(apkPath)

        val task = apkRef.getFile(localApk)
        // Stored so the cancel button and onDestroy can cancel this task.
        currentDownloadTask = task

        task.addOnProgressListener { snapshot ->
            val total = snapshot.totalByteCount
            val transferred = snapshot.bytesTransferred

            if (total > 0L) {
                // Multiplies before dividing in Long arithmetic, so 3,500,000 of 7,000,000 bytes
                // gives 100 * 3,500,000 / 7,000,000 = 50 instead of truncating to 0.
                val progress = (100 * transferred / total).toInt()
                updateProgressBar.progress = progress
                updateProgressText.text = "$progress%"
            } else {
                // totalByteCount is not known yet, so a neutral label is shown instead of a
                // percentage.
                updateProgressText.text = "Starting..."
            }
        }.addOnSuccessListener(
            MainActivitySuccessHandler(this, localApk, expectedSha256, remoteVersionCode)
        ).addOnFailureListener(
            MainActivityFailureListener(this, remoteVersionCode, remoteVersionName, apkPath, expectedSha256, forceUpdate)
        )
    }

    /**
     * Clears the download state first so retries or a new download can start. A missing file or a
     * hash mismatch hides the panel, and a mismatched file is deleted. Otherwise the APK becomes
     * pending and the action button switches to INSTALL.
     */
    internal fun onDownloadSuccess(
        localApk: File,
        expectedSha256: String,
        remoteVersionCode: Long,
        snapshot: FileDownloadTask.TaskSnapshot
    ) {
        updateDownloadInProgress = false
        currentDownloadTask = null

        if (!localApk.exists()) {
            Toast.makeText(this, "Downloaded file not found.", Toast.LENGTH_LONG).show()
            updateProgressLayout.visibility = View.GONE
            return
        }

        if (expectedSha256.isNotBlank()) {
            val actualSha256 = calculateSha256(localApk)
            // The expected value is trimmed and compared ignoring case, because calculateSha256
            // returns lowercase hex.
            if (!actualSha256.equals(expectedSha256.trim(), ignoreCase = true)) {
                localApk.delete()
                Toast.makeText(this, "Update verification failed.", Toast.LENGTH_LONG).show()
                updateProgressLayout.visibility = View.GONE
                return
            }
        }

        pendingUpdateApk = localApk
        pendingUpdateVersionCode = remoteVersionCode
        btnUpdateAction.text = "INSTALL"
        btnUpdateAction.isEnabled = true
        updateProgressText.text = "Download complete ✓"

        btnUpdateAction.setOnClickListener {
            installDownloadedApk(localApk)
        }

        btnCancelUpdate.isEnabled = true
    }

    /**
     * Resets the download state and turns the action button into RETRY; its listener object holds
     * the same arguments so the retry repeats the same download.
     */
    internal fun onDownloadFailure(
        remoteVersionCode: Long,
        remoteVersionName: String,
        apkPath: String,
        expectedSha256: String,
        forceUpdate: Boolean,
        error: Exception
    ) {
        updateDownloadInProgress = false
        currentDownloadTask = null
        Toast.makeText(this, "Update download failed.", Toast.LENGTH_LONG).show()
        btnUpdateAction.text = "RETRY"
        btnUpdateAction.isEnabled = true
        btnUpdateAction.setOnClickListener(
            MainActivityViewClickListener(this, remoteVersionCode, remoteVersionName, apkPath, expectedSha256, forceUpdate)
        )
        btnCancelUpdate.isEnabled = true
    }

    /**
     * Runs the download flow again with the original arguments; this works because
     * onDownloadFailure has already cleared updateDownloadInProgress.
     */
    internal fun onViewClick(
        remoteVersionCode: Long,
        remoteVersionName: String,
        apkPath: String,
        expectedSha256: String,
        forceUpdate: Boolean,
        view: View
    ) {
        showUpdateProgress(remoteVersionCode, remoteVersionName, apkPath, expectedSha256, forceUpdate)
    }

    /**
     * Version code of the APK that is ready to install, or -1 when none is.
     */
    private var pendingUpdateVersionCode: Long = -1L

    /**
     * Streams the file in 8 KiB chunks, so large APKs are not loaded into memory at once. Each
     * digest byte becomes two lowercase hex digits (byte -1 gives "ff", 10 gives "0a"), producing
     * a 64-character string.
     */
    private fun calculateSha256(file: File): String {
        val digest = MessageDigest.getInstance("SHA-256")
        file.inputStream().use { input ->
            val buffer = ByteArray(8 * 1024)
            while (true) {
                val read = input.read(buffer)
                if (read == -1) break
                digest.update(buffer, 0, read)
            }
        }

        return digest.digest().joinToString("") {
            "%02x".format(it)
        }
    }

    /**
     * From Android 8 on, installing needs the install-unknown-apps permission for this app.
     * Without it, the APK stays pending and a non-cancelable dialog offers that settings screen.
     * When the user returns, onResume retries; CANCEL drops the pending APK.
     */
    private fun installDownloadedApk(apkFile: File) {
        if (!apkFile.exists()) {
            Toast.makeText(this, "Update file is missing.", Toast.LENGTH_LONG).show()
            pendingUpdateApk = null
            return
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            if (!packageManager.canRequestPackageInstalls()) {
                pendingUpdateApk = apkFile

                AlertDialog.Builder(this)
                    .setTitle("Allow Installation")
                    .setMessage(
                        "Android needs permission to install Storefront updates.\n\n" +
                                "On the next screen, allow Storefront to install unknown apps."
                    )
                    .setPositiveButton("OPEN SETTINGS") { _, _ ->
                        try {
                            val intent = Intent(
                                Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES,
                                Uri.parse("package:$packageName")
                            )
                            startActivity(intent)
                        } catch (e: Exception) {
                            Toast.makeText(this, "Unable to open installation settings.", Toast.LENGTH_LONG).show()
                        }
                    }
                    .setNegativeButton("CANCEL") { _, _ ->
                        pendingUpdateApk = null
                    }
                    .setCancelable(false)
                    .show()
                return
            }
        }

        launchPackageInstaller(apkFile)
    }

    /**
     * Exposes the APK through a FileProvider content URI whose authority is the package name plus
     * ".fileprovider". Read access is granted to every activity that resolves the install intent,
     * and to the intent itself, before starting it. The pending APK and the panel are cleared only
     * after startActivity returns, so a failure leaves the INSTALL button usable.
     */
    private fun launchPackageInstaller(apkFile: File) {
        try {
            val apkUri = FileProvider.getUriForFile(
                this,
                "${applicationContext.packageName}.fileprovider",
                apkFile
            )

            val intent = Intent(Intent.ACTION_VIEW).apply {
                setDataAndType(apkUri, "application/vnd.android.package-archive")
                addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
                addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            }

            val resolvedActivities = packageManager.queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY)
            for (resolveInfo in resolvedActivities) {
                grantUriPermission(
                    resolveInfo.activityInfo.packageName,
                    apkUri,
                    Intent.FLAG_GRANT_READ_URI_PERMISSION
                )
            }

            startActivity(intent)
            pendingUpdateApk = null
            updateProgressLayout.visibility = View.GONE

        } catch (e: ActivityNotFoundException) {
            Toast.makeText(this, "No package installer is available.", Toast.LENGTH_LONG).show()
            Log.e("PrilarioUpdater", "Package installer not found", e)
        } catch (e: Exception) {
            Toast.makeText(this, "Unable to start installation.", Toast.LENGTH_LONG).show()
            Log.e("PrilarioUpdater", "APK installation failed", e)
        }
    }

    /**
     * Retries a pending install once the permission has been granted in settings. pendingUpdateApk
     * is cleared before posting so a second onResume cannot schedule another install. The 300 ms
     * delay lets the activity finish resuming first. If permission is still missing, the APK stays
     * pending.
     */
    override fun onResume() {
        super.onResume()

        val pending = pendingUpdateApk ?: return
        if (!pending.exists()) return

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O &&
            packageManager.canRequestPackageInstalls()
        ) {
            pendingUpdateApk = null
            handler.postDelayed({
                installDownloadedApk(pending)
            }, 300)
        }
    }

    /**
     * Storage path of the version metadata and the cache subdirectory that holds downloaded APKs.
     */
    private val UPDATE_VERSION_FILE = "app-updates/version.json"
    private val UPDATE_DOWNLOAD_DIRECTORY = "updates"

    /**
     * Each refresh layout maps back to its WebView. A refresh is only honoured for the visible tab
     * while online; otherwise the spinner is stopped at once. An accepted refresh marks the
     * WebView as refreshing and loading before reload, so onPageStarted hides the skeleton and
     * onPageFinished or onReceivedError stops the spinner.
     */
    private fun setupPullToRefresh() {

        allRefreshLayouts.forEach { refreshLayout ->

            refreshLayout.setColorSchemeColors(
                ContextCompat.getColor(this, R.color.dark_indigo)
            )

            refreshLayout.setOnRefreshListener {

                val webView = when (refreshLayout) {

                    refreshHome -> webViewHome
                    refreshCategories -> webViewCategories
                    refreshCart -> webViewCart
                    else -> webViewAccount
                }

                if (webView != currentWebView || !isOnline()) {
                    refreshLayout.isRefreshing = false
                    return@setOnRefreshListener
                }

                refreshingWebViews.add(webView)
                loadingWebViews.add(webView)
                webView.reload()
            }
        }
    }

    /**
     * Counts as online only when the active network both offers internet and has been validated,
     * so a network that has not passed validation reports offline.
     */
    private fun isOnline(): Boolean {

        val connectivityManager =
            getSystemService(Context.CONNECTIVITY_SERVICE)
                    as android.net.ConnectivityManager

        val network =
                connectivityManager.activeNetwork ?: return false

        val capabilities =
            connectivityManager
                .getNetworkCapabilities(network) ?: return false

        return capabilities.hasCapability(
            android.net.NetworkCapabilities.NET_CAPABILITY_INTERNET
        ) &&
                capabilities.hasCapability(
                    android.net.NetworkCapabilities.NET_CAPABILITY_VALIDATED
                )
    }

    /**
     * Three cases. An already initialized tab (not forced) reloads only if it had failed and the
     * device is now online; otherwise it keeps its page. When offline, the tab is marked failed
     * without being marked initialized, so the next visit tries again. Otherwise it is shown,
     * marked initialized and loading, gets a skeleton only before its first successful load, and
     * loads the URL.
     */
    private fun initializeTab(
        webView: WebView,
        url: String,
        forceReload: Boolean = false
    ) {

        if (!forceReload && initializedTabs.contains(webView)) {

            if (failedWebViews.contains(webView) && isOnline()) {
                loadOrShowOffline(webView, url, forceReload = true)
            }

            return
        }

        if (!isOnline()) {

            failedWebViews.add(webView)

            showTab(webView)

            return
        }

        failedWebViews.remove(webView)
        showTab(webView)

        initializedTabs.add(webView)
        loadingWebViews.add(webView)

        if (!loadedTabs.contains(webView)) {
            showSkeleton(webView, true)
        }

        webView.loadUrl(url)
    }

    /**
     * Like the online path of initializeTab but without showTab, so callers choose what is
     * displayed. The offline path also clears loading, the timeout and the spinner, and raises the
     * error screen only when this WebView is the visible one.
     */
    private fun loadOrShowOffline(
        webView: WebView,
        url: String,
        forceReload: Boolean = false
    ) {

        if (!isOnline()) {

            failedWebViews.add(webView)
            loadingWebViews.remove(webView)
            cancelLoadingTimeout(webView)
            stopRefresh(webView)

            if (webView == currentWebView) {
                allContainers.forEach { it.visibility = View.GONE }
                errorScreen.visibility = View.VISIBLE
            }

            return
        }

        failedWebViews.remove(webView)
        initializedTabs.add(webView)
        loadingWebViews.add(webView)

        if (!loadedTabs.contains(webView)) {
            showSkeleton(webView, true)
        }

        webView.loadUrl(url)
    }

    /**
     * Any WebView other than the first three maps to the account root.
     */
    private fun rootUrlFor(webView: WebView): String {

        return when (webView) {

            webViewHome -> HOME_URL
            webViewCategories -> CATEGORIES_URL
            webViewCart -> CART_URL
            else -> ACCOUNT_URL
        }
    }

    /**
     * Records the tab as current and makes only its container visible; showTab(webViewCart) leaves
     * index 2 visible. A failed tab hides every container and shows the error screen instead;
     * otherwise the skeleton follows whether the tab is still loading.
     */
    private fun showTab(targetWebView: WebView) {

        currentWebView = targetWebView

        allContainers.forEachIndexed { index, container ->

            container.visibility =
                if (allWebViews[index] == targetWebView) {

                    View.VISIBLE
                } else {

                    View.GONE
                }
        }

        if (failedWebViews.contains(targetWebView)) {

            allContainers.forEach { it.visibility = View.GONE }

            errorScreen.visibility = View.VISIBLE

            return
        }

        errorScreen.visibility = View.GONE

        showSkeleton(
            targetWebView,
            loadingWebViews.contains(targetWebView)
        )
    }

    /**
     * Visibility is set before the pulse starts because startSkeletonPulseFor does nothing for a
     * hidden view. Hiding also stops that tab's refresh spinner.
     */
    private fun showSkeleton(webView: WebView, show: Boolean) {

        val skeleton =
            allSkeletons[webView] ?: return

        skeleton.visibility =
            if (show) View.VISIBLE
            else View.GONE

        if (show) {

            startSkeletonPulseFor(skeleton)
        } else {

            skeleton.clearAnimation()
            stopRefresh(webView)
        }
    }

    private fun startSkeletonPulse() {

        allSkeletons.values.forEach { skeleton ->

            startSkeletonPulseFor(skeleton)
        }
    }

    /**
     * Fades to 0.78 alpha over 650 ms and back to 1 over another 650 ms, a 1.3-second cycle, then
     * calls itself again. The loop ends at the first check that finds the skeleton no longer
     * visible.
     */
    private fun startSkeletonPulseFor(skeleton: View) {

        if (skeleton.visibility != View.VISIBLE) return

        skeleton.animate()
            .alpha(0.78f)
            .setDuration(650)
            .withEndAction {

                if (skeleton.visibility == View.VISIBLE) {

                    skeleton.animate()
                        .alpha(1f)
                        .setDuration(650)
                        .withEndAction {

                            startSkeletonPulseFor(skeleton)
                        }
                        .start()
                }
            }
            .start()
    }

    /**
     * Has no else branch, so a WebView that is not one of the four tabs changes nothing.
     */
    private fun stopRefresh(webView: WebView) {

        when (webView) {

            webViewHome ->
                refreshHome.isRefreshing = false

            webViewCategories ->
                refreshCategories.isRefreshing = false

            webViewCart ->
                refreshCart.isRefreshing = false

            webViewAccount ->
                refreshAccount.isRefreshing = false
        }
    }

    /**
     * After 20 seconds a still-loading WebView stops counting as loading and loses its skeleton
     * and spinner. It is not marked failed, so whatever has rendered stays on screen. Any earlier
     * timeout for the same WebView is cancelled first.
     */
    private fun startLoadingTimeout(webView: WebView) {

        cancelLoadingTimeout(webView)

        val timeout = Runnable {

            if (loadingWebViews.contains(webView)) {

                loadingWebViews.remove(webView)

                showSkeleton(webView, false)

                stopRefresh(webView)

                Log.w(
                    "MainActivity",
                    "Loading timeout: ${webView.url}"
                )
            }
        }

        loadingTimeouts[webView] = timeout

        handler.postDelayed(timeout, 20000)
    }

    /**
     * Removes the map entry and un-posts its Runnable; it does nothing if no timeout is pending.
     */
    private fun cancelLoadingTimeout(webView: WebView) {

        loadingTimeouts.remove(webView)?.let {
            handler.removeCallbacks(it)
        }
    }

    /**
     * Ignores empty or whitespace-only input. Otherwise it closes the keyboard, switches to Home
     * and loads the site's search page with the encoded query, for example "red shoes" as
     * "red%20shoes". When offline, Home is marked failed so the error screen appears.
     */
    private fun performSearch() {

        val query = etSearch.text.toString().trim()

        if (query.isEmpty()) return

        hideKeyboard()

        activeNavId = R.id.nav_home
        bottomNav.selectedItemId = R.id.nav_home

        showTab(webViewHome)

        val searchUrl =
            "https://www.storefront.example/search?q=" + Uri.encode(query)

        if (!isOnline()) {

            failedWebViews.add(webViewHome)
            showTab(webViewHome)
            return
        }

        initializedTabs.add(webViewHome)
        failedWebViews.remove(webViewHome)
        loadingWebViews.add(webViewHome)

        // Shown unconditionally, unlike initializeTab, since a search replaces the current home
        // page.
        showSkeleton(webViewHome, true)

        webViewHome.loadUrl(searchUrl)
    }

    /**
     * Hides the keyboard and clears focus from the search field, which also lets the hint rotation
     * be seen.
     */
    private fun hideKeyboard() {

        val imm =
            getSystemService(Context.INPUT_METHOD_SERVICE)
                    as android.view.inputmethod.InputMethodManager

        imm.hideSoftInputFromWindow(
            etSearch.windowToken,
            0
        )

        etSearch.clearFocus()
    }

    override fun onNewIntent(intent: Intent) {

        super.onNewIntent(intent)

        // Replaces the stored intent so later getIntent calls see this notification rather than
        // the launch intent.
        setIntent(intent)

        handleIntent(intent)
    }

    /**
     * Acts only on intents flagged as notification clicks. The type extra picks the page: order
     * types open the orders page, with "?order=" plus the encoded orderId when present ("A 7"
     * becomes "A%207"); chat types open the chats page with the encoded chatId, or an empty id;
     * announcements open their page; any other or missing type loads the home root. The result
     * always loads in the Home WebView.
     */
    private fun handleIntent(intent: Intent?) {

        if (intent == null) return

        val type =
            intent.getStringExtra("type")

        val chatId =
            intent.getStringExtra("chatId")

        val orderId =
            intent.getStringExtra("orderId")

        val isNotificationClick =
            intent.getBooleanExtra(
                "notification_click",
                false
            )

        if (!isNotificationClick) return

        var targetUrl = HOME_URL

        when (type) {

            "new_order",
            "order",
            "order_update" -> {

                targetUrl =
                    "https://www.storefront.example/p/myorders.html"

                if (orderId != null) {

                    targetUrl +=
                        "?order=" + Uri.encode(orderId)
                }
            }

            "chat",
            "message" -> {

                targetUrl =
                    "https://www.storefront.example/p/chats.html?id=" +
                            Uri.encode(chatId ?: "")
            }

            "announcement" -> {

                targetUrl =
                    "https://www.storefront.example/p/announcements.html"
            }
        }

        showTab(webViewHome)

        activeNavId = R.id.nav_home

        bottomNav.selectedItemId =
            R.id.nav_home

        // Same loading bookkeeping as performSearch: online loads with a skeleton, offline marks
        // Home failed so the error screen shows.
        if (isOnline()) {

            initializedTabs.add(webViewHome)
            failedWebViews.remove(webViewHome)
            loadingWebViews.add(webViewHome)

            showSkeleton(webViewHome, true)

            webViewHome.loadUrl(targetUrl)
        } else {

            failedWebViews.add(webViewHome)
            showTab(webViewHome)
        }

        Log.d(
            "MainActivity",
            "🔔 Notification clicked: $targetUrl"
        )
    }

    /**
     * On Android 13 and later, notifications need the runtime permission; the token is fetched now
     * if it is already granted, or in onRequestPermissionsResult after a grant. Older versions
     * fetch it right away.
     */
    private fun requestNotificationPermission() {

        if (Build.VERSION.SDK_INT >=
            Build.VERSION_CODES.TIRAMISU
        ) {

            val permission =
                Manifest.permission.POST_NOTIFICATIONS

            if (ContextCompat.checkSelfPermission(
                    this,
                    permission
                ) !=
                PackageManager.PERMISSION_GRANTED
            ) {

                ActivityCompat.requestPermissions(
                    this,
                    arrayOf(permission),
                    1001
                )
            } else {

                retrieveAndPassToken()
            }
        } else {

            retrieveAndPassToken()
        }
    }

    /**
     * Storage permissions are only requested below Android 10, under request code 1002.
     */
    private fun requestStoragePermissions() {

        if (Build.VERSION.SDK_INT <
            Build.VERSION_CODES.Q
        ) {

            if (ContextCompat.checkSelfPermission(
                    this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE
                ) !=
                PackageManager.PERMISSION_GRANTED
            ) {

                ActivityCompat.requestPermissions(
                    this,
                    arrayOf(
                        Manifest.permission.WRITE_EXTERNAL_STORAGE,
                        Manifest.permission.READ_EXTERNAL_STORAGE
                    ),
                    1002
                )
            }
        }
    }

    /**
     * Looks only at the first result of each request. Code 1001 fetches the messaging token on
     * grant; code 1002 reports the storage grant or denial with a toast.
     */
    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<out String>,
        grantResults: IntArray
    ) {

        super.onRequestPermissionsResult(
            requestCode,
            permissions,
            grantResults
        )

        when (requestCode) {

            1001 -> {

                if (
                    grantResults.isNotEmpty() &&
                    grantResults[0] ==
                    PackageManager.PERMISSION_GRANTED
                ) {

                    retrieveAndPassToken()
                }
            }

            1002 -> {

                if (
                    grantResults.isNotEmpty() &&
                    grantResults[0] ==
                    PackageManager.PERMISSION_GRANTED
                ) {

                    Toast.makeText(
                        this,
                        "Storage permission granted",
                        Toast.LENGTH_SHORT
                    ).show()
                } else {

                    Toast.makeText(
                        this,
                        "Storage permission denied. Uploads may fail.",
                        Toast.LENGTH_SHORT
                    ).show()
                }
            }
        }
    }

    /**
     * Fetches the messaging token and, on success, offers it to every WebView's page through
     * saveAndroidToken when the page defines that function. JSONObject.quote turns the token into
     * a JavaScript string literal. A failed fetch does nothing. It runs after every finished page
     * and when the page's JavaScript asks through the bridge.
     */
    fun retrieveAndPassToken() {

        FirebaseMessaging.getInstance()
            .token
            .addOnCompleteListener {

                if (it.isSuccessful) {

                    val token = it.result

                    runOnUiThread {

                        allWebViews.forEach { webView ->

                            webView.evaluateJavascript(
                                "if(typeof saveAndroidToken === 'function') { saveAndroidToken(${JSONObject.quote(token)}); }",
                                null
                            )
                        }
                    }
                }
            }
    }

    /**
     * Lists all Google accounts, not only previously authorized ones, and never auto-selects.
     * getCredential suspends inside lifecycleScope, so it is dropped if the activity is destroyed.
     * Every GetCredentialException is reported as a cancelled sign-in.
     */
    private fun launchGoogleSignIn() {

        val googleIdOption =
            GetGoogleIdOption.Builder()
                .setFilterByAuthorizedAccounts(false)
                .setServerClientId(WEB_CLIENT_ID)
                .setAutoSelectEnabled(false)
                .build()

        val request =
            GetCredentialRequest.Builder()
                .addCredentialOption(googleIdOption)
                .build()

        lifecycleScope.launch {

            try {

                val result =
                    credentialManager.getCredential(
                        this@MainActivity,
                        request
                    )

                handleGoogleSignInResult(result)
            } catch (e: GetCredentialException) {

                Toast.makeText(
                    this@MainActivity,
                    "Sign-in cancelled.",
                    Toast.LENGTH_SHORT
                ).show()
            }
        }
    }

    /**
     * Only a custom credential of the Google ID token type is handled; its ID token is passed to
     * handleNativeGoogleToken in the currently visible page if that function exists. Other
     * credential types are ignored.
     */
    private fun handleGoogleSignInResult(
        result: GetCredentialResponse
    ) {

        val credential =
            result.credential

        if (
            credential is CustomCredential &&
            credential.type ==
            GoogleIdTokenCredential.TYPE_GOOGLE_ID_TOKEN_CREDENTIAL
        ) {

            val googleIdTokenCredential =
                GoogleIdTokenCredential.createFrom(
                    credential.data
                )

            val idToken =
                googleIdTokenCredential.idToken

            currentWebView.evaluateJavascript(
                "if(typeof handleNativeGoogleToken === 'function') { handleNativeGoogleToken(${JSONObject.quote(idToken)}); }",
                null
            )
        }
    }

    /**
     * Called once per WebView from onCreate before any load. It sets scripting, storage and user
     * agent, the JavaScript bridge and cookies, then installs the file chooser, download and
     * navigation handlers that keep the shared state sets in step with each page load.
     */
    private fun setupWebView(webView: WebView) {

        webView.settings.apply {

            javaScriptEnabled = true
            domStorageEnabled = true
            setSupportMultipleWindows(false)

            userAgentString =
                "Mozilla/5.0 (Linux; Android 13; Pixel 7) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/116.0.0.0 Mobile Safari/537.36 PrilarioApp"
        }

        // Only methods marked @JavascriptInterface on WebAppInterface are reachable from page
        // script under the name AndroidPushBridge.
        webView.addJavascriptInterface(
            WebAppInterface(this),
            "AndroidPushBridge"
        )

        CookieManager.getInstance()
            .setAcceptThirdPartyCookies(
                webView,
                true
            )

        // Consuming the long press suppresses the WebView's own text-selection and context menu.
        webView.setOnLongClickListener { true }

        webView.isLongClickable = false

        webView.isVerticalScrollBarEnabled = false

        webView.isHorizontalScrollBarEnabled = false

        webView.webChromeClient =
            object : WebChromeClient() {

                // Any earlier pending callback is answered with null before the new one is stored,
                // so no callback is left unanswered. The page's own chooser intent is used when
                // available, otherwise a generic picker for any openable type. If nothing can
                // handle it, the callback gets null and is cleared. Returning true tells WebView
                // the callback will be answered.
                override fun onShowFileChooser(
                    view: WebView?,
                    filePathCallback: ValueCallback<Array<Uri>>,
                    fileChooserParams: FileChooserParams?
                ): Boolean {

                    uploadMessage?.onReceiveValue(null)

                    uploadMessage =
                        filePathCallback

                    val intent =
                        fileChooserParams?.createIntent()
                            ?: Intent(
                                Intent.ACTION_GET_CONTENT
                            ).apply {

                                addCategory(
                                    Intent.CATEGORY_OPENABLE
                                )

                                type = "*/*"
                            }

                    try {

                        startActivityForResult(
                            intent,
                            FILE_CHOOSER_REQUEST_CODE
                        )
                    } catch (e: Exception) {

                        uploadMessage?.onReceiveValue(
                            null
                        )

                        uploadMessage = null

                        Toast.makeText(
                            this@MainActivity,
                            "Unable to open file picker",
                            Toast.LENGTH_SHORT
                        ).show()
                    }

                    return true
                }
            }

        // Hands page downloads to the system DownloadManager (public Downloads folder)
        webView.setDownloadListener {

            downloadUrl,
            _,
            _,
            mimetype,
            _ ->

            try {
                val request =
                    DownloadManager.Request(Uri.parse(downloadUrl))

                request.setMimeType(mimetype)

                request.setNotificationVisibility(
                    DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED
                )

                request.setTitle("Downloading file...")

                // Prefixes the last URL path segment with the current millis, so repeated
                // downloads of the same file do not collide; a URL ending in invoice.pdf at millis
                // 123 is saved as prilario_123_invoice.pdf in Downloads.
                val fileName =
                    "${System.currentTimeMillis()}_${downloadUrl.substringAfterLast('/')}"

                request.setDestinationInExternalPublicDir(
                    Environment.DIRECTORY_DOWNLOADS,
                    "prilario_$fileName"
                )

                val downloadManager =
                    getSystemService(Context.DOWNLOAD_SERVICE) as DownloadManager

                downloadManager.enqueue(request)

                Toast.makeText(
                    this,
                    "Download started",
                    Toast.LENGTH_SHORT
                ).show()

            } catch (e: Exception) {

                Toast.makeText(
                    this,
                    "Download failed: ${e.message}",
                    Toast.LENGTH_SHORT
                ).show()
            }
        }

        webView.webViewClient =
            object : WebViewClient() {

                // Skips about:blank, which the error path loads. Each real page start clears the
                // failed mark, marks the WebView loading and restarts its 20-second timeout. For
                // the visible tab, a refresh hides the skeleton while the spinner shows, a
                // first-ever load shows it, and later navigations leave it as it is. The account
                // WebView also updates the root-page flag, hiding the footer off the root page.
                override fun onPageStarted(
                    view: WebView?,
                    url: String?,
                    favicon: Bitmap?
                ) {

                    if (url == "about:blank") return

                    failedWebViews.remove(webView)

                    loadingWebViews.add(webView)

                    startLoadingTimeout(webView)

                    val isRefreshing =
                        refreshingWebViews.contains(webView)

                    if (isRefreshing) {

                        if (webView == currentWebView) {
                            showSkeleton(webView, false)
                        }
                    } else if (!loadedTabs.contains(webView)) {

                        if (webView == currentWebView) {
                            showSkeleton(webView, true)
                        }
                    }

                    if (webView == webViewAccount) {
                        isOnAccountRootPage = isAccountRootUrl(url)
                        if (!isOnAccountRootPage) {
                            hideAccountFooter()
                        }
                    }

                    injectPremiumCSS(view)
                }

                // Skips about:blank, so a failed tab stays failed. A real finish releases the
                // splash, clears loading, refresh and timeout state, records the tab as loaded and
                // hides its skeleton and spinner. Cookies are flushed to persistent storage, the
                // token is offered to the page again, and the style is injected once more on the
                // finished document.
                override fun onPageFinished(
                    view: WebView?,
                    url: String?
                ) {

                    if (url == "about:blank") return

                    keepSplash = false

                    failedWebViews.remove(webView)

                    loadingWebViews.remove(webView)
                    loadedTabs.add(webView)

                    refreshingWebViews.remove(webView)

                    cancelLoadingTimeout(webView)

                    stopRefresh(webView)

                    showSkeleton(webView, false)

                    CookieManager.getInstance()
                        .flush()

                    retrieveAndPassToken()

                    injectPremiumCSS(view)
                }

                // Only main-frame errors count; failing images or scripts leave the page alone.
                // The tab is marked failed, its loading state is cleared and about:blank replaces
                // WebView's error page, which the start and finish callbacks ignore. The error
                // screen appears now only for the visible tab; other tabs show it when showTab
                // next selects them.
                override fun onReceivedError(
                    view: WebView?,
                    request: WebResourceRequest?,
                    error: WebResourceError?
                ) {

                    val isMain =
                        request?.isForMainFrame == true

                    if (isMain) {

                        failedWebViews.add(webView)

                        loadingWebViews.remove(webView)

                        refreshingWebViews.remove(webView)

                        cancelLoadingTimeout(webView)

                        stopRefresh(webView)

                        webView.stopLoading()
                        webView.loadUrl("about:blank")

                        if (webView == currentWebView) {

                            allContainers.forEach {
                                it.visibility = View.GONE
                            }

                            errorScreen.visibility =
                                View.VISIBLE
                        }
                    }
                }

                // Returning true keeps the URL out of the WebView. Google sign-in URLs start the
                // native credential flow instead. Other links stay in the WebView only for the
                // in-app hosts, and anything else opens externally with launch errors ignored.
                // isWhatsApp and isFacebook links go to a matching app when one resolves,
                // otherwise a toast is shown and the link is opened anyway.
                override fun shouldOverrideUrlLoading(
                    view: WebView?,
                    request: WebResourceRequest?
                ): Boolean {

                    val url =
                        request?.url?.toString()
                            ?: return false

                    if (
                        url.contains("accounts.google.com") ||
                        url.contains("firebaseapp.com/__/auth/handler")
                    ) {

                        launchGoogleSignIn()

                        return true
                    }

                    val isWhatsApp =
                        url.contains("whatsapp.com") ||
                                url.contains("wa.me") ||
                                url.startsWith("whatsapp:")

                    val isFacebook =
                        url.contains("facebook.com") ||
                                url.contains("fb.me") ||
                                url.startsWith("fb:")

                    if (
                        !isWhatsApp &&
                        !isFacebook
                    ) {

                        if (isInAppHost(request.url?.host)) {

                            return false
                        }

                        try {

                            startActivity(
                                Intent(
                                    Intent.ACTION_VIEW,
                                    url.toUri()
                                )
                            )
                        } catch (_: Exception) {
                        }

                        return true
                    }

                    val appName =
                        if (isWhatsApp) "WhatsApp"
                        else "Facebook"

                    val intent =
                        Intent(
                            Intent.ACTION_VIEW,
                            url.toUri()
                        )

                    val resolveInfo =
                        packageManager
                            .resolveActivity(
                                intent,
                                PackageManager.MATCH_DEFAULT_ONLY
                            )

                    // A resolver whose package name contains "browser" or "chrome" is treated as
                    // the app not being installed; no resolver at all gives false.
                    val isInstalled =
                        resolveInfo?.activityInfo?.packageName
                            ?.let {
                                !it.contains("browser") &&
                                        !it.contains("chrome")
                            } ?: false

                    if (isInstalled) {

                        startActivity(intent)
                    } else {

                        Toast.makeText(
                            this@MainActivity,
                            "You don't have $appName installed",
                            Toast.LENGTH_SHORT
                        ).show()

                        startActivity(
                            Intent(
                                Intent.ACTION_VIEW,
                                url.toUri()
                            )
                        )
                    }

                    return true
                }
            }
    }

    /**
     * Matches case-insensitively when the host equals a listed domain or ends with a dot plus it.
     * A subdomain passes, while a host that merely ends in the same letters without the dot does
     * not. Null or blank hosts never match.
     */
    private fun isInAppHost(host: String?): Boolean {
        if (host.isNullOrBlank()) return false
        val h = host.lowercase()
        return listOf("storefront.example", "blogspot.com").any { domain ->
            h == domain || h.endsWith(".$domain")
        }
    }

    /**
     * The id check makes repeated calls harmless, so it can run at both page start and finish,
     * adding a single style element. JSONObject.quote embeds the CSS as a JavaScript string
     * literal.
     */
    private fun injectPremiumCSS(view: WebView?) {

        // Adds the native style block once per page
        val premiumCss =
            "* { -webkit-tap-highlight-color: transparent !important; }"

        val js =
            "javascript:(function(){" +
                    "var s=document.getElementById('prilarioNativeStyle');" +
                    "if(!s){s=document.createElement('style');s.id='prilarioNativeStyle';s.innerHTML=${JSONObject.quote(premiumCss)};document.head.appendChild(s);}" +
                    "})();"

        view?.evaluateJavascript(js, null)
    }

    /**
     * Only handles the file-chooser request, and only while a callback is pending. A successful
     * pick passes the parsed URIs, and cancellation passes null. The callback is cleared either
     * way so the next chooser starts fresh.
     */
    override fun onActivityResult(
        requestCode: Int,
        resultCode: Int,
        data: Intent?
    ) {

        super.onActivityResult(
            requestCode,
            resultCode,
            data
        )

        if (
            requestCode ==
            FILE_CHOOSER_REQUEST_CODE
        ) {

            if (
                uploadMessage == null
            ) return

            val results =
                if (
                    resultCode ==
                    RESULT_OK
                ) {

                    WebChromeClient.FileChooserParams
                        .parseResult(
                            resultCode,
                            data
                        )
                } else null

            uploadMessage?.onReceiveValue(
                results
            )

            uploadMessage = null
        }
    }

    /**
     * Un-posts the loading timeouts and the hint runnable, cancels a running APK download, and
     * destroys each WebView after stopping it and detaching its chrome client, before the
     * superclass teardown.
     */
    override fun onDestroy() {

        loadingTimeouts.values.forEach {
            handler.removeCallbacks(it)
        }

        loadingTimeouts.clear()

        handler.removeCallbacks(
            placeholderRunnable
        )

        currentDownloadTask?.cancel()
        currentDownloadTask = null

        allWebViews.forEach {
            it.stopLoading()
            it.webChromeClient = null
            it.destroy()
        }

        super.onDestroy()
    }

    // ── JavaScript Interface ──
    inner class WebAppInterface(
        private val context: Context
    ) {

        @JavascriptInterface
        fun requestTokenUpdate() {

            retrieveAndPassToken()
        }
    }
}
