package com.example.media

import android.content.Context
import android.os.Looper
import androidx.media3.common.Player
import androidx.media3.exoplayer.ExoPlayer
import java.time.Duration
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Protocol
import okhttp3.Response
import okhttp3.ResponseBody.Companion.toResponseBody
import okio.Buffer
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/**
 * The backend for tests: answers `/backend/<name>.php` in-process through an OkHttp interceptor
 * installed into AppHttp, from handlers a test registers, and records every call.
 */
class TestBackend {
    class Call(val name: String, val body: JSONObject, val query: Map<String, String>)

    private class Answer(val code: Int, val body: (Call) -> Any)

    val calls = CopyOnWriteArrayList<Call>()
    private val answers = ConcurrentHashMap<String, Answer>()

    /** Answers [name] with what [body] returns (a JSONObject or text), with HTTP [code]. */
    fun on(name: String, code: Int = 200, body: (Call) -> Any) {
        answers[name] = Answer(code, body)
    }

    fun calls(name: String): List<Call> = calls.filter { it.name == name }

    fun install(): TestBackend {
        val client = OkHttpClient.Builder().addInterceptor { chain ->
            val request = chain.request()
            val name = request.url.pathSegments.last().removeSuffix(".php")
            val text = request.body?.let { body -> Buffer().also { body.writeTo(it) }.readUtf8() }.orEmpty()
            val call = Call(
                name,
                if (text.isBlank()) JSONObject() else JSONObject(text),
                request.url.queryParameterNames.associateWith { request.url.queryParameter(it).orEmpty() },
            )
            calls.add(call)
            val answer = answers[name]
            val payload = answer?.body?.invoke(call)
                ?: JSONObject().put("success", false).put("message", "Onbekend: $name")
            Response.Builder()
                .request(request)
                .protocol(Protocol.HTTP_1_1)
                .code(answer?.code ?: 404)
                .message("test")
                .body(payload.toString().toResponseBody("application/json".toMediaType()))
                .build()
        }.build()
        AppHttp.install(client)
        TestKeyStore.install()
        // Each test is a fresh app start: forget the version policy and the last session check.
        AppVersionChecker::class.java.getDeclaredField("cachedAtMs").apply { isAccessible = true }.setLong(null, 0L)
        (SessionGuard::class.java.getDeclaredField("lastCheckAtMs").apply { isAccessible = true }.get(null)
            as java.util.concurrent.atomic.AtomicLong).set(0L)
        return this
    }

    companion object {
        /** Stores a session as a successful login would. */
        fun storeSession(username: String = "piet", admin: Boolean = false, sessionId: String = "sess-1") {
            RuntimeEnvironment.getApplication()
                .getSharedPreferences("auth", Context.MODE_PRIVATE).edit()
                .putString("session_id", sessionId)
                .putBoolean("logged_in", true)
                .putString("username", username)
                .putBoolean("is_admin", admin)
                .commit()
        }

        /**
         * Moves [player]'s thread on along Robolectric's clock until it has played, or has failed if
         * [failing]. Robolectric's audio track takes sound at once, so a short stream may be ended already.
         */
        fun awaitPlayerReady(player: ExoPlayer, failing: Boolean = false) {
            val playback = shadowOf(player.playbackLooper)
            awaitUntil {
                playback.idleFor(Duration.ofMillis(100))
                player.playbackState == Player.STATE_READY || player.playbackState == Player.STATE_ENDED ||
                    player.playerError != null
            }
            assertEquals(failing, player.playerError != null)
        }

        /** Runs the main looper until [condition] holds (background calls finish on other threads). */
        fun awaitUntil(timeoutMs: Long = 5000, condition: () -> Boolean) {
            val end = System.currentTimeMillis() + timeoutMs
            while (true) {
                shadowOf(Looper.getMainLooper()).idle()
                if (condition()) return
                check(System.currentTimeMillis() < end) { "Voorwaarde niet bereikt binnen $timeoutMs ms" }
                Thread.sleep(10)
            }
        }
    }
}
