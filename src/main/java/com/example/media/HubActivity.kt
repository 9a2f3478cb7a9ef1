/*
 * Builds the home screen as an edge-to-edge layout padded by the system bar insets. It has a bare
 * toolbar and tiles that open the films, music, account and live screens. Creation also registers the
 * push token in the background. Each time the screen becomes visible it fetches a version hint; a
 * blocked hint logs out locally and restarts at login in a fresh task.
 */
package com.example.media

import android.content.Intent
import android.os.Bundle
import androidx.activity.enableEdgeToEdge
import androidx.appcompat.app.AppCompatActivity
import androidx.core.view.ViewCompat
import androidx.core.view.WindowCompat
import androidx.core.view.WindowInsetsCompat
import androidx.core.view.updatePadding
import androidx.lifecycle.lifecycleScope
import com.google.android.material.appbar.MaterialToolbar
import com.google.android.material.card.MaterialCardView
import kotlinx.coroutines.launch

/**
 * Hub screen with tiles for films, music, account and live; the series tile is not clickable.
 */
class HubActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        enableEdgeToEdge()
        // False selects light-coloured status bar icons, suited to a dark backdrop.
        WindowCompat.getInsetsController(window, window.decorView).isAppearanceLightStatusBars = false
        setContentView(R.layout.activity_hub)

        // Padding the root by the system bar insets keeps the tiles clear of the bars once content
        // draws edge to edge.
        ViewCompat.setOnApplyWindowInsetsListener(findViewById(R.id.hub_root)) { view, insets ->
            val bars = insets.getInsets(WindowInsetsCompat.Type.systemBars())
            view.updatePadding(
                left = bars.left,
                top = bars.top,
                right = bars.right,
                bottom = bars.bottom,
            )
            // The insets are returned unconsumed, so child views still receive them.
            insets
        }

        val toolbar = findViewById<MaterialToolbar>(R.id.toolbar)
        NavigationHelper.setupToolbarWithHome(toolbar, this, "")
        // These run after the helper, so any menu or title it set is not shown.
        toolbar.menu.clear()
        toolbar.title = ""

        findViewById<MaterialCardView>(R.id.hub_tile_films).setOnClickListener {
            startActivity(Intent(this, FilmsActivity::class.java))
        }
        findViewById<MaterialCardView>(R.id.hub_tile_music).setOnClickListener {
            startActivity(Intent(this, MusicCategoryActivity::class.java))
        }
        findViewById<MaterialCardView>(R.id.hub_tile_account).setOnClickListener {
            startActivity(Intent(this, AccountActivity::class.java))
        }
        findViewById<MaterialCardView>(R.id.tile_live).setOnClickListener {
            startActivity(Intent(this, LiveActivity::class.java))
        }

        val seriesTile = findViewById<MaterialCardView>(R.id.hub_tile_series)
        // Turning off both click and focus keeps the series tile inert to touch and to key
        // navigation.
        seriesTile.isClickable = false
        seriesTile.isFocusable = false

        // The lifecycle scope cancels registration if the activity is destroyed first.
        lifecycleScope.launch {
            PushRegistrar.registerToken(this@HubActivity)
        }
    }

    override fun onStart() {
        super.onStart()
        // This runs on every onStart, so the check repeats whenever the hub returns to the
        // foreground.
        lifecycleScope.launch {
            when (AppVersionChecker.fetchUiHint()) {
                is AppVersionChecker.UiHint.Blocked -> {
                    AuthRepository.logoutLocal()
                    startActivity(
                        Intent(this@HubActivity, LoginActivity::class.java).apply {
                            // Clearing the task drops the back stack, so back cannot return past
                            // login.
                            flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK
                        },
                    )
                    finish()
                }
                is AppVersionChecker.UiHint.Ok -> Unit
            }
        }
    }

    /**
     * Sends the app to the background instead of finishing the activity.
     */
    @Suppress("OVERRIDE_DEPRECATION")
    @Deprecated("Deprecated in Java")
    override fun onBackPressed() {
        // True moves the task even when this activity is not its root.
        moveTaskToBack(true)
    }
}
