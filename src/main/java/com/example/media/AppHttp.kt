package com.example.media

import java.util.concurrent.TimeUnit

import okhttp3.OkHttpClient

/** Eén gedeelde OkHttp-client voor de hele app (init in [MediaApp]). */
object AppHttp {
    @Volatile
    private var client: OkHttpClient? = null

    fun install(httpClient: OkHttpClient) {
        client = httpClient
    }

    fun get(): OkHttpClient =
        client ?: error("AppHttp.install() moet vanuit MediaApp.onCreate worden aangeroepen")

    /** Kopie van de gedeelde client met korte timeouts. */
    fun shortTimeout(): OkHttpClient =
        get().newBuilder()
            .connectTimeout(4, TimeUnit.SECONDS)
            .readTimeout(4, TimeUnit.SECONDS)
            .writeTimeout(4, TimeUnit.SECONDS)
            .build()
}
