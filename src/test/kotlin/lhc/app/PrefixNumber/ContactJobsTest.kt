/*
 * Drives each of the four contact jobs end to end through MainActivity against the stub contacts
 * provider and checks the rows left behind. Every test registers the provider, and start then
 * fills it and launches the activity; run taps a job's button and the confirm dialog's YES, then
 * polls the main looper until the job's closing toast appears. The rows in each test spell out one
 * rule of a job, traced in the comment above them. One test holds the worker's query on a
 * semaphore so the user can change tabs mid-run, and another withholds WRITE_CONTACTS so each
 * button only toasts.
 */
package lhc.app.PrefixNumber

import android.Manifest.permission.READ_CONTACTS
import android.content.DialogInterface
import android.database.Cursor
import android.net.Uri
import android.os.Looper
import android.view.View
import android.widget.EditText
import com.android.providers.contacts.ContactsProvider
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowToast
import java.util.concurrent.Semaphore

/**
 * Closing toast of the change, add and format jobs; remove reports its count instead.
 */
private const val COMPLETED = "Completed successfully! Please support us by clicking on ads."

@RunWith(RobolectricTestRunner::class)
class ContactJobsTest {
    /**
     * Runs for each test's new instance, and the stub's onCreate makes a new in-memory table, so
     * every test starts with no rows.
     */
    private val contacts = registerContacts()
    private lateinit var activity: MainActivity

    /**
     * Rows go in before the activity is built, so the first query already sees them; with allow
     * false the permission request stays unanswered.
     */
    private fun start(vararg rows: Pair<Long, String>, allow: Boolean = true) {
        rows.forEach { contacts.putContact(it.first, it.second) }
        activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        if (allow) activity.allowPermissions()
    }

    /**
     * Runs what is queued on the main looper, such as fragment transactions and what the worker
     * posts there.
     */
    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    private fun openTab(tab: Int) {
        activity.findViewById<View>(tab).performClick()
        idle()
    }

    private fun type(field: Int, text: String) = activity.findViewById<EditText>(field).setText(text)

    /**
     * Taps the button and YES, waits for the worker thread's closing toast and returns its text. With
     * [away], the user goes to another tab while the worker waits on it in its query, and comes back
     * with Back once the run is over.
     */
    private fun run(button: Int, away: Semaphore? = null): String {
        // Counting toasts before the tap lets the loop below wait for a new one rather than match
        // an older toast.
        val toasts = ShadowToast.shownToastCount()
        activity.findViewById<View>(button).performClick()
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        if (away != null) {
            // Idling first lets the job start and reach its query, where the provider subclass
            // holds the worker until the permit below.
            idle()
            openTab(R.id.navigation_example)
            away.release()
        }
        // Gives up after ten seconds rather than hang, leaving the asserts below to fail.
        val end = System.currentTimeMillis() + 10_000
        while (ShadowToast.shownToastCount() == toasts && System.currentTimeMillis() < end) {
            // Sleeping gives the worker time; idle then runs whatever it posted to the main
            // thread.
            Thread.sleep(10)
            idle()
        }
        // Back returns to the job's tab, so the button and status lookups below find that tab's
        // views.
        if (away != null) activity.onBackPressed().also { idle() }
        assertEquals(View.VISIBLE, activity.findViewById<View>(button).visibility)
        assertEquals(View.INVISIBLE, activity.findViewById<View>(R.id.lblStatus).visibility)
        return ShadowToast.getTextOfLatestToast()
    }

    @Test
    fun changeSwapsTheOldPrefixOfDigitsAndPlusForTheNewOne() {
        // Change with 09 to 849: "0912 345" has digits 0912345, loses 09 and gains 849 to give
        // 84912345; "1090" does not start with 09, and "+0912" starts with the plus, so both stay.
        start(1L to "0912 345", 2L to "1090", 3L to "+0912")
        type(R.id.txtOldPrefix, "09")
        type(R.id.txtNewPrefix, "849")
        assertEquals(COMPLETED, run(R.id.btnChangePrefix))
        assertEquals(listOf("1: 84912345", "2: 1090", "3: +0912"), contacts.phoneRows())
    }

    @Test
    fun addPutsThePrefixBeforeNumbersWithExactlyThatManyDigits() {
        // Add 0 at length 9: "912 345 678" has nine digits and becomes 0912345678; the 8-digit and
        // 10-digit numbers stay.
        start(1L to "912 345 678", 2L to "12345678", 3L to "0912345678")
        openTab(R.id.navigation_dashboard)
        type(R.id.txtPrefix, "0")
        // With the length empty the tap only toasts and opens no confirm dialog.
        activity.findViewById<View>(R.id.btnAddPrefix).performClick()
        assertEquals("Please enter the length of the numbers.", ShadowToast.getTextOfLatestToast())
        assertNull(ShadowAlertDialog.getLatestAlertDialog())
        type(R.id.txtLength, "9")
        assertEquals(COMPLETED, run(R.id.btnAddPrefix))
        assertEquals(listOf("1: 0912345678", "2: 12345678", "3: 0912345678"), contacts.phoneRows())
    }

