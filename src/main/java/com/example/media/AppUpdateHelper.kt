/*
 * Downloads an update APK through the system DownloadManager into the app's external Downloads
 * folder under one fixed file name, and drives the install afterwards. startDownload stores the
 * download id and resets the state flags in a private SharedPreferences file.
 * handleDownloadComplete acts only on that stored id: it checks the final status, marks the APK
 * ready, and on the main thread either sends the user to the install-permission settings or posts
 * an install notification and opens the installer. retryPendingInstall opens the installer later,
 * once the APK is ready and permission is granted. If enqueueing fails, the URL is opened in a
 * browser instead.
 */
package com.example.media

import android.app.DownloadManager
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.os.Environment
import android.os.Handler
import android.os.Looper
import android.provider.Settings
import android.widget.Toast

import androidx.core.app.NotificationCompat
import androidx.core.content.FileProvider

import java.io.File

/**
 * App-update downloader met installatiefase via DownloadManager.
 */
object AppUpdateHelper {
    /**
     * startDownload's destination, the delete before enqueueing, and apkFile() all rely on this
     * single name.
     */
    private const val APK_FILE_NAME = "Media-update.apk"
    const val DEFAULT_DOWNLOAD_URL = "https://media-updates.example/Media.apk"

    /**
     * State lives in SharedPreferences so that it persists between enqueueing a download and its
     * completion, even across process restarts.
     */
    private const val PREFS = "app_update"
    private const val KEY_DOWNLOAD_ID = "pending_download_id"
    /**
     * Set true only after a successful download and reset to false by each new startDownload; it
     * gates every install attempt.
     */
    private const val KEY_APK_READY = "apk_ready"
    private const val KEY_WAITING_PERMISSION = "waiting_install_permission"
    /**
     * Set when the APK becomes ready, and read and cleared by callers through shouldShowReadyHint
     * and clearReadyHint.
     */
    private const val KEY_SHOW_READY_HINT = "show_ready_hint"

    private const val INSTALL_CHANNEL_ID = "app_update_install"
    /**
     * Fixed id, so each new ready notification replaces the previous one.
     */
    private const val INSTALL_NOTIFICATION_ID = 7201

    /**
     * Null, empty or whitespace-only input gives DEFAULT_DOWNLOAD_URL; otherwise the trimmed value
     * is used, so " a " becomes "a".
     */
    fun resolveDownloadUrl(serverUrl: String?): String {
        val trimmed = serverUrl?.trim().orEmpty()
        return trimmed.ifBlank { DEFAULT_DOWNLOAD_URL }
    }

    /**
     * Returns false when the flag was never written.
     */
    fun shouldShowReadyHint(context: Context): Boolean =
        context.applicationContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
            .getBoolean(KEY_SHOW_READY_HINT, false)

    fun clearReadyHint(context: Context) {
        context.applicationContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
            .edit()
            .putBoolean(KEY_SHOW_READY_HINT, false)
            .apply()
    }

