/*
 * Turns incoming push messages into system notifications and registers refreshed push tokens for
 * the current session. The message's data map picks the path: an app update opens a download URL,
 * and anything else opens MyRequestsActivity. Token uploads run on a scope owned by the service.
 * Its SupervisorJob stops one failed upload from cancelling the others.
 */
package com.example.media

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Intent
import android.net.Uri
import android.os.Build
import androidx.core.app.NotificationCompat
import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch

/**
 * Push meldingen naar de app-gebruiker via FCM.
 */
class MediaFirebaseMessagingService : FirebaseMessagingService() {
    private val serviceScope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    override fun onMessageReceived(message: RemoteMessage) {
        val title = message.notification?.title ?: getString(R.string.app_name)
        // Messages without a notification body are dropped, so data-only pushes never show
        // anything; a missing title falls back to the app name.
        message.notification?.body?.let { body ->
            showNotification(title, body, message.data)
        }
    }

    override fun onNewToken(token: String) {
        // A token is registered only against an existing session: a null or blank session id, or a
        // blank token, returns before any network work starts.
        val sessionId = AuthRepository.sessionId()?.trim().orEmpty()
        if (sessionId.isEmpty() || token.isBlank()) return
        serviceScope.launch {
            MovieRequestRepository.registerPushToken(sessionId, token)
        }
    }

    private fun showNotification(title: String, body: String, data: Map<String, String>) {
        val channelId = if (data["type"] == "app_update") "app_updates" else "movie_requests"
        val manager = getSystemService(NotificationManager::class.java)
        // Notification channels exist only from API 26. Creating an existing channel again has no
        // effect, so this runs for every notification.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val channelName = if (data["type"] == "app_update") {
                getString(R.string.app_update_notification_channel)
            } else {
                "Filmverzoekjes"
            }
            val channel = NotificationChannel(channelId, channelName, NotificationManager.IMPORTANCE_DEFAULT)
            manager.createNotificationChannel(channel)
        }

        val isAppUpdate = data["type"] == "app_update"
        val downloadUrl = AppUpdateHelper.resolveDownloadUrl(data["download_url"])
        val movieId = data["movie_id"]?.toIntOrNull()
        val intent = when {
            isAppUpdate -> Intent(Intent.ACTION_VIEW, Uri.parse(downloadUrl))
            movieId != null && movieId > 0 -> Intent(this, MyRequestsActivity::class.java)
            else -> Intent(this, MyRequestsActivity::class.java)
        }.apply {
            // CLEAR_TOP reuses an existing MyRequestsActivity in the back stack. The update intent
            // opens an outside viewer and also gets NEW_TASK.
            flags = Intent.FLAG_ACTIVITY_CLEAR_TOP
            if (isAppUpdate) {
                flags = flags or Intent.FLAG_ACTIVITY_NEW_TASK
            }
        }
        // The update action below uses request code 1, so its PendingIntent never matches this one
        // with code 0.
        val pendingIntent = PendingIntent.getActivity(
            this,
            0,
            intent,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE,
        )

        val builder = NotificationCompat.Builder(this, channelId)
            .setSmallIcon(R.mipmap.ic_launcher)
            .setContentTitle(title)
            .setContentText(body)
            .setContentIntent(pendingIntent)
            .setAutoCancel(true)

        if (isAppUpdate) {
            val downloadIntent = Intent(Intent.ACTION_VIEW, Uri.parse(downloadUrl)).apply {
                flags = Intent.FLAG_ACTIVITY_NEW_TASK
            }
            val downloadPending = PendingIntent.getActivity(
                this,
                1,
                downloadIntent,
                PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE,
            )
            builder.addAction(
                0,
                getString(R.string.app_update_notification_action),
                downloadPending,
            )
        }

        // The id comes from the current time, so each notification gets its own slot instead of
        // replacing the last. For example, 4294967300 % 2147483647 gives 6, which always fits in
        // an Int.
        val notificationId = (System.currentTimeMillis() % Int.MAX_VALUE).toInt()
        manager.notify(notificationId, builder.build())
    }
}
