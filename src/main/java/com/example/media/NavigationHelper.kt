package com.example.media

import android.content.Context
import android.content.Intent
import androidx.annotation.MenuRes
import androidx.appcompat.app.AppCompatActivity
import com.google.android.material.appbar.MaterialToolbar

/**
 * Centrale navigatie: naar het hub-startscherm en de juiste terug-stappen.
 */
object NavigationHelper {

    /** Opent [HubActivity] en sluit de schermen die erboven liggen. */
    fun openHub(context: Context) {
        val intent = Intent(context, HubActivity::class.java).apply {
            // CLEAR_TOP removes the screens above an existing hub, and SINGLE_TOP reuses that hub
            // instance instead of creating a new one.
            addFlags(
                Intent.FLAG_ACTIVITY_CLEAR_TOP or
                    Intent.FLAG_ACTIVITY_SINGLE_TOP,
            )
        }
        context.startActivity(intent)
    }

    /** Standaard toolbar: titel + home-knop naar [HubActivity]. */
    fun setupToolbarWithHome(
        toolbar: MaterialToolbar,
        activity: AppCompatActivity,
        title: String,
    ) {
        activity.setSupportActionBar(toolbar)
        activity.supportActionBar?.setDisplayShowTitleEnabled(true)
        activity.supportActionBar?.title = title
        // Only the home item is handled here. This listener replaces the action bar's own, so other
        // menu items are handed to the activity's onOptionsItemSelected.
        toolbar.setOnMenuItemClickListener { item ->
            when (item.itemId) {
                R.id.action_home -> {
                    openHub(activity)
                    true
                }
                else -> activity.onOptionsItemSelected(item)
            }
        }
    }

    /** Muziek-toolbar: terugpijl + home-menu. */
    fun setupMusicToolbar(
        toolbar: MaterialToolbar,
        activity: AppCompatActivity,
        title: String,
    ) {
        setupToolbarBack(toolbar, activity, title)
        // The home menu is inflated separately because setupToolbarBack only installs the click
        // listener and never adds the menu item itself.
        inflateToolbarMenu(toolbar, R.menu.menu_toolbar_home)
    }

    /** Blaast het menu [menuRes] op in de toolbar. */
    fun inflateToolbarMenu(toolbar: MaterialToolbar, @MenuRes menuRes: Int) {
        toolbar.inflateMenu(menuRes)
    }

    /**
     * Toolbar met terugpijl die één stap terug gaat, plus het home-menu van [setupToolbarWithHome].
     */
    fun setupToolbarBack(
        toolbar: MaterialToolbar,
        activity: AppCompatActivity,
        title: String,
    ) {
        setupToolbarWithHome(toolbar, activity, title)
        toolbar.setNavigationIcon(R.drawable.ic_arrow_back)
        toolbar.setNavigationOnClickListener {
            // Goes through the back dispatcher so registered back callbacks run before the
            // activity is finished.
            activity.onBackPressedDispatcher.onBackPressed()
        }
    }
}
