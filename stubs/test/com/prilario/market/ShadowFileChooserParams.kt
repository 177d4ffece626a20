// Stand-in for the device's WebView provider in tests: a Robolectric shadow of
// WebChromeClient.FileChooserParams, whose parseResult the provider answers and Robolectric has no
// provider for (compiled for tests only). A picker's OK result gives its one picked file.
package com.prilario.market

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.webkit.WebChromeClient
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements

@Implements(WebChromeClient.FileChooserParams::class)
class ShadowFileChooserParams {

    companion object {
        /**
         * Several files sent as ClipData are ignored here, though the provider returns them all.
         */
        @Implementation
        @JvmStatic
        fun parseResult(resultCode: Int, data: Intent?): Array<Uri>? =
            data?.data?.takeIf { resultCode == Activity.RESULT_OK }?.let { arrayOf(it) }
    }
}