    @Test
    fun removeDeletesLaterSameDigitsWithinOneContactOnly() {
        // Contact 1's third number has the same digits as its first and is removed, the first kept
        // with its spaces; contact 2's equal number stays, as it is another contact, so the count
        // is 1.
        start(1L to "0912 345 678", 1L to "0123", 1L to "0912345678", 2L to "0912345678")
        openTab(R.id.navigation_notifications)
        assertEquals("1 number(s) have been removed successfully! Please support us by clicking on ads.",
            run(R.id.btnRemove))
        assertEquals(listOf("1: 0912 345 678", "1: 0123", "2: 0912345678"), contacts.phoneRows())
    }

    @Test
    fun formatPutsTheDigitsInPlaceOfEach9WhenTheCountsMatch() {
        // The mask has ten 9s: "555.123.4567" has ten digits and fills it; nine and eleven digits
        // leave the other two numbers as they were.
        start(1L to "555.123.4567", 2L to "912345678", 3L to "15551234567")
        openTab(R.id.navigation_example)
        type(R.id.txtFormat, "+1 (999) 999-9999")
        assertEquals(COMPLETED, run(R.id.btnFormat))
        assertEquals(listOf("1: +1 (555) 123-4567", "2: 912345678", "3: 15551234567"), contacts.phoneRows())
    }

    @Test
    fun eachRunGoesOnWhileTheUserIsOnAnotherTab() {
        val away = Semaphore(0)
        // Only a thread without a looper, the worker, waits here; queries from the test's main
        // thread, such as phoneRows, pass straight through, and each run releases one permit.
        registerContacts(object : ContactsProvider() {
            override fun query(uri: Uri, projection: Array<String>?, selection: String?,
                               selectionArgs: Array<String>?, sortOrder: String?): Cursor {
                if (Looper.myLooper() == null) away.acquire()
                return super.query(uri, projection, selection, selectionArgs, sortOrder)
            }
        })
        // Trace: change turns both numbers into 84912345, add 0 at length 8 gives 084912345 twice,
        // remove drops the second, and the nine 9s of the format give "084 912 345".
        start(1L to "0912 345", 1L to "0912345")
        type(R.id.txtOldPrefix, "09")
        type(R.id.txtNewPrefix, "849")
        assertEquals(COMPLETED, run(R.id.btnChangePrefix, away))
        openTab(R.id.navigation_dashboard)
        type(R.id.txtPrefix, "0")
        type(R.id.txtLength, "8")
        assertEquals(COMPLETED, run(R.id.btnAddPrefix, away))
        openTab(R.id.navigation_notifications)
        assertEquals("1 number(s) have been removed successfully! Please support us by clicking on ads.",
            run(R.id.btnRemove, away))
        openTab(R.id.navigation_example)
        type(R.id.txtFormat, "999 999 999")
        assertEquals(COMPLETED, run(R.id.btnFormat, away))
        assertEquals(listOf("1: 084 912 345"), contacts.phoneRows())
    }

    @Test
    fun withoutWriteContactsEachButtonOnlyShowsTheToast() {
        // Only READ_CONTACTS is granted below, so the jobs lack WRITE_CONTACTS.
        start(1L to "0912 345", 1L to "0912345", allow = false)
        shadowOf(activity.application).grantPermissions(READ_CONTACTS)
        val buttons = listOf(
            R.id.navigation_home to R.id.btnChangePrefix, R.id.navigation_dashboard to R.id.btnAddPrefix,
            R.id.navigation_notifications to R.id.btnRemove, R.id.navigation_example to R.id.btnFormat
        )
        buttons.forEachIndexed { shown, (tab, button) ->
            openTab(tab)
            activity.findViewById<View>(button).performClick()
            // Exactly one new toast per tap, the permission one.
            assertEquals(shown + 1, ShadowToast.shownToastCount())
            assertEquals("Permission denied to read your contact. Please allow app access your contact first.",
                ShadowToast.getTextOfLatestToast())
        }
        // No confirm dialog ever opened and the rows are untouched.
        assertNull(ShadowAlertDialog.getLatestAlertDialog())
        assertEquals(listOf("1: 0912 345", "1: 0912345"), contacts.phoneRows())
    }
}
