/*
 * Checks MainActivity's frame without any job: the first screen, the contact permission request
 * and its refusal toast, and tab switching with Back. The activity is built through setup once per
 * test instance, so each test begins on the Change tab with the request already made.
 */
package lhc.app.PrefixNumber

import android.Manifest.permission.READ_CONTACTS
import android.Manifest.permission.WRITE_CONTACTS
import android.content.pm.PackageManager.PERMISSION_DENIED
import android.content.pm.PackageManager.PERMISSION_GRANTED
import android.os.Looper
import android.view.View
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    private val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()

    /**
     * The fragment that the tab last put into frame_container.
     */
    private fun shown() = activity.supportFragmentManager.findFragmentById(R.id.frame_container)

    @Test
    fun startShowsChangeTabAndAsksBothContactPermissions() {
        assertTrue(shown() is ChangeFragment)
        val request = shadowOf(activity).lastRequestedPermission
        // READ_CONTACTS comes first, so index 0 of each result array below is its answer.
        assertArrayEquals(arrayOf(READ_CONTACTS, WRITE_CONTACTS), request.requestedPermissions)

        // Only a refused READ_CONTACTS, the first result, shows the toast.
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
            intArrayOf(PERMISSION_GRANTED, PERMISSION_DENIED))
        // Holds only because no toast was shown before this point either.
        assertNull(ShadowToast.getTextOfLatestToast())
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
            intArrayOf(PERMISSION_DENIED, PERMISSION_GRANTED))
        assertEquals("Permission denied to read your contact", ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun eachTabSetsItsTitleAndFragmentAndBackReturnsToTheTabBefore() {
        val tabs = listOf(
            Triple(R.id.navigation_dashboard, "Add prefix", AddFragment::class.java),
            Triple(R.id.navigation_notifications, "Remove duplicates", RemoveFragment::class.java),
            Triple(R.id.navigation_example, "Format", MoreFragment::class.java),
            Triple(R.id.navigation_home, "Change prefix", ChangeFragment::class.java)
        )
        // Home is visited last, after the three other tabs, so the Back below tells whether each
        // switch was kept on the back stack.
        for ((tab, title, fragment) in tabs) {
            activity.findViewById<View>(tab).performClick()
            // Idling runs the fragment transaction that the tap queued.
            shadowOf(Looper.getMainLooper()).idle()
            assertEquals(title, activity.supportActionBar!!.title)
            assertTrue(fragment.isInstance(shown()))
        }
        activity.onBackPressed()
        shadowOf(Looper.getMainLooper()).idle()
        // Back goes to Format, the tab before Home, not to the first screen.
        assertTrue(shown() is MoreFragment)
    }
}
