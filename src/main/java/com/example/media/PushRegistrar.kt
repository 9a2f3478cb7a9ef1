/*
 * Sends this device's Firebase Cloud Messaging token to the server for the signed-in session,
 * first asking for the notification permission on Android 13 and later. The permission request
 * does not wait for an answer, so registration goes ahead whether or not it is granted.
 */
package com.example.media

import android.Manifest
import android.content.pm.PackageManager
import android.os.Build
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import com.google.firebase.messaging.FirebaseMessaging
import kotlin.coroutines.resume
import kotlinx.coroutines.suspendCancellableCoroutine

object PushRegistrar {
    suspend fun registerToken(activity: AppCompatActivity) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            val granted = ContextCompat.checkSelfPermission(
                activity,
                Manifest.permission.POST_NOTIFICATIONS
            ) == PackageManager.PERMISSION_GRANTED
            if (!granted) {
                activity.requestPermissions(arrayOf(Manifest.permission.POST_NOTIFICATIONS), 9001)
            }
        }
        val sessionId = AuthRepository.sessionId()?.trim().orEmpty()
        // Without a non-blank session id nothing is fetched or sent.
        if (sessionId.isEmpty()) return
        try {
            // A failed token fetch resumes with null and ends the call here, and any exception
            // from fetching or registering is swallowed.
            val token = fetchFcmToken() ?: return
            MovieRequestRepository.registerPushToken(sessionId, token)
        } catch (_: Exception) {
        }
    }

    private suspend fun fetchFcmToken(): String? = suspendCancellableCoroutine { cont ->
        FirebaseMessaging.getInstance().token
            .addOnCompleteListener { task ->
                if (task.isSuccessful) cont.resume(task.result) else cont.resume(null)
            }
    }
}
