/*
 * Acts as a launch router: it sets up edge-to-edge layout, then decides in a coroutine whether to
 * open LoginActivity or HubActivity, and finishes itself. The local session is checked first, so
 * the version hint is fetched only when a session exists.
 */
package com.example.media

import android.content.Intent
import android.os.Bundle
import androidx.activity.enableEdgeToEdge
import androidx.appcompat.app.AppCompatActivity
import androidx.core.view.ViewCompat
import androidx.core.view.WindowCompat
import androidx.core.view.WindowInsetsCompat
import androidx.lifecycle.lifecycleScope
import kotlinx.coroutines.launch

class MainActivity : AppCompatActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        enableEdgeToEdge()
        // Setting this to false asks for light status bar icons instead of dark ones.
        WindowCompat.getInsetsController(window, window.decorView).isAppearanceLightStatusBars = false
        setContentView(R.layout.activity_main)

        // Edge-to-edge lets content run under the system bars, so the root view is padded by their
        // insets. The insets are returned unconsumed so child views still receive them.
        ViewCompat.setOnApplyWindowInsetsListener(findViewById(R.id.main)) { v, insets ->
            val systemBars = insets.getInsets(WindowInsetsCompat.Type.systemBars())
            v.setPadding(systemBars.left, systemBars.top, systemBars.right, systemBars.bottom)
            insets
        }

        lifecycleScope.launch {
            when {
                !AuthRepository.hasLocalSession() -> {
                    startActivity(Intent(this@MainActivity, LoginActivity::class.java))
                    // Finishing removes this routing screen, so Back does not return to it.
                    finish()
                }
                // Reached only with a local session; a Blocked hint still sends the user to login
                // rather than the hub.
                AppVersionChecker.fetchUiHint() is AppVersionChecker.UiHint.Blocked -> {
                    startActivity(Intent(this@MainActivity, LoginActivity::class.java))
                    finish()
                }
                else -> {
                    startActivity(Intent(this@MainActivity, HubActivity::class.java))
                    finish()
                }
            }
        }
    }
}
