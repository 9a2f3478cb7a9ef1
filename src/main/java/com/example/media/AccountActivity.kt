/*
 * Account screen: a welcome line, the latest session, the app version, change password, log out
 * (here or on every device) and My requests. Admins also get the user and request management, the
 * public music playlists and the app update.
 */
package com.example.media

import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.TextView
import android.widget.Toast
import androidx.activity.enableEdgeToEdge
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.core.view.ViewCompat
import androidx.core.view.WindowCompat
import androidx.core.view.WindowInsetsCompat
import androidx.lifecycle.lifecycleScope
import com.google.android.material.appbar.MaterialToolbar
import com.google.android.material.button.MaterialButton
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import com.google.android.material.textfield.TextInputEditText
import com.google.android.material.textfield.TextInputLayout
import kotlinx.coroutines.launch

class AccountActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        enableEdgeToEdge()
        WindowCompat.getInsetsController(window, window.decorView).isAppearanceLightStatusBars = false
        setContentView(R.layout.activity_account)

        ViewCompat.setOnApplyWindowInsetsListener(findViewById(R.id.account_root)) { v, insets ->
            val bars = insets.getInsets(WindowInsetsCompat.Type.systemBars())
            v.setPadding(bars.left, bars.top, bars.right, bars.bottom)
            insets
        }

        val toolbar = findViewById<MaterialToolbar>(R.id.toolbar)
        NavigationHelper.setupToolbarBack(toolbar, this, getString(R.string.screen_account))
        NavigationHelper.inflateToolbarMenu(toolbar, R.menu.menu_toolbar_home)

        findViewById<TextView>(R.id.account_welcome).text =
            getString(R.string.main_welcome, AuthRepository.storedUsername().orEmpty())
        findViewById<TextView>(R.id.account_app_version).text =
            getString(R.string.account_app_version, packageManager.getPackageInfo(packageName, 0).versionName)

        // Sessie-info van de server; bij een fout een vaste melding.
        val sessionInfo = findViewById<TextView>(R.id.account_session_info)
        lifecycleScope.launch {
            AuthRepository.fetchAccountInfo()
                .onSuccess { info ->
                    sessionInfo.text = getString(
                        R.string.account_session_info,
                        info.lastLogin ?: "-",
                        info.lastDevice ?: "-",
                        info.lastIp ?: "-",
                    )
                }
                .onFailure { sessionInfo.text = getString(R.string.account_session_unknown) }
        }

        findViewById<MaterialButton>(R.id.account_my_requests).setOnClickListener {
            startActivity(Intent(this, MyRequestsActivity::class.java))
        }
        findViewById<MaterialButton>(R.id.account_change_password).setOnClickListener {
            showChangePasswordDialog()
        }
        findViewById<MaterialButton>(R.id.account_logout).setOnClickListener {
            lifecycleScope.launch {
                AuthRepository.logoutRemote()
                AuthRepository.logoutLocal()
                openLoginAndFinish()
            }
        }
        findViewById<MaterialButton>(R.id.account_logout_all).setOnClickListener {
            confirmLogoutAll()
        }

        // Beheer alleen voor admins.
        val isAdmin = AuthRepository.isCurrentUserAdmin()
        val adminButtons = mapOf(
            R.id.account_manage_users to AdminUsersActivity::class.java,
            R.id.account_manage_requests to AdminRequestsActivity::class.java,
            R.id.account_manage_music_playlists to AdminMusicPlaylistsActivity::class.java,
        )
        for ((id, screen) in adminButtons) {
            val button = findViewById<MaterialButton>(id)
            button.visibility = if (isAdmin) View.VISIBLE else View.GONE
            button.setOnClickListener { startActivity(Intent(this, screen)) }
        }
        val updateApp = findViewById<MaterialButton>(R.id.account_admin_update_app)
        updateApp.visibility = if (isAdmin) View.VISIBLE else View.GONE
        updateApp.setOnClickListener {
            lifecycleScope.launch {
                AppUpdateHelper.startDownload(this@AccountActivity, AppVersionChecker.fetchDownloadUrl())
            }
        }
    }

    private fun confirmLogoutAll() {
        MaterialAlertDialogBuilder(this, R.style.Theme_Media_AlertDialog)
            .setTitle(R.string.account_logout_all_confirm_title)
            .setMessage(R.string.account_logout_all_confirm_message)
            .setNegativeButton(android.R.string.cancel, null)
            .setPositiveButton(R.string.account_logout_all_devices) { _, _ ->
                lifecycleScope.launch {
                    AuthRepository.logoutAllSessionsRemote()
                        .onSuccess {
                            AuthRepository.logoutLocal()
                            openLoginAndFinish()
                        }
                        .onFailure { e ->
                            Toast.makeText(this@AccountActivity, e.message ?: getString(R.string.error_generic), Toast.LENGTH_LONG).show()
                        }
                }
            }
            .show()
    }

    private fun showChangePasswordDialog() {
        val view = layoutInflater.inflate(R.layout.dialog_change_password, null)
        val layoutCurrent = view.findViewById<TextInputLayout>(R.id.layout_password_current)
        val layoutNew = view.findViewById<TextInputLayout>(R.id.layout_password_new)
        val layoutConfirm = view.findViewById<TextInputLayout>(R.id.layout_password_confirm)
        val inputCurrent = view.findViewById<TextInputEditText>(R.id.input_password_current)
        val inputNew = view.findViewById<TextInputEditText>(R.id.input_password_new)
        val inputConfirm = view.findViewById<TextInputEditText>(R.id.input_password_confirm)

        val dialog = MaterialAlertDialogBuilder(this, R.style.Theme_Media_AlertDialog)
            .setTitle(R.string.account_change_password_title)
            .setView(view)
            .setPositiveButton(R.string.account_change_password_save, null)
            .setNegativeButton(android.R.string.cancel, null)
            .create()

        // De knop krijgt zijn listener pas na show, zodat het dialoog open blijft bij een fout.
        dialog.setOnShowListener {
            dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener {
                val current = inputCurrent.text?.toString().orEmpty()
                val newPassword = inputNew.text?.toString().orEmpty()
                val confirm = inputConfirm.text?.toString().orEmpty()
                layoutCurrent.error = null
                layoutNew.error = null
                layoutConfirm.error = null
                when {
                    current.isEmpty() ->
                        layoutCurrent.error = getString(R.string.account_change_password_empty_current)
                    newPassword.isEmpty() ->
                        layoutNew.error = getString(R.string.account_change_password_empty_new)
                    newPassword.length < MIN_PASSWORD_LENGTH ->
                        layoutNew.error = getString(R.string.account_change_password_too_short)
                    newPassword != confirm ->
                        layoutConfirm.error = getString(R.string.account_change_password_mismatch)
                    else -> lifecycleScope.launch {
                        when (val result = AuthRepository.changePassword(current, newPassword)) {
                            is ChangePasswordResult.Success -> {
                                AuthRepository.updateStoredPasswordIfRemembered(newPassword)
                                Toast.makeText(
                                    this@AccountActivity,
                                    R.string.account_change_password_success,
                                    Toast.LENGTH_LONG,
                                ).show()
                                dialog.dismiss()
                            }
                            is ChangePasswordResult.Failure ->
                                Toast.makeText(this@AccountActivity, result.message, Toast.LENGTH_LONG).show()
                        }
                    }
                }
            }
        }
        dialog.show()
    }

    /** Naar het inlogscherm in een nieuwe taak, zodat terug niet naar de app leidt. */
    private fun openLoginAndFinish() {
        startActivity(
            Intent(this, LoginActivity::class.java).apply {
                flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK
            },
        )
        finish()
    }

    private companion object {
        /** Zelfde minimum als de melding account_change_password_too_short noemt. */
        const val MIN_PASSWORD_LENGTH = 6
    }
}
