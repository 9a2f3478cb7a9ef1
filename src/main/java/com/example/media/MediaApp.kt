package com.example.media

import android.app.Application
import androidx.lifecycle.DefaultLifecycleObserver
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.ProcessLifecycleOwner
import androidx.lifecycle.lifecycleScope
import androidx.media3.exoplayer.ExoPlayer
import okhttp3.OkHttpClient

/** App-start: gedeelde HTTP-client, sessie-opslag, muziekspeler en sessiecontrole bij terugkeer. */
class MediaApp : Application() {
    lateinit var backendHttpClient: OkHttpClient
        private set

    private var player: ExoPlayer? = null

    /** Eén speler voor de muziek; na [releaseMusicSession] komt er een nieuwe. */
    val musicPlayer: ExoPlayer
        get() = player ?: ExoPlayer.Builder(this).build().also { player = it }

    override fun onCreate() {
        super.onCreate()
        backendHttpClient = OkHttpClient()
        AppHttp.install(backendHttpClient)
        AuthRepository.init(this)
        ProcessLifecycleOwner.get().lifecycle.addObserver(object : DefaultLifecycleObserver {
            override fun onStart(owner: LifecycleOwner) {
                SessionGuard.onAppForeground(this@MediaApp, owner.lifecycleScope)
            }
        })
    }

    fun releaseMusicSession() {
        player?.release()
        player = null
    }
}
