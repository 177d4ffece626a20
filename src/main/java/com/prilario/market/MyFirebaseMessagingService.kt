/*
 * Receives Firebase Cloud Messaging callbacks. A new token is written to the signed-in user's
 * Firestore document under pushToken. Each incoming data message becomes a high-priority
 * notification that reopens MainActivity. The message's data map flows from onMessageReceived
 * through showNotification into Intent extras, so MainActivity reads the same keys (link, chatId,
 * orderId, type) plus a notification_click flag. On Android O and later, the channel is created
 * again before every post.
 */
package com.prilario.market

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.media.RingtoneManager
import android.os.Build
import android.util.Log

import androidx.core.app.NotificationCompat
import androidx.core.content.ContextCompat

import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.firestore.FirebaseFirestore
import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage

class MyFirebaseMessagingService : FirebaseMessagingService() {

    companion object {
        private const val CHANNEL_ID = "prilario_channel"
        private const val TAG = "FCMService"
    }

    override fun onNewToken(token: String) {
        super.onNewToken(token)
        Log.d(TAG, "🔥 New FCM Token: $token")

        // A token refreshed while nobody is signed in is only logged, not stored. update also
        // fails when the users document does not exist yet, and that failure is only logged too.
        val user = FirebaseAuth.getInstance().currentUser
        if (user != null) {
            FirebaseFirestore.getInstance().collection("users")
                .document(user.uid)
                .update("pushToken", token)
                .addOnSuccessListener {
                    Log.d(TAG, "✅ Token saved")
                }
                .addOnFailureListener { e ->
                    Log.e(TAG, "❌ Failed: ${e.message}")
                }
        }
    }

    override fun onMessageReceived(remoteMessage: RemoteMessage) {
        Log.d(TAG, "📨 Message received!")

        val data = remoteMessage.data
        // Only the data map is read. A missing title or body falls back to fixed text, while the
        // other keys stay null and are later left out of the Intent.
        val title = data["title"] ?: "Prilario Market"
        val body = data["body"] ?: "New message"
        val chatId = data["chatId"]
        val orderId = data["orderId"]
        val type = data["type"]
        val link = data["link"]

        Log.d(TAG, "📩 Title: $title")
        Log.d(TAG, "📩 Body: $body")
        Log.d(TAG, "📩 ChatId: $chatId")
        Log.d(TAG, "📩 OrderId: $orderId")
        Log.d(TAG, "📩 Link: $link")

        showNotification(title, body, chatId, orderId, type, link)
    }

    private fun showNotification(title: String, body: String, chatId: String?, orderId: String?, type: String?, link: String?) {
        val intent = Intent(this, MainActivity::class.java).apply {
            // CLEAR_TOP together with SINGLE_TOP reuses a MainActivity already on top, which then
            // receives these extras through onNewIntent instead of being recreated.
            addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP)
            putExtra("notification_click", true)
            if (link != null) putExtra("link", link)
            if (chatId != null) putExtra("chatId", chatId)
            if (orderId != null) putExtra("orderId", orderId)
            if (type != null) putExtra("type", type)
        }

        // The current time as request code gives each notification its own PendingIntent, with its
        // own extras; ONE_SHOT lets it fire only once.
        val pendingIntent = PendingIntent.getActivity(
            this,
            System.currentTimeMillis().toInt(),
            intent,
            PendingIntent.FLAG_ONE_SHOT or PendingIntent.FLAG_IMMUTABLE
        )

        // Channels exist only from API 26. Creating a channel whose ID already exists does not
        // reset its settings, so repeating this call for each notification is harmless.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val channel = NotificationChannel(
                CHANNEL_ID,
                "Prilario Market",
                NotificationManager.IMPORTANCE_HIGH
            ).apply {
                description = "Prilario Market notifications"
                enableVibration(true)
            }
            val nm = getSystemService(NotificationManager::class.java)
            nm?.createNotificationChannel(channel)
        }

        val sound = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION)

        val notification = NotificationCompat.Builder(this, CHANNEL_ID)
            .setSmallIcon(R.drawable.ic_notification)
            .setContentTitle(title)
            .setContentText(body)
            .setAutoCancel(true)
            .setSound(sound)
            .setPriority(NotificationCompat.PRIORITY_HIGH)
            .setContentIntent(pendingIntent)
            .setStyle(NotificationCompat.BigTextStyle().bigText(body))
            .setColor(ContextCompat.getColor(this, R.color.purple_500))
            .build()

        val nm = getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        // The current millisecond time, cut to Int, is the notification ID, so separate messages
        // normally appear side by side instead of replacing each other.
        nm.notify(System.currentTimeMillis().toInt(), notification)

        Log.d(TAG, "✅ Notification shown")
    }
}
