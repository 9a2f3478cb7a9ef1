package com.example.media

import android.Manifest
import android.app.Activity
import android.content.Context
import android.content.pm.PackageManager
import android.os.Build
import android.widget.Toast
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat

/**
 * Meldingen-toestemming (Android 13+) voor de afspeelmelding van de muziek.
 */
object NotificationPermission {
    private const val REQUEST_CODE_MUSIC = 4101

    fun ensureForMusic(context: Context) {
        // Before API 33 notifications need no runtime permission.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) return
        if (ContextCompat.checkSelfPermission(context, Manifest.permission.POST_NOTIFICATIONS) ==
            PackageManager.PERMISSION_GRANTED
        ) {
            return
        }
        // Only an activity can show the system dialog; elsewhere the user gets a hint.
        if (context is Activity) {
            ActivityCompat.requestPermissions(
                context,
                arrayOf(Manifest.permission.POST_NOTIFICATIONS),
                REQUEST_CODE_MUSIC,
            )
        } else {
            Toast.makeText(context, R.string.music_notification_permission_hint, Toast.LENGTH_LONG).show()
        }
    }
}
