/*
 * Lets the user put a prefix in front of every contact phone number whose digit count equals a
 * length they type in. A button click checks both contact permissions and reads the length field,
 * then asks for confirmation in a dialog. On YES, a background thread walks every phone row from
 * the contacts provider, strips it to digits and writes back each number that addPrefix changed,
 * one update at a time. Progress goes back to the UI thread through showProgress, and hideProgress
 * restores the screen once the walk ends.
 */
package lhc.app.PrefixNumber

import android.Manifest
import android.content.ContentProviderOperation
import android.content.DialogInterface
import android.content.pm.PackageManager
import android.os.Bundle
import android.provider.ContactsContract
import android.support.design.button.MaterialButton
import android.support.design.widget.TextInputEditText
import android.support.v4.app.ActivityCompat
import android.support.v4.app.Fragment
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast
import kotlin.concurrent.thread

private const val ARG_PARAM1 = "param1"
private const val ARG_PARAM2 = "param2"

class AddFragment : Fragment() {

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.fragment_add, container, false)
    }

    /**
     * Prepends the prefix only when the length matches exactly, so "912345678" with prefix "0" and
     * length 9 gives "0912345678", while a 10-digit number comes back unchanged. The caller
     * compares the result with the input to decide whether to write.
     */
    fun addPrefix(
        phone: String, prefix: String, requiredLenth: Int
    ): String {
        if (phone.length == requiredLenth) {
            return prefix + phone
        } else {
            return phone
        }
    }

    /**
     * Only the label's visibility is checked, because the label and the bar are always shown and
     * hidden together. Hiding the add button keeps it out of reach until hideProgress shows it
     * again. This needs a live view, since view!! throws otherwise, so callers check view first.
     */
    fun showProgress(msg: String, percent: Int) {
        val lbl = view!!.findViewById<TextView>(R.id.lblStatus)
        if (lbl.visibility == View.INVISIBLE) {
            view!!.findViewById<TextView>(R.id.lblStatus).visibility = View.VISIBLE
            view!!.findViewById<ProgressBar>(R.id.prgbar).visibility = View.VISIBLE
        }
        view!!.findViewById<TextView>(R.id.lblStatus).text = msg
        view!!.findViewById<ProgressBar>(R.id.prgbar).progress = percent
        view!!.findViewById<MaterialButton>(R.id.btnAddPrefix).visibility = View.INVISIBLE
    }

    /**
     * Undoes showProgress: it hides the label and bar, clears them to empty text and zero, and
     * shows the button again.
     */
    fun hideProgress() {
        view!!.findViewById<TextView>(R.id.lblStatus).visibility = View.INVISIBLE
        view!!.findViewById<ProgressBar>(R.id.prgbar).visibility = View.INVISIBLE
        view!!.findViewById<MaterialButton>(R.id.btnAddPrefix).visibility = View.VISIBLE
        view!!.findViewById<TextView>(R.id.lblStatus).text = ""
        view!!.findViewById<ProgressBar>(R.id.prgbar).progress = 0
    }

    /**
     * The listener is attached here, when the fragment's view already exists.
     */
    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        view!!.findViewById<MaterialButton>(R.id.btnAddPrefix).setOnClickListener(object : View.OnClickListener {
            override fun onClick(clicked: View) {
                // Both READ and WRITE must already be granted. Otherwise a toast is shown, and no
                // permission is requested here.
                if (ActivityCompat.checkSelfPermission(
                        requireContext(),
                        Manifest.permission.READ_CONTACTS
                    ) == PackageManager.PERMISSION_GRANTED && ActivityCompat.checkSelfPermission(
                        requireContext(),
                        Manifest.permission.WRITE_CONTACTS
                    ) == PackageManager.PERMISSION_GRANTED
                ) {
                    // Empty or non-numeric length text only shows a toast, before the dialog is built.
                    val length =
                        view!!.findViewById<TextInputEditText>(R.id.txtLength).text.toString().toIntOrNull()
                    if (length == null) {
                        Toast.makeText(requireContext(), "Please enter the length of the numbers.", Toast.LENGTH_SHORT).show()
                        return
                    }

                    // Preparing and Show confirmation
                    var dialog = android.app.AlertDialog.Builder(requireContext())
                    dialog.setTitle("Add prefix")
                    dialog.setMessage(
                        "Do you want to add prefix number ${view!!.findViewById<TextInputEditText>(
                            R.id.txtPrefix
                        ).text.toString()} to all phone numbers has length is ${view!!.findViewById<TextInputEditText>(
                            R.id.txtLength
                        ).text}?\n" + "Please backup your contact before change."
                    )
                    // NO does nothing beyond the dialog's own dismissal.
                    dialog.setNegativeButton("NO") { dialogInterface: DialogInterface, i: Int ->

                    }
                    dialog.setPositiveButton("YES") { dialogInterface: DialogInterface, i: Int ->
                        // The activity and the prefix are taken here, on the UI thread, since the
                        // user may leave this tab while the worker runs.
                        val activity = requireActivity()
                        val prefix = view!!.findViewById<TextInputEditText>(R.id.txtPrefix).text.toString()
                        // The query and the writes run off the UI thread. Each update is its own
                        // applyBatch, so rows written before a later failure keep their new value.
                        thread {
                            // Query all phone numbers
                            var listPhones = activity.contentResolver.query(
                                ContactsContract.CommonDataKinds.Phone.CONTENT_URI,
                                arrayOf("_id", "data1"), null, null, null
                            )
                            // An empty result skips the loop, so nothing is written, but the
                            // completion toast still appears.
                            if (listPhones.moveToFirst()) {
                                var i = 0
                                var totalCount = listPhones.count
                                do {
                                    var phone = listPhones.getString(
                                        listPhones.getColumnIndex("data1")
                                    )
                                    var id = listPhones.getString(
                                        listPhones.getColumnIndex("_id")
                                    )
                                    // Report progress on the UI thread
                                    activity.runOnUiThread {
                                        // i is counted inside the posted block, in the order the
                                        // posts arrive. Progress uses i-1, so with 4 rows the bar
                                        // shows 0, 25, 50 and 75, and it is only cleared by
                                        // hideProgress.
                                        i++
                                        var msg = "Process $phone (${i}/${totalCount})"
                                        var progress = (100 * (i - 1) / totalCount)
                                        // The view is gone while the user is on another tab.
                                        if (view != null) showProgress(msg, progress)
                                    }
                                    // Comparison and writing both use the digit-only form, for
                                    // example "+1 (555) 123" becomes "1555123". Any plus sign,
                                    // spaces or brackets are lost when a prefix is added.
                                    val stringPhone = phone.replace("[^0-9]".toRegex(), "")
                                    val append = addPrefix(stringPhone, prefix, length)
                                    if (stringPhone != append) {
                                        var args = arrayOf(id)
                                        // Targets the single data row by its _id and replaces its
                                        // number column with the prefixed digits.
                                        var ops = ContentProviderOperation.newUpdate(ContactsContract.Data.CONTENT_URI)
                                            .withSelection("_id = ? ", args).withValue(
                                                ContactsContract.CommonDataKinds.Phone.DATA, append
                                            ).build()
                                        activity.contentResolver.applyBatch(
                                            ContactsContract.AUTHORITY, arrayListOf(ops)
                                        )
                                    }
                                } while (listPhones.moveToNext())
                            }
                            listPhones.close()
                            // This block is queued after every progress post from the same thread,
                            // so it runs last and leaves the button visible if the view still
                            // exists.
                            activity.runOnUiThread {
                                Toast.makeText(activity, "Completed successfully! Please support us by clicking on ads.", Toast.LENGTH_LONG)
                                    .show()
                                if (view != null) hideProgress()
                            }
                        }
                    }
                    dialog.show()
                } else {
                    Toast.makeText(
                        requireContext(),
                        "Permission denied to read your contact. Please allow app access your contact first.",
                        Toast.LENGTH_SHORT
                    ).show()
                }
            }
        })
    }
}
