/*
 * Removes repeated phone numbers within each contact from the device contacts provider, after a
 * permission check and a YES/NO dialog. On YES a worker thread walks every phone row, reduces each
 * number to its digits, and deletes a row whose digits were already seen under the same contact.
 * Progress goes back to the UI thread through showProgress, and hideProgress restores the button
 * once the pass ends.
 */
package lhc.app.PrefixNumber

import android.Manifest
import android.app.AlertDialog
import android.content.ContentProviderOperation
import android.content.pm.PackageManager
import android.os.Bundle
import android.provider.ContactsContract
import android.support.v4.app.ActivityCompat
import android.support.v4.app.Fragment
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Toast
import kotlinx.android.synthetic.main.fragment_remove.view.*
import kotlin.concurrent.thread

private const val ARG_PARAM1 = "param1"
private const val ARG_PARAM2 = "param2"

class RemoveFragment : Fragment() {
    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.fragment_remove, container, false)
    }

    /**
     * Shows the label and bar on the first call of a run and hides the remove button while
     * progress is shown; percent goes straight into the bar.
     */
    fun showProgress(msg:String, percent: Int){
        if(view!!.lblStatus.visibility == View.INVISIBLE) {
            view!!.lblStatus.visibility = View.VISIBLE
            view!!.prgbar.visibility = View.VISIBLE
        }
        view!!.lblStatus.text = msg
        view!!.prgbar.progress = percent
        view!!.btnRemove.visibility = View.INVISIBLE
    }

    /**
     * Undoes showProgress and clears the label and bar, so the next run starts from an empty
     * state.
     */
    fun hideProgress(){
        view!!.lblStatus.visibility = View.INVISIBLE
        view!!.prgbar.visibility = View.INVISIBLE
        view!!.btnRemove.visibility = View.VISIBLE
        view!!.lblStatus.text = ""
        view!!.prgbar.progress = 0
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        view!!.btnRemove.setOnClickListener { view: View ->
            val cPermission = ActivityCompat.checkSelfPermission(requireContext(),Manifest.permission.READ_CONTACTS)
            val cPermission2 = ActivityCompat.checkSelfPermission(requireContext(),Manifest.permission.WRITE_CONTACTS)
            // Reading finds the rows and writing deletes them, so if either permission is missing
            // the click ends with a toast and no dialog.
            if (cPermission != PackageManager.PERMISSION_GRANTED || cPermission2 != PackageManager.PERMISSION_GRANTED){
                Toast.makeText(requireContext(),"Permission denied to read your contact. Please allow app access your contact first.",Toast.LENGTH_SHORT).show()
                return@setOnClickListener
            }
            val builder = AlertDialog.Builder(requireContext())
            builder.setTitle("Remove duplicated numbers")
            builder.setMessage("Do you want to remove all duplicated numbers and keep only one?\nPlease backup your contact before change.")
            builder.setNegativeButton("NO"){_,_-> }
            builder.setPositiveButton("YES"){_,_->
                var phoneBooks:HashMap<String,List<String>> = HashMap()
                var counter = 0
                // Querying and deleting run on a worker thread to keep the UI responsive. The activity
                // is taken here, on the UI thread, since the user may leave this tab while it runs.
                val activity = requireActivity()
                thread {
                    val uri= ContactsContract.CommonDataKinds.Phone.CONTENT_URI;
                    val clmn = arrayOf(
                        ContactsContract.CommonDataKinds.Phone._ID,
                        ContactsContract.CommonDataKinds.Phone.CONTACT_ID,
                        ContactsContract.CommonDataKinds.Phone.NUMBER
                    )
                    // No selection is given, so every phone data row of every contact comes back,
                    // and the first row met for a number is the one kept.
                    val cursor = activity.contentResolver.query(uri, clmn ,null,null ,null);
                    if(cursor.moveToFirst()){
                        val totalRow = cursor.count
                        var count = 0
                        do {
                            val phone = cursor.getString(cursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER))
                            val id = cursor.getString(cursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone._ID))
                            val contactID = cursor.getString(cursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.CONTACT_ID))
                            // count changes only inside these UI-thread posts, and the percent
                            // uses count-1, so with 4 rows the last one shows 75%.
                            activity.runOnUiThread {
                                count++
                                // The view is gone while the user is on another tab.
                                if (this.view != null) showProgress("Process $phone ($count/$totalRow)",((count -1)*100) / totalRow)
                            }
                            // Everything but digits is stripped, so "+1 (555) 010" and "1555010"
                            // count as the same number.
                            var number = phone.replace("[^0-9]".toRegex(),"")
                            // Lists are kept per contact, so the same number under two different
                            // contacts is left alone.
                            if(!phoneBooks.containsKey(contactID)){
                                phoneBooks[contactID] = listOf(number)
                            }else{
                                if(phoneBooks.getValue(contactID).contains(number)){
                                    counter++
                                    val op = ContentProviderOperation.newDelete(ContactsContract.Data.CONTENT_URI)
                                        .withSelection(ContactsContract.Data._ID+" = ? ", arrayOf(id))
                                        .build()
                                    // Each duplicate is deleted by its data row _ID in its own
                                    // one-operation batch, so earlier deletions stay applied if a
                                    // later call throws.
                                    activity.contentResolver.applyBatch(ContactsContract.AUTHORITY, arrayListOf(op))
                                }else{
                                    // The new number is added to the list, so later rows with the
                                    // same digits count as duplicates.
                                    phoneBooks[contactID]?.let { phoneBooks[contactID] = it.plus(number) }
                                }
                            }
                        }
                        while (cursor.moveToNext())
                    }
                    cursor.close()
                    // Posted after every progress post, so it runs last. It uses the activity
                    // captured before the thread because the fragment's view may be gone by then.
                    activity.runOnUiThread {
                        Toast.makeText(activity,"$counter number(s) have been removed successfully! Please support us by clicking on ads.", Toast.LENGTH_LONG).show()
                        if (this.view != null) hideProgress()
                    }
                }
            }
            builder.show()
        }

    }
}
