// The start (README): registers the contacts stand-in under Robolectric, the phone's stand-in, puts
// in the sample contacts of stubs/contacts.csv, launches MainActivity, allows both contact
// permissions as a user tapping Allow does, and prints what the first screen shows beside the
// contacts' numbers. It asserts nothing, and the plain test run leaves it out. The tests share its
// host functions below.
package lhc.app.PrefixNumber

import android.content.ContentResolver
import android.content.ContentValues
import android.content.pm.PackageManager.PERMISSION_GRANTED
import android.provider.ContactsContract
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.android.providers.contacts.ContactsProvider
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.android.controller.ContentProviderController
import org.robolectric.Shadows.shadowOf
import java.io.File

/** Registers the contacts stand-in, or a test's subclass of it, and returns the resolver that reaches it. */
fun registerContacts(provider: ContactsProvider = ContactsProvider()): ContentResolver {
    // create runs the provider's onCreate and binds it under the contacts authority, so queries
    // through the application's resolver reach this instance.
    ContentProviderController.of(provider).create(ContactsContract.AUTHORITY)
    return RuntimeEnvironment.getApplication().contentResolver
}

/**
 * Adds one phone row; calling it twice with one id gives that contact two numbers, which the
 * duplicate tests rely on.
 */
fun ContentResolver.putContact(contactId: Long, number: String) {
    insert(ContactsContract.Data.CONTENT_URI, ContentValues().apply {
        put(ContactsContract.Data.CONTACT_ID, contactId)
        put(ContactsContract.CommonDataKinds.Phone.NUMBER, number)
    })
}

/** The contacts' phone rows in order, as "contact_id: number". */
fun ContentResolver.phoneRows(): List<String> {
    val rows = mutableListOf<String>()
    // No sort order is passed, so the list follows the order the table returns rows in; the !!
    // throws if the query gives null.
    query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI, arrayOf("contact_id", "data1"), null, null, null)!!.use {
        while (it.moveToNext()) rows.add("${it.getString(0)}: ${it.getString(1)}")
    }
    return rows
}

/** Answers MainActivity's permission request as a user tapping Allow does. */
fun MainActivity.allowPermissions() {
    // Needs MainActivity to have asked already, as it does during setup.
    val request = shadowOf(this).lastRequestedPermission
    // Granting makes later permission checks pass; the result callback alone would only tell the
    // activity.
    shadowOf(application).grantPermissions(*request.requestedPermissions)
    onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
        IntArray(request.requestedPermissions.size) { PERMISSION_GRANTED })
}

@RunWith(RobolectricTestRunner::class)
class Start {
    @Test
    fun start() {
        val contacts = registerContacts()
        // The first line is a header and is dropped; limit 2 keeps any later comma in the number,
        // and a line with no comma throws on the destructuring.
        File("stubs/contacts.csv").readLines().drop(1).forEach {
            val (contactId, number) = it.split(",", limit = 2)
            contacts.putContact(contactId.toLong(), number)
        }
        // setup takes the activity through create, start and resume, which shows the first tab and
        // asks for the permissions.
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        activity.allowPermissions()
        println("== first screen ==")
        printShown(activity.window.decorView)
        println("== contacts (contact_id: number) ==")
        contacts.phoneRows().forEach(::println)
    }

    private fun printShown(view: View) {
        // isShown also fails when an ancestor is hidden, so a hidden branch is skipped whole.
        if (!view.isShown) return
        if (view is TextView && (view.text.isNotEmpty() || !view.hint.isNullOrEmpty())) {
            // An empty field prints its hint in parentheses, so a blank EditText hinted Prefix
            // prints "EditText: (Prefix)".
            println("${view.javaClass.simpleName}: " + view.text.ifEmpty { "(${view.hint})" })
        }
        // Children are walked in order, so the print follows the layout's order.
        if (view is ViewGroup) (0 until view.childCount).forEach { printShown(view.getChildAt(it)) }
    }
}
