/*
 * Stand-in for the Google Cast framework (play-services-cast-framework), which is not served
 * here, and a Cast device, which these machines lack. It holds only the members the app calls:
 * the options provider, the CastContext that the manifest's OPTIONS_PROVIDER_CLASS_NAME meta-data
 * leads to, its session manager and the current session. The one stand-in device connects when
 * the MediaRouteButton is clicked.
 */
package com.google.android.gms.cast.framework

import android.content.Context
import android.content.pm.PackageManager
import com.google.android.gms.cast.framework.media.RemoteMediaClient

interface OptionsProvider {
    fun getCastOptions(context: Context): CastOptions

    fun getAdditionalSessionProviders(appContext: Context): List<SessionProvider>?
}

abstract class SessionProvider

class CastOptions private constructor(val receiverApplicationId: String) {
    class Builder {
        private var receiverApplicationId = ""

        fun setReceiverApplicationId(applicationId: String): Builder = apply {
            receiverApplicationId = applicationId
        }

        fun build(): CastOptions = CastOptions(receiverApplicationId)
    }
}

class CastContext private constructor(
    private val appContext: Context,
    val castOptions: CastOptions,
) {
    val sessionManager = SessionManager(castOptions)

    companion object {
        const val OPTIONS_PROVIDER_CLASS_NAME_KEY =
            "com.google.android.gms.cast.framework.OPTIONS_PROVIDER_CLASS_NAME"

        private var shared: CastContext? = null

        /**
         * One CastContext per application. Throws IllegalStateException when the manifest names
         * no OptionsProvider.
         */
        @JvmStatic
        @Synchronized
        fun getSharedInstance(context: Context): CastContext {
            val app = context.applicationContext
            shared?.let { if (it.appContext === app) return it }
            val metaData = app.packageManager
                .getApplicationInfo(app.packageName, PackageManager.GET_META_DATA).metaData
            val providerName = metaData?.getString(OPTIONS_PROVIDER_CLASS_NAME_KEY)
                ?: throw IllegalStateException("No $OPTIONS_PROVIDER_CLASS_NAME_KEY meta-data in the manifest")
            val provider = Class.forName(providerName).getDeclaredConstructor().newInstance() as OptionsProvider
            return CastContext(app, provider.getCastOptions(app)).also { shared = it }
        }
    }
}

class SessionManager internal constructor(private val castOptions: CastOptions) {
    var currentCastSession: CastSession? = null
        private set

    /** The stand-in's one device: connecting starts a session for the configured receiver. */
    internal fun connectDevice() {
        if (currentCastSession == null) {
            currentCastSession = CastSession(castOptions.receiverApplicationId)
        }
    }
}

class CastSession internal constructor(val receiverApplicationId: String) {
    val remoteMediaClient: RemoteMediaClient? = RemoteMediaClient()
}