    /** Downloaden zichtbaar maken (notificatie/toast) via DownloadManager. */
    fun startDownload(context: Context, url: String = DEFAULT_DOWNLOAD_URL) {
        val appContext = context.applicationContext
        // Resolved again so that a blank argument still falls back to the default URL.
        val downloadUrl = resolveDownloadUrl(url)
        // Any exception while building or enqueueing the request ends in openInBrowser with the
        // same resolved URL.
        try {
            val downloadRequest =
                DownloadManager.Request(Uri.parse(downloadUrl)).apply {
                    setTitle(appContext.getString(R.string.app_update_download_title))
                    setDescription(appContext.getString(R.string.app_update_download_desc))
                    setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED)
                    setMimeType("application/vnd.android.package-archive")
                    setAllowedOverMetered(true)
                    setAllowedOverRoaming(true)
                    // Same folder and name that apkFile() later reads for the install.
                    setDestinationInExternalFilesDir(
                        appContext,
                        Environment.DIRECTORY_DOWNLOADS,
                        APK_FILE_NAME,
                    )
                }
            // An earlier update's file is removed first: DownloadManager would give the new one
            // another name, and the install reads the fixed name.
            apkFile(appContext).delete()
            val dm = appContext.getSystemService(Context.DOWNLOAD_SERVICE) as DownloadManager
            // The returned id is stored so that handleDownloadComplete ignores completions of
            // other downloads.
            val downloadId = dm.enqueue(downloadRequest)
            // Clears ready state left by an earlier download, so no install starts while the new
            // file is still being written.
            appContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
                .edit()
                .putLong(KEY_DOWNLOAD_ID, downloadId)
                .putBoolean(KEY_APK_READY, false)
                .putBoolean(KEY_WAITING_PERMISSION, false)
                .putBoolean(KEY_SHOW_READY_HINT, false)
                .apply()
            Toast.makeText(
                appContext,
                R.string.app_update_download_started,
                Toast.LENGTH_LONG,
            ).show()
        } catch (_: Exception) {
            openInBrowser(appContext, downloadUrl)
        }
    }

    fun handleDownloadComplete(context: Context, completedId: Long) {
        val appContext = context.applicationContext
        val prefs = appContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        // Defaults to -1 when no download is pending, which matches no real id.
        val pendingId = prefs.getLong(KEY_DOWNLOAD_ID, -1L)
        if (completedId != pendingId) return

        val dm = appContext.getSystemService(Context.DOWNLOAD_SERVICE) as DownloadManager
        val query = DownloadManager.Query().setFilterById(completedId)
        // use is inline, so the returns inside exit this whole method, and the cursor is still
        // closed.
        dm.query(query).use { cursor ->
            if (!cursor.moveToFirst()) return
            val status = cursor.getInt(cursor.getColumnIndexOrThrow(DownloadManager.COLUMN_STATUS))
            // Any non-successful status clears the stored id, so a later event for the same id is
            // ignored.
            if (status != DownloadManager.STATUS_SUCCESSFUL) {
                prefs.edit().remove(KEY_DOWNLOAD_ID).apply()
                // Toasts are posted to the main looper so they show no matter which thread calls
                // this method.
                mainHandler.post {
                    Toast.makeText(appContext, R.string.app_update_download_failed, Toast.LENGTH_LONG).show()
                }
                return
            }
        }
        // Reached only when the status was successful.
        prefs.edit()
            .putBoolean(KEY_APK_READY, true)
            .putBoolean(KEY_SHOW_READY_HINT, true)
            .apply()
        // The UI work and activity starts in onDownloadReady run on the main thread.
        mainHandler.post { onDownloadReady(appContext) }
    }

    fun retryPendingInstall(context: Context) {
        val appContext = context.applicationContext
        val prefs = appContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        // Both checks are repeated inside tryOpenInstallerSilently, so calling this method
        // repeatedly is harmless.
        if (!prefs.getBoolean(KEY_APK_READY, false)) return
        if (!hasInstallPermission(appContext)) return
        tryOpenInstallerSilently(appContext)
    }

    /**
     * Bound to the main looper; created when the object is first initialized, before any method
     * can use it.
     */
    private val mainHandler = Handler(Looper.getMainLooper())

    private fun onDownloadReady(context: Context) {
        // Without permission, no notification is posted and the installer is not opened;
        // retryPendingInstall can open it once the user grants permission.
        if (!hasInstallPermission(context)) {
            context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
                .edit()
                .putBoolean(KEY_WAITING_PERMISSION, true)
                .apply()
            Toast.makeText(
                context,
                R.string.app_update_download_ready_toast,
                Toast.LENGTH_LONG,
            ).show()
            requestInstallPermission(context)
            return
        }
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
            .edit()
            .putBoolean(KEY_WAITING_PERMISSION, false)
            .apply()
        val apkFile = apkFile(context)
        // If the file is missing despite a successful status, a failure toast is shown while the
        // ready flag stays true.
        if (!apkFile.isFile) {
            Toast.makeText(context, R.string.app_update_download_failed, Toast.LENGTH_LONG).show()
            return
        }
        // getUriForFile throws if no FileProvider with this authority covers the file's folder.
        val apkUri =
            FileProvider.getUriForFile(
                context,
                "${context.packageName}.fileprovider",
                apkFile,
            )
        // The notification offers a way to install later, even when the direct launch below does
        // nothing.
        showInstallReadyNotification(context, apkUri)
        Toast.makeText(
            context,
            R.string.app_update_download_ready_toast,
            Toast.LENGTH_LONG,
        ).show()
        // Rechecks the ready flag, permission and file, then starts the installer directly.
        tryOpenInstallerSilently(context)
    }

    /** Opent de installer direct als de APK klaar is en installeren is toegestaan. */
    private fun tryOpenInstallerSilently(context: Context) {
        val appContext = context.applicationContext
        val prefs = appContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        if (!prefs.getBoolean(KEY_APK_READY, false)) return
        if (!hasInstallPermission(appContext)) return
        val apkFile = apkFile(appContext)
        if (!apkFile.isFile) return
        val apkUri =
            FileProvider.getUriForFile(
                appContext,
                "${appContext.packageName}.fileprovider",
                apkFile,
            )
        // A failure to start the installer is ignored; the install notification, when one was
        // posted, remains.
        try {
            val intent = Intent(Intent.ACTION_VIEW).apply {
                setDataAndType(apkUri, "application/vnd.android.package-archive")
                // Lets the installer read the content URI, which it could not open otherwise.
                addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
                // Required because the activity is started from the application context rather
                // than from an Activity.
                addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            }
            appContext.startActivity(intent)
        } catch (_: Exception) {
            // Fout stil negeren.
        }
    }

    /**
     * Points at the same file that startDownload downloads to.
     */
    private fun apkFile(context: Context): File =
        File(context.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS), APK_FILE_NAME)

    private fun showInstallReadyNotification(context: Context, apkUri: Uri) {
        val manager = context.getSystemService(NotificationManager::class.java)
        // Channels exist only from Android O onward; recreating an existing channel keeps its
        // importance and updates only its name and description.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val channel =
                NotificationChannel(
                    INSTALL_CHANNEL_ID,
                    context.getString(R.string.app_update_notification_channel),
                    NotificationManager.IMPORTANCE_HIGH,
                ).apply {
                    description = context.getString(R.string.app_update_ready_big_text)
                }
            manager.createNotificationChannel(channel)
        }

        val installIntent = Intent(Intent.ACTION_VIEW).apply {
            setDataAndType(apkUri, "application/vnd.android.package-archive")
            addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
            addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        }
        // Request code 0 with FLAG_UPDATE_CURRENT reuses one PendingIntent and updates it with the
        // latest intent; FLAG_IMMUTABLE keeps other apps from changing it.
        val pending = PendingIntent.getActivity(
            context,
            0,
            installIntent,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE,
        )

        // Tapping the notification and pressing its button both fire the same install intent, and
        // auto-cancel removes the notification on tap.
        val notification =
            NotificationCompat.Builder(context, INSTALL_CHANNEL_ID)
                .setSmallIcon(R.mipmap.ic_launcher)
                .setContentTitle(context.getString(R.string.app_update_ready_title))
                .setContentText(context.getString(R.string.app_update_ready_text))
                .setStyle(
                    NotificationCompat.BigTextStyle()
                        .bigText(context.getString(R.string.app_update_ready_big_text)),
                )
                .setPriority(NotificationCompat.PRIORITY_HIGH)
                .setAutoCancel(true)
                .setContentIntent(pending)
                .addAction(0, context.getString(R.string.app_update_install_button), pending)
                .build()

        manager.notify(INSTALL_NOTIFICATION_ID, notification)
    }

    private fun hasInstallPermission(context: Context): Boolean {
        // Only from Android O is permission to install unknown apps granted per app; on older
        // versions this returns true.
        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            context.packageManager.canRequestPackageInstalls()
        } else {
            true
        }
    }

    /**
     * Shows a hint, then opens this app's page of the unknown-sources settings; if that screen
     * cannot be started, a failure toast is shown instead.
     */
    private fun requestInstallPermission(context: Context) {
        try {
            Toast.makeText(
                context,
                R.string.app_update_install_permission,
                Toast.LENGTH_LONG,
            ).show()
            val settingsIntent =
                Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES).apply {
                    data = Uri.parse("package:${context.packageName}")
                    addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                }
            context.startActivity(settingsIntent)
        } catch (_: Exception) {
            Toast.makeText(context, R.string.app_update_install_failed, Toast.LENGTH_LONG).show()
        }
    }

    fun openInBrowser(context: Context, url: String = DEFAULT_DOWNLOAD_URL) {
        // A blank URL again falls back to the default; if no app can handle the view intent, a
        // failure toast is shown.
        val downloadUrl = resolveDownloadUrl(url)
        try {
            val intent =
                Intent(Intent.ACTION_VIEW, Uri.parse(downloadUrl)).apply {
                    addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                }
            context.startActivity(intent)
        } catch (_: Exception) {
            Toast.makeText(context, R.string.app_update_download_failed, Toast.LENGTH_LONG).show()
        }
    }
}
