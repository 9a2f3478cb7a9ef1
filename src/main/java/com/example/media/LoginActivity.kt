/*
 * Drives the login screen. Before the form can be used, a version check must pass: the form is
 * disabled and a spinner shown until the check answers. A blocked version replaces the login card
 * with an update panel. An allowed version enables the form and jumps straight to the hub if a
 * local session already exists. The update-hint text is shared between the download button and
 * refreshUpdateHint, which is run on block and on every resume.
 */
package com.example.media

import android.content.Intent
import android.os.Bundle
import android.view.View
import android.view.inputmethod.EditorInfo
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView
import androidx.activity.OnBackPressedCallback
import androidx.activity.enableEdgeToEdge
import androidx.appcompat.app.AppCompatActivity
import androidx.core.view.ViewCompat
import androidx.core.view.WindowCompat
import androidx.core.view.WindowInsetsCompat
import androidx.lifecycle.lifecycleScope
import com.google.android.material.button.MaterialButton
import com.google.android.material.card.MaterialCardView
import com.google.android.material.checkbox.MaterialCheckBox
import com.google.android.material.textfield.TextInputEditText
import kotlinx.coroutines.launch

/**
 * Login screen, with an app version check before the form is enabled.
 */
class LoginActivity : AppCompatActivity() {

    /**
     * Set only while the version block is shown, so back closes the screen; cleared by
     * clearVersionBlock.
     */
    private var versionBlockBackCallback: OnBackPressedCallback? = null
    private lateinit var versionBlockerHint: TextView

