/*
 * Hosts the signed-in screens: a toolbar and drawer wired to the navigation controller of
 * nav_host_fragment, with the stored user name shown in the drawer header. Drawer clicks either
 * navigate to the item's destination or, for the exit item, clear stored data and return to
 * MainActivity. Permission results go to the fragments now in the nav host that implement the
 * matching callback interface, and up navigation is refused while isBlocked is set.
 */
package kz.welrelin.ordering

import android.Manifest
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Bundle
import android.view.View
import android.widget.TextView

import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import androidx.drawerlayout.widget.DrawerLayout
import androidx.navigation.findNavController
import androidx.navigation.ui.AppBarConfiguration
import androidx.navigation.ui.navigateUp
import androidx.navigation.ui.setupActionBarWithNavController
import androidx.navigation.ui.setupWithNavController

import com.google.android.material.navigation.NavigationView
import com.google.android.material.snackbar.Snackbar

import kz.welrelin.ordering.utils.IOCallAllowed
import kz.welrelin.ordering.utils.IOnMapAllowed
import kz.welrelin.ordering.utils.PreferenceHelper

class LoggedInActivity : AppCompatActivity() {
    private lateinit var appBarConfiguration: AppBarConfiguration
    /**
     * Public so other code can set it; while it is true, onSupportNavigateUp shows a snackbar and
     * returns false instead of navigating.
     */
    var isBlocked = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_logged_in)
        val toolbar = findViewById<Toolbar>(R.id.toolbar)
        setSupportActionBar(toolbar)
        val drawer = findViewById<DrawerLayout>(R.id.drawer_layout)
        val navigationView = findViewById<NavigationView>(R.id.nav_view)
        val navController = findNavController(R.id.nav_host_fragment)
        // These four ids are top-level destinations, so the toolbar shows the drawer icon rather
        // than an up arrow on them; the fallback returning false lets onSupportNavigateUp fall
        // through to the superclass call.
        appBarConfiguration = AppBarConfiguration.Builder(
            R.id.routesFragment, R.id.settingsFragment, R.id.synchFragment, R.id.nav_exit
        )
            .setDrawerLayout(drawer)
            .setFallbackOnNavigateUpListener { false }
            .build()
        setupActionBarWithNavController(navController,
            appBarConfiguration
        )
        navigationView.setupWithNavController(navController)
        val headerView = navigationView.getHeaderView(0)
        headerView.findViewById<TextView>(R.id.tv_username).setText(
            PreferenceHelper.getUsername(
                applicationContext
            )
        )
        // Replaces the listener that setupWithNavController installed, so every drawer click
        // passes through here; returning false leaves the tapped item unchecked.
        navigationView.setNavigationItemSelectedListener { // Handle nav view item clicks here.
            val id = it.itemId
            if (id == R.id.nav_exit) {
                PreferenceHelper.clearCache(this)
                val myIntent = Intent(this, MainActivity::class.java)
                this.startActivity(myIntent)
                // Finishing means back from the login screen does not return to this activity.
                this.finish()
            } else {
                navController.navigate(it.itemId)
                drawer.closeDrawers()
            }
            false
        }
    }

    /**
     * Hands a granted permission to the screen that waits for it: CALL_PHONE (request 42) to the
     * customer card, fine location to the camera screen.
     */
    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        // Only the first result is checked; an empty array, as on a cancelled request, forwards
        // nothing.
        if (grantResults.isEmpty() || grantResults[0] != PackageManager.PERMISSION_GRANTED) return
        // The !! assumes nav_host_fragment is in the layout. Request code 42 and the location
        // permission are matched separately, so a location grant reaches IOnMapAllowed fragments
        // whatever the request code.
        for (fragment in supportFragmentManager.findFragmentById(R.id.nav_host_fragment)!!.childFragmentManager.fragments) {
            if (requestCode == 42 && fragment is IOCallAllowed) fragment.onCallAllowed()
            if (permissions[0] == Manifest.permission.ACCESS_FINE_LOCATION && fragment is IOnMapAllowed) fragment.onMapAllowed()
        }
    }

    override fun onSupportNavigateUp(): Boolean {
        if (isBlocked) {
            Snackbar.make(
                findViewById<View>(R.id.nav_view),
                "Пожалуйста, сделайте фото показаний",
                Snackbar.LENGTH_SHORT
            ).show()
            return false
        } else {
            val navController = findNavController(R.id.nav_host_fragment)
            return navController.navigateUp(appBarConfiguration) || super.onSupportNavigateUp()
        }
    }
}
