/*
 * Supplies the Cast framework's options: sessions use the receiver application id in the companion
 * constant, and no extra session providers are added.
 */
package com.example.media

import android.content.Context
import com.google.android.gms.cast.framework.CastOptions
import com.google.android.gms.cast.framework.OptionsProvider
import com.google.android.gms.cast.framework.SessionProvider

/**
 * Google Cast framework config.
 */
class CastOptionsProvider : OptionsProvider {
    override fun getCastOptions(context: Context): CastOptions {
        return CastOptions.Builder()
            .setReceiverApplicationId(GENERIC_MEDIA_RECEIVER_APP_ID)
            .build()
    }

    /**
     * Returning null adds no session providers beyond the framework's own.
     */
    override fun getAdditionalSessionProviders(appContext: Context): List<SessionProvider>? = null

    private companion object {
        /** Default Google Cast “Default Media Receiver” / generic receiver. */
        private const val GENERIC_MEDIA_RECEIVER_APP_ID = "CC1AD845"
    }
}