    /**
     * Shows the ready hint when AppUpdateHelper reports a finished download. Otherwise it hides
     * the hint, unless the hint currently reads "download started", so that message survives
     * resumes until the ready state replaces it.
     */
    private fun refreshUpdateHint() {
        // Returns early if called before onCreate has assigned the hint view.
        if (!::versionBlockerHint.isInitialized) return
        if (AppUpdateHelper.shouldShowReadyHint(this)) {
            versionBlockerHint.text = getString(R.string.app_update_download_ready_hint)
            versionBlockerHint.visibility = View.VISIBLE
        } else if (versionBlockerHint.text != getString(R.string.app_update_download_started)) {
            versionBlockerHint.visibility = View.GONE
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        enableEdgeToEdge()
        // White icons in the status bar.
        WindowCompat.getInsetsController(window, window.decorView).isAppearanceLightStatusBars = false
        setContentView(R.layout.activity_login)

        val root = findViewById<View>(R.id.login_root)
        ViewCompat.setOnApplyWindowInsetsListener(root) { v, insets ->
            val bars = insets.getInsets(WindowInsetsCompat.Type.systemBars())
            v.setPadding(bars.left, bars.top, bars.right, bars.bottom)
            insets
        }

        val loginCard = findViewById<MaterialCardView>(R.id.login_card)
        val inputUser = findViewById<TextInputEditText>(R.id.input_username)
        val inputPass = findViewById<TextInputEditText>(R.id.input_password)
        val errorText = findViewById<TextView>(R.id.login_error)
        val buttonLogin = findViewById<MaterialButton>(R.id.button_login)
        val progress = findViewById<ProgressBar>(R.id.login_progress)
        val checkboxRemember = findViewById<MaterialCheckBox>(R.id.checkbox_remember)
        val versionBlocker = findViewById<LinearLayout>(R.id.login_version_blocker)
        val versionBlockerMessage = findViewById<TextView>(R.id.login_version_blocker_message)
        val versionBlockerUpdate = findViewById<MaterialButton>(R.id.login_version_blocker_update)
        versionBlockerHint = findViewById(R.id.login_version_blocker_hint)
        // Default target for the update button; showVersionBlocked overwrites it, and the click
        // listener reads the current value through the closure.
        var blockedDownloadUrl = "https://downloads.example/Media.apk"

        /** Enables or disables the whole form (button + fields + checkbox). */
        fun setFormEnabled(enabled: Boolean) {
            buttonLogin.isEnabled = enabled
            buttonLogin.alpha = if (enabled) 1f else 0.6f
            inputUser.isEnabled = enabled
            inputPass.isEnabled = enabled
            checkboxRemember.isEnabled = enabled
        }

        // Same view changes as setFormEnabled(!loading), plus the spinner; setLoading(false)
        // therefore re-enables the whole form.
        fun setLoading(loading: Boolean) {
            progress.visibility = if (loading) View.VISIBLE else View.GONE
            buttonLogin.isEnabled = !loading
            buttonLogin.alpha = if (loading) 0.6f else 1f
            inputUser.isEnabled = !loading
            inputPass.isEnabled = !loading
            checkboxRemember.isEnabled = !loading
        }

        fun clearVersionBlock() {
            versionBlocker.visibility = View.GONE
            loginCard.visibility = View.VISIBLE
            versionBlockBackCallback?.remove()
            versionBlockBackCallback = null
        }

        // Hides the spinner and disables the form, so nothing stays interactive behind the panel.
        fun showVersionBlocked(message: String, updateUrl: String) {
            blockedDownloadUrl = updateUrl
            versionBlockerMessage.text = message
            loginCard.visibility = View.GONE
            versionBlocker.visibility = View.VISIBLE
            progress.visibility = View.GONE
            setFormEnabled(false)
            // Removes any earlier callback first, so repeated blocks leave exactly one registered.
            versionBlockBackCallback?.remove()
            // While the version is blocked, back closes the screen.
            versionBlockBackCallback = object : OnBackPressedCallback(true) {
                override fun handleOnBackPressed() {
                    finish()
                }
            }
            // Registered against this activity as lifecycle owner, so the dispatcher drops it when
            // the activity is destroyed.
            onBackPressedDispatcher.addCallback(this@LoginActivity, versionBlockBackCallback!!)
            refreshUpdateHint()
        }

        versionBlockerUpdate.setOnClickListener {
            // Setting this exact text is what makes refreshUpdateHint keep the hint visible
            // instead of hiding it.
            versionBlockerHint.text = getString(R.string.app_update_download_started)
            versionBlockerHint.visibility = View.VISIBLE
            // The old ready hint is cleared before a new download starts, so a later resume does
            // not report the previous download as ready.
            AppUpdateHelper.clearReadyHint(this)
            AppUpdateHelper.startDownload(this, blockedDownloadUrl)
        }

        // Set by whoever launches this screen after a session ends; the message shows above the
        // form and the form still loads normally.
        if (intent.getBooleanExtra("session_expired", false)) {
            errorText.text = getString(R.string.session_expired_message)
            errorText.visibility = View.VISIBLE
        }

        // If the user saved credentials, prefill them and tick the checkbox.
        if (AuthRepository.isRememberCredentialsEnabled()) {
            // Only non-blank values overwrite the fields; the checkbox is ticked whenever the
            // setting is on, even if both values are blank.
            val (savedUser, savedPass) = AuthRepository.getRememberedCredentials()
            if (!savedUser.isNullOrBlank()) inputUser.setText(savedUser)
            if (!savedPass.isNullOrBlank()) inputPass.setText(savedPass)
            checkboxRemember.isChecked = true
        }

        // The form stays locked with a spinner until the version check below answers; only the Ok
        // branch unlocks it.
        setFormEnabled(false)
        progress.visibility = View.VISIBLE

        lifecycleScope.launch {
            val hint = AppVersionChecker.fetchUiHint()
            when (hint) {
                is AppVersionChecker.UiHint.Blocked ->
                    showVersionBlocked(hint.message, hint.downloadUrl)
                is AppVersionChecker.UiHint.Ok -> {
                    clearVersionBlock()
                    progress.visibility = View.GONE
                    setFormEnabled(true)
                    // Session auto-open runs only after the version check passed, so a blocked
                    // version cannot skip the update panel this way.
                    tryOpenMainIfSession()
                }
            }
        }

        inputPass.setOnEditorActionListener { _, actionId, _ ->
            if (actionId == EditorInfo.IME_ACTION_DONE) {
                // The Done key reuses the button's listener, so the same blank check and login
                // path apply.
                buttonLogin.performClick()
                true
            } else {
                false
            }
        }

        buttonLogin.setOnClickListener {
            errorText.visibility = View.GONE
            val user = inputUser.text?.toString().orEmpty()
            val pass = inputPass.text?.toString().orEmpty()
            // Whitespace-only input counts as empty; no request is made and the form stays
            // enabled.
            if (user.isBlank() || pass.isBlank()) {
                errorText.text = getString(R.string.login_error_empty)
                errorText.visibility = View.VISIBLE
                return@setOnClickListener
            }
            lifecycleScope.launch {
                // Locks the form for the whole request, so a second tap cannot start a parallel
                // login.
                setLoading(true)
                when (val result = AuthRepository.login(user, pass)) {
                    is LoginResult.Success -> {
                        // Applies the login preferences according to the checkbox.
                        AuthRepository.applyLoginPreferences(user, pass, checkboxRemember.isChecked)
                        // Push registration runs in its own coroutine, so opening the hub does not
                        // wait for it.
                        lifecycleScope.launch { PushRegistrar.registerToken(this@LoginActivity) }
                        openMainAndFinish()
                    }
                    is LoginResult.Failure -> {
                        errorText.text = result.message
                        errorText.visibility = View.VISIBLE
                    }
                }
                // Runs after either branch; on Failure this unlocks the form for another attempt.
                setLoading(false)
            }
        }
    }

    override fun onResume() {
        super.onResume()
        // Resuming retries any install left pending, then updates the hint to match the current
        // download state.
        AppUpdateHelper.retryPendingInstall(this)
        refreshUpdateHint()
    }

    private suspend fun tryOpenMainIfSession() {
        if (AuthRepository.hasLocalSession()) {
            openMainAndFinish()
        }
    }

    /**
     * Finishing removes the login screen from the back stack, so back from the hub does not return
     * here.
     */
    private fun openMainAndFinish() {
        startActivity(Intent(this, HubActivity::class.java))
        finish()
    }
}
