// Stand-in for Firebase Auth (a sign-in service, not rebuilt), with only the members that
// MyFirebaseMessagingService calls: nobody is signed in; only a test's own call sets currentUser.
package com.google.firebase.auth

class FirebaseAuth private constructor() {

    /**
     * Settable here, unlike the SDK, where currentUser is read-only.
     */
    var currentUser: FirebaseUser? = null

    companion object {
        private val instance = FirebaseAuth()

        @JvmStatic
        fun getInstance() = instance
    }
}

class FirebaseUser(val uid: String)
