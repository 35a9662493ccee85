package lhc.app.PrefixNumber

import android.Manifest
import android.app.AlertDialog
import android.content.ContentProviderOperation
import android.content.Context
import android.content.pm.PackageManager
import android.net.Uri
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

/**
 * A simple [Fragment] subclass.
 * Use the [MoreFragment.newInstance] factory method to
 * create an instance of this fragment.
 *
 */
class MoreFragment : Fragment() {
    private var param1: String? = null
    private var param2: String? = null
    private var listener: MoreFragment.OnFragmentInteractionListener? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // arguments is null when the fragment is built without newInstance, and then both params
        // stay null.
        arguments?.let {
            param1 = it.getString(ARG_PARAM1)
            param2 = it.getString(ARG_PARAM2)
        }
    }

    // Every '9' in the format takes the next digit of the phone; other characters are copied as is.
    // The phone is returned unchanged when its length differs from the number of 9s in the format.
    fun applyFormat(phone: String,format: String):String{
        val str = StringBuilder()
        var index = 0
        val cleanedFormat = format.replace("[^9]".toRegex(), "")
        if(phone.length != cleanedFormat.length)
            return phone
        for (f in format.indices){
            if(format[f] == '9'){
                str.append(phone[index])
                index++
            }
            else{
                str.append(format[f])
            }
        }
        return str.toString()
    }

    fun showProgress(msg: String, percent:Int)
    {
        // The label's visibility serves as the flag for whether the progress views are already
        // shown.
        if(view!!.findViewById<TextView>(R.id.lblStatus).visibility == View.INVISIBLE)
        {
            view!!.findViewById<TextView>(R.id.lblStatus).visibility = View.VISIBLE
            view!!.findViewById<ProgressBar>(R.id.prgbar).visibility = View.VISIBLE
        }
        view!!.findViewById<TextView>(R.id.lblStatus).text = msg
        view!!.findViewById<ProgressBar>(R.id.prgbar).progress = percent
        // The format button stays hidden while work runs, and hideProgress shows it again.
        view!!.findViewById<MaterialButton>(R.id.btnFormat).visibility = View.INVISIBLE
    }

    fun hideProgress()
    {
        view!!.findViewById<TextView>(R.id.lblStatus).visibility = View.INVISIBLE
        view!!.findViewById<ProgressBar>(R.id.prgbar).visibility = View.INVISIBLE
        view!!.findViewById<MaterialButton>(R.id.btnFormat).visibility = View.VISIBLE
        view!!.findViewById<TextView>(R.id.lblStatus).text = ""
        view!!.findViewById<ProgressBar>(R.id.prgbar).progress = 0
    }


    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        view!!.findViewById<MaterialButton>(R.id.btnFormat).setOnClickListener {
            // Both read and write access must already be granted. No permission request is made
            // here, only a toast on refusal.
            if(ActivityCompat.checkSelfPermission(requireContext(),Manifest.permission.READ_CONTACTS) == PackageManager.PERMISSION_GRANTED &&
                ActivityCompat.checkSelfPermission(requireContext(),Manifest.permission.WRITE_CONTACTS) == PackageManager.PERMISSION_GRANTED ) {
                val alert = AlertDialog.Builder(requireContext())
                alert.setTitle("Contact format")
                alert.setMessage("Do you want to apply format ${view!!.findViewById<TextInputEditText>(R.id.txtFormat).text} to all phone numbers?\nPlease backup your contact before change.")
                alert.setNegativeButton("NO"){ _, _ -> return@setNegativeButton }

                alert.setPositiveButton("YES"){ _, _ ->
                    // The activity and the format are taken here, on the UI thread, since the user
                    // may leave this tab while the worker runs.
                    val activity = requireActivity()
                    val format = view!!.findViewById<TextInputEditText>(R.id.txtFormat).text.toString()
                    thread(true){

                        val CONTENT_URI = ContactsContract.CommonDataKinds.Phone.CONTENT_URI;
                        val NUMBERS_PROJECTION = arrayOf(ContactsContract.CommonDataKinds.Phone._ID,ContactsContract.CommonDataKinds.Phone.NUMBER)
                        val cursor = activity.contentResolver.query(CONTENT_URI, NUMBERS_PROJECTION,null,null,null)
                        // An empty result skips the loop but still shows the completion toast and
                        // hides the progress.
                        if(cursor.moveToFirst())
                        {
                            var count = 0;
                            val total = cursor.count;
                            do{
                                val number = cursor.getString(cursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER))
                                val id = cursor.getString(cursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone._ID))
                                activity.runOnUiThread {
                                    count++;
                                    // Percent is taken before this row is done, so with total 4
                                    // the rows show 0, 25, 50 and 75, and 100 is never reached.
                                    // count is only touched on the UI thread, and the posted
                                    // blocks run in order.
                                    // The view is gone while the user is on another tab.
                                    if (view != null) showProgress("Process $number ($count/$total)",((count-1)*100)/total)
                                }

                                // Separators are dropped first, so "(555) 123-4567" is formatted
                                // from "5551234567".
                                val filteredNumber = number.replace("[^0-9]".toRegex(), "")
                                val newNumber = applyFormat(filteredNumber,format)
                                // A row is written only when formatting changed it. A digit-count
                                // mismatch returns the input unchanged, so those rows are left
                                // alone. A format with any character other than '9' always differs
                                // from plain digits, so numbers already in that format are written
                                // again.
                                if(filteredNumber != newNumber)
                                {
                                    // Phone rows live in the Data table, so the Phone _ID read
                                    // above selects that same row here.
                                    val selection = ContactsContract.Data._ID + " = ? "
                                    val selectionArgs = arrayOf(id);
                                    val operations = arrayListOf<ContentProviderOperation>(ContentProviderOperation.newUpdate(ContactsContract.Data.CONTENT_URI)
                                        .withSelection(selection,selectionArgs)
                                        .withValue(ContactsContract.CommonDataKinds.Phone.NUMBER,newNumber)
                                        .build())
                                    // Each changed number is sent as its own one-operation batch.
                                    activity.contentResolver.applyBatch(ContactsContract.AUTHORITY,operations);
                                }

                            }while (cursor.moveToNext())
                        }
                        cursor.close()
                        // This runs after every row is processed, whether or not any number
                        // changed.
                        activity.runOnUiThread {
                            Toast.makeText(activity,"Completed successfully! Please support us by clicking on ads.",Toast.LENGTH_LONG).show()
                            if (view != null) hideProgress()
                        }
                    }
                }
                alert.show()
            }
            else{
                Toast.makeText(requireContext(),"Permission denied to read your contact. Please allow app access your contact first.",Toast.LENGTH_SHORT).show()
            }
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.fragment_more, container, false)
    }

    fun onButtonPressed(uri: Uri) {
        listener?.onFragmentInteraction(uri)
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)
        // The listener is set only when the host implements the interface. Otherwise
        // onButtonPressed does nothing.
        if (context is OnFragmentInteractionListener) {
            listener = context
        }
    }

    override fun onDetach() {
        super.onDetach()
        listener = null
    }

    /**
     * This interface must be implemented by activities that contain this
     * fragment to allow an interaction in this fragment to be communicated
     * to the activity and potentially other fragments contained in that
     * activity.
     */
    interface OnFragmentInteractionListener {
        fun onFragmentInteraction(uri: Uri)
    }

    companion object {
        /**
         * Use this factory method to create a new instance of
         * this fragment using the provided parameters.
         *
         * @param param1 Parameter 1.
         * @param param2 Parameter 2.
         * @return A new instance of fragment MoreFragment.
         */
        @JvmStatic
        fun newInstance(param1: String, param2: String) =
            MoreFragment().apply {
                arguments = Bundle().apply {
                    putString(ARG_PARAM1, param1)
                    putString(ARG_PARAM2, param2)
                }
            }
    }
}
