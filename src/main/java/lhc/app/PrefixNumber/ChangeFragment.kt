/*
 * Lets the user rewrite the leading prefix of every phone number stored in the device contacts. A
 * button click checks both contact permissions and asks for confirmation. A worker thread then
 * walks all phone rows from the contacts provider, cuts each number down to digits and '+', and
 * passes it through replacePrefix. Only rows whose number changed are written back. Progress and
 * the final toast are posted to the UI thread through the activity, while showProgress and
 * hideProgress toggle the status label, progress bar and button.
 */
package lhc.app.PrefixNumber

import android.Manifest
import android.content.Context
import android.content.DialogInterface
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Bundle
import android.support.design.button.MaterialButton
import android.support.design.widget.TextInputEditText
import android.support.v4.app.Fragment
import android.support.v4.app.ActivityCompat
import android.app.AlertDialog
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast
import android.content.ContentProviderOperation
import android.provider.ContactsContract
import kotlin.concurrent.thread

private const val ARG_PARAM1 = "param1"
private const val ARG_PARAM2 = "param2"

class ChangeFragment : Fragment() {
    private var param1: String? = null
    private var param2: String? = null
    private var listener: OnFragmentInteractionListener? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        arguments?.let {
            param1 = it.getString(ARG_PARAM1)
            param2 = it.getString(ARG_PARAM2)
        }
    }

    /**
     * Returns phone unchanged unless it starts with oldPrefix; if it does, that many leading
     * characters are swapped for newPrefix. Example: "0912345678" with old "09" and new "+849"
     * gives "+849" + "12345678" = "+84912345678". An empty oldPrefix matches every number and
     * simply prepends newPrefix.
     */
    fun replacePrefix(phone:String,oldPrefix:String,newPrefix:String): String {
        var result: String=phone
        if(phone.startsWith(oldPrefix))
            result = (newPrefix + phone.removeRange(0,oldPrefix.length))
        return result
    }
    /**
     * The label and bar are made visible only on the first call of a run; after that only the text
     * and percent change. The button is hidden on every call, so it cannot be pressed again during
     * a run. The fragment's view must exist, which is why the callers check it first.
     */
    fun showProgress(msg:String,percent:Int){
        if(this.view!!.findViewById<TextView>(R.id.lblStatus).visibility== View.INVISIBLE){
            this.view!!.findViewById<TextView>(R.id.lblStatus).visibility= View.VISIBLE
            this.view!!.findViewById<ProgressBar>(R.id.prgbar).visibility= View.VISIBLE
        }
        this.view!!.findViewById<TextView>(R.id.lblStatus).text = msg
        this.view!!.findViewById<ProgressBar>(R.id.prgbar).progress = percent
        this.view!!.findViewById<MaterialButton>(R.id.btnChangePrefix).visibility= View.INVISIBLE
    }
    /**
     * Restores the idle state and clears the text and progress, so the next run starts from zero.
     */
    fun hideProgress(){
        this.view!!.findViewById<TextView>(R.id.lblStatus).visibility= View.INVISIBLE
        this.view!!.findViewById<ProgressBar>(R.id.prgbar).visibility= View.INVISIBLE
        this.view!!.findViewById<MaterialButton>(R.id.btnChangePrefix).visibility= View.VISIBLE

        this.view!!.findViewById<TextView>(R.id.lblStatus).text=""
        this.view!!.findViewById<ProgressBar>(R.id.prgbar).progress = 0
    }
    /**
     * The listener is attached here because by this point onCreateView has produced the view that
     * holds the button.
     */
    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        this.view!!.findViewById<MaterialButton>(R.id.btnChangePrefix).setOnClickListener(View.OnClickListener {
            // The worker both queries and updates phone rows, so both permissions are required; if
            // either is missing, only a toast is shown.
            if (ActivityCompat.checkSelfPermission(
                    requireContext(),
                    Manifest.permission.READ_CONTACTS
                ) == PackageManager.PERMISSION_GRANTED && ActivityCompat.checkSelfPermission(
                    requireContext(),
                    Manifest.permission.WRITE_CONTACTS
                ) == PackageManager.PERMISSION_GRANTED)
            {


                var ad = AlertDialog.Builder(requireContext())

                ad.setTitle("Change your prefix number")
                ad.setMessage("Do you want change prefix number from " + this.view!!.findViewById<TextInputEditText>(R.id.txtOldPrefix).text.toString() + " to " + this.view!!.findViewById<TextInputEditText>(R.id.txtNewPrefix).text + "?" + "\nPlease backup your contact before change.")
                ad.setNegativeButton("NO", DialogInterface.OnClickListener { dialog, which ->
                    Unit
                })
                ad.setPositiveButton("YES", DialogInterface.OnClickListener { dialog, which ->
                    // The activity and both prefixes are taken here, on the UI thread, since the user
                    // may leave this tab while the worker runs.
                    val activity = this.requireActivity()
                    // Both prefixes are read again at the moment YES is pressed, so these values,
                    // not the ones in the dialog text, are used.
                    val oldPrefix = this.view!!.findViewById<TextInputEditText>(R.id.txtOldPrefix).text.toString()
                    val newPrefix = this.view!!.findViewById<TextInputEditText>(R.id.txtNewPrefix).text.toString()
                    thread {
                        val uri = ContactsContract.CommonDataKinds.Phone.CONTENT_URI

                        // _ID selects the data row to update, and NUMBER is the value to rewrite.
                        val projection = arrayOf(
                            ContactsContract.CommonDataKinds.Phone._ID,
                            ContactsContract.CommonDataKinds.Phone.NUMBER)


                        val c = activity.contentResolver
                            .query(uri, projection, null, null, null)

                        // An empty result skips the loop, but the cursor is still closed and the
                        // completion toast still appears.
                        if (c.moveToFirst()) {
                            var index=0
                            val contactCount=c.count
                            do {
                                val phone = c.getString(
                                    c.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER)
                                )

                                var id = c.getString(
                                    c.getColumnIndex(ContactsContract.CommonDataKinds.Phone._ID)
                                )
                                // index is incremented inside the posted block, so it counts in
                                // UI-thread order. The percent uses the row before the current
                                // one, so with 4 rows the bar shows 0, 25, 50 and 75, and
                                // hideProgress resets it before it reaches 100.
                                activity.runOnUiThread {
                                    index=index+1
                                    // The view is gone while the user is on another tab.
                                    if (this.view != null) showProgress("Process $phone (${index}/$contactCount)",((index-1)*100/contactCount))
                                }


                                // keep only digits and '+'
                                val number = phone.replace(Regex("[^0-9+]"), "")
                                // Prefix matching uses the cleaned number. Example: "091-234" with
                                // old "09" and new "+849" is cleaned to "091234" and becomes
                                // "+8491234", so the dashes are gone from the stored value.
                                val resultnumber=replacePrefix(number,oldPrefix,newPrefix)
                                // Numbers without the old prefix are not written, so their
                                // original formatting stays as it was.
                                if(number!=resultnumber) {
                                    // Each matching row gets its own single-operation batch,
                                    // selected by its data _id.
                                    var ops =
                                        ArrayList<android.content.ContentProviderOperation>()
                                    ops.add(
                                        ContentProviderOperation.newUpdate(android.provider.ContactsContract.Data.CONTENT_URI).withSelection(
                                            "_id = ? ", arrayOf<String>(id)
                                        ).withValue(
                                            android.provider.ContactsContract.CommonDataKinds.Phone.NUMBER,
                                            resultnumber
                                        ).build()
                                    )

                                    activity.contentResolver.applyBatch(
                                        "com.android.contacts",
                                        ops
                                    )
                                }

                            } while (c.moveToNext())
                        }
                        c.close()
                        // This block is posted after the loop, so it runs after every progress
                        // update queued before it.
                        activity.runOnUiThread {
                            Toast.makeText(
                                activity,
                                "Completed successfully! Please support us by clicking on ads.",
                                Toast.LENGTH_LONG
                            ).show()
                            // If the user switched tabs, the view is gone and only the toast
                            // appears, because the toast uses the activity rather than the
                            // fragment.
                            if (this.view != null) hideProgress()
                        }

                    }

                })
                ad.show()

            }else{
                Toast.makeText(
                    requireContext(),
                    "Permission denied to read your contact. Please allow app access your contact first.",
                    Toast.LENGTH_SHORT
                ).show()
            }
        })

    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fragment_change, container, false)
    }

    fun onButtonPressed(uri: Uri) {
        listener?.onFragmentInteraction(uri)
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)
        // The listener is set only when the host implements the interface; otherwise it stays null
        // and onButtonPressed does nothing.
        if (context is OnFragmentInteractionListener) {
            listener = context
        }
    }

    override fun onDetach() {
        super.onDetach()
        // Cleared on detach so the fragment keeps no reference to the activity.
        listener = null
    }

    interface OnFragmentInteractionListener {
        fun onFragmentInteraction(uri: Uri)
    }

    /**
     * The params are stored in arguments and read back in onCreate. When the fragment is built
     * with its plain constructor, as MainActivity does, both params stay null.
     */
    companion object {
        @JvmStatic
        fun newInstance(param1: String, param2: String) =
            ChangeFragment().apply {
                arguments = Bundle().apply {
                    putString(ARG_PARAM1, param1)
                    putString(ARG_PARAM2, param2)
                }
            }
    }
}
