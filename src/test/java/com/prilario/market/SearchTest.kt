/*
 * Checks the search box on MainActivity. A blank query leaves the shown tab and the home URL
 * alone. A real query is trimmed, percent-encoded and loaded in home, with the home tab brought to
 * front. The field's hint moves to the next keyword every three seconds, but only while the field
 * is empty.
 */
package com.prilario.market

import android.view.inputmethod.EditorInfo
import android.widget.Button
import android.widget.EditText
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Jobs 3 and 4: the search field and its rotating hint. */
@RunWith(RobolectricTestRunner::class)
class SearchTest {

    @Test
    fun searchLoadsTheEncodedQueryInHomeAndAnEmptyFieldDoesNothing() {
        val activity = startMainActivity()
        val field = activity.findViewById<EditText>(R.id.et_search)
        val button = activity.findViewById<Button>(R.id.btn_search)
        activity.pick(R.id.nav_cart)

        // The field is empty, so the click must change nothing: the cart tab stays shown and home
        // keeps HOME_URL.
        button.performClick()
        assertTrue(activity.shown(R.id.container_cart))
        assertEquals(HOME_URL, activity.web(R.id.webview_home).lastLoadedUrl)

        field.setText(" red shoes & bags ")
        button.performClick()
        assertTrue(activity.shown(R.id.container_home))
        // " red shoes & bags " is trimmed first. Spaces then become %20 and & becomes %26, so the
        // ampersand is not read as a query separator.
        assertEquals("$HOME_URL/search?q=red%20shoes%20%26%20bags", activity.web(R.id.webview_home).lastLoadedUrl)

        field.setText("tv")
        field.onEditorAction(EditorInfo.IME_ACTION_SEARCH)
        assertEquals("$HOME_URL/search?q=tv", activity.web(R.id.webview_home).lastLoadedUrl)
    }

    @Test
    fun hintMovesToTheNextKeywordEveryThreeSecondsWhileTheFieldIsEmpty() {
        val field = startMainActivity().findViewById<EditText>(R.id.et_search)
        assertEquals("📱 Smartphones", field.hint)

        idleFor(3000)
        assertEquals("⌚ Smartwatches", field.hint)

        // Any text in the field stops the rotation, so three more seconds leave the hint
        // unchanged.
        field.setText("x")
        idleFor(3000)
        assertEquals("⌚ Smartwatches", field.hint)
    }
}
