/*
 * Hosts the app's screens. It loads an ad banner and wires the bottom navigation so that each tab
 * sets the action bar title and swaps a new fragment into frame_container. It opens on the
 * prefix-change screen and asks for both contact permissions at startup. A denial here only shows
 * a toast; ChangeFragment checks the permissions again before it touches contacts.
 */
package lhc.app.PrefixNumber

import android.Manifest
import android.content.pm.PackageManager
import android.os.Bundle
import android.support.design.widget.BottomNavigationView
import android.support.v4.app.ActivityCompat
import android.support.v4.app.Fragment
import android.support.v7.app.ActionBar
import android.support.v7.app.AppCompatActivity
import android.widget.Toast

import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.AdView
import com.google.android.gms.ads.MobileAds

class MainActivity : AppCompatActivity() {

    private var toolbar: ActionBar? = null
    val PERMISSION_REQUEST_CODE = 1
    /**
     * Each selection creates a fresh fragment, so the previous tab's state is not kept. Returning
     * true marks the item as selected, while an unknown id returns false and leaves the selection
     * unchanged.
     */
    private val mOnNavigationItemSelectedListener = BottomNavigationView.OnNavigationItemSelectedListener { item ->
        when (item.itemId) {
            R.id.navigation_home -> {
                toolbar?.setTitle(R.string.title_change_prefix)
                loadFragment(ChangeFragment())
                return@OnNavigationItemSelectedListener true
            }
            R.id.navigation_dashboard -> {
                toolbar?.setTitle(R.string.title_add_prefix)
                loadFragment(AddFragment())
                return@OnNavigationItemSelectedListener true
            }
            R.id.navigation_notifications -> {
                toolbar?.setTitle(R.string.title_remove_duplicate)
                loadFragment(RemoveFragment())
                return@OnNavigationItemSelectedListener true
            }
            R.id.navigation_example -> {
                toolbar?.setTitle(R.string.title_example)
                loadFragment(MoreFragment())
                return@OnNavigationItemSelectedListener true
            }
        }
        return@OnNavigationItemSelectedListener false
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)
        MobileAds.initialize(this, "ca-app-pub-0000000000000000~0000000000")

        val adRequest = AdRequest.Builder()
            .build()
        findViewById<AdView>(R.id.adView).loadAd(adRequest)
        // supportActionBar is null when the theme has no action bar; the safe calls on toolbar
        // then skip setting the title.
        toolbar =  supportActionBar
        findViewById<BottomNavigationView>(R.id.navigation).setOnNavigationItemSelectedListener(mOnNavigationItemSelectedListener)
        loadFragment(ChangeFragment())
        ActivityCompat.requestPermissions(
            this, arrayOf<String>(Manifest.permission.READ_CONTACTS,Manifest.permission.WRITE_CONTACTS),
            PERMISSION_REQUEST_CODE
        )
    }

    /**
     * Every switch after the first screen is added to the back stack, so Back returns through the
     * previously shown tabs, and from the first screen it closes the app.
     */
    fun loadFragment(fragment: Fragment) {
        val transaction = this.supportFragmentManager.beginTransaction()
        transaction.replace(R.id.frame_container, fragment)
        if (supportFragmentManager.findFragmentById(R.id.frame_container) != null) transaction.addToBackStack(null)
        transaction.commit()
    }

    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<String>,
        grantResults: IntArray
    ) {
        when (requestCode) {
            // Only the first result is checked, and it belongs to READ_CONTACTS, the first entry
            // in the request array. An empty array, which Android returns when the request is
            // interrupted, is also treated as a denial.
            PERMISSION_REQUEST_CODE -> if (grantResults.size <= 0
                || grantResults[0] != PackageManager.PERMISSION_GRANTED
            ) {
                Toast.makeText(this, "Permission denied to read your contact", Toast.LENGTH_SHORT).show();
            }
        }
    }
}
