package com.example.media

import android.app.Activity
import android.app.Application
import android.os.Bundle
import androidx.media3.exoplayer.ExoPlayer
import kotlinx.coroutines.MainScope
import okhttp3.OkHttpClient

/** App-start: gedeelde HTTP-client, sessie-opslag, muziekspeler en sessiecontrole bij terugkeer. */
class MediaApp : Application() {
    /** De gedeelde client van [AppHttp]. */
    val backendHttpClient: OkHttpClient
        get() = AppHttp.get()

    private var player: ExoPlayer? = null

    /** Eén speler voor de muziek; na [releaseMusicSession] komt er een nieuwe. */
    val musicPlayer: ExoPlayer
        get() = player ?: ExoPlayer.Builder(this).build().also { player = it }

    private val appScope = MainScope()
    private var startedActivities = 0

    override fun onCreate() {
        super.onCreate()
        AppHttp.install(OkHttpClient())
        AuthRepository.init(this)
        registerActivityLifecycleCallbacks(object : ActivityLifecycleCallbacks {
            override fun onActivityStarted(activity: Activity) {
                // De eerste zichtbare activity: de app komt op de voorgrond.
                if (startedActivities++ == 0) SessionGuard.onAppForeground(this@MediaApp, appScope)
            }

            override fun onActivityStopped(activity: Activity) {
                startedActivities--
            }

            override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) = Unit
            override fun onActivityResumed(activity: Activity) = Unit
            override fun onActivityPaused(activity: Activity) = Unit
            override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) = Unit
            override fun onActivityDestroyed(activity: Activity) = Unit
        })
    }

    fun releaseMusicSession() {
        player?.release()
        player = null
    }
}
