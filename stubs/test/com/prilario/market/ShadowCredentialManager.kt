// Stand-in for the device's credential service: a Robolectric shadow of the framework's
// android.credentials.CredentialManager, which never answers under Robolectric (compiled for tests
// only). It answers "no credential" unless a test's own call gives it a Google ID token.
package com.prilario.market

import android.content.Context
import android.credentials.Credential
import android.credentials.CredentialManager
import android.credentials.GetCredentialException
import android.credentials.GetCredentialRequest
import android.credentials.GetCredentialResponse
import android.os.CancellationSignal
import android.os.OutcomeReceiver
import com.google.android.libraries.identity.googleid.GoogleIdTokenCredential
import java.util.concurrent.Executor
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.Resetter

@Implements(CredentialManager::class)
class ShadowCredentialManager {

    @Implementation
    fun getCredential(
        context: Context,
        request: GetCredentialRequest,
        cancellationSignal: CancellationSignal?,
        executor: Executor,
        callback: OutcomeReceiver<GetCredentialResponse, GetCredentialException>
    ) {
        val idToken = googleIdToken
        // The request and cancellationSignal are ignored: any request gets the given Google token,
        // and cancelling never stops the callback.
        executor.execute {
            if (idToken == null) {
                callback.onError(GetCredentialException(GetCredentialException.TYPE_NO_CREDENTIAL, "No credential"))
            } else {
                val data = GoogleIdTokenCredential.Builder().setId("user@example.com").setIdToken(idToken).build().data
                callback.onResult(
                    GetCredentialResponse(Credential(GoogleIdTokenCredential.TYPE_GOOGLE_ID_TOKEN_CREDENTIAL, data))
                )
            }
        }
    }

    companion object {
        private var googleIdToken: String? = null

        /** The account that the next sign-in finds; null (the default) means none. */
        @JvmStatic
        fun giveGoogleIdToken(idToken: String?) {
            googleIdToken = idToken
        }

        @Resetter
        @JvmStatic
        fun reset() {
            googleIdToken = null
        }
    }
}
