/*
 * Shows one field record's name, location, time and comment, and opens a separate editing screen
 * on request. onViewCreated observes the fragment-scoped view model's record LiveData and passes
 * each non-null record to bindRecord, which rewrites the text views. Observing with
 * viewLifecycleOwner means bindRecord runs only while the view exists, which its requireView calls
 * need. Optional parts are hidden with GONE, so they take no space.
 */
package io.brinenex.lark.view.recordinfo.fragments

import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageButton
import android.widget.TextView

import androidx.fragment.app.Fragment
import androidx.fragment.app.viewModels
import androidx.lifecycle.Observer

import io.brinenex.lark.R
import io.brinenex.lark.model.fielddata.FieldRecord
import io.brinenex.lark.view.recordinfoedit.EditRecordInfoActivity
import viewmodel.RecordViewModel

class RecordInfoFragment : Fragment() {

    /**
     * viewModels() ties this instance to the fragment, not to its activity, so other fragments do
     * not share it.
     */
    private val viewModel: RecordViewModel by viewModels()

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.fragment_record_info, container, false)
    }

    /**
     * Each call sets every view again, so a view hidden for one record becomes visible for a later
     * record that has that value.
     */
    private fun bindRecord(fieldRecord: FieldRecord) {
        // Only null gets the fixed "Unnamed Record" label; an empty name is shown as it is.
        if (fieldRecord.getRecordName() != null) {
            requireView().findViewById<TextView>(R.id.recordNameTextView).text = fieldRecord.getRecordName()
        } else {
            requireView().findViewById<TextView>(R.id.recordNameTextView).text = "Unnamed Record"
        }

        if (fieldRecord.getCustomLocation() != null) {
            // if the record's location is set but its name isn't loaded yet, load it
            if (fieldRecord.getCustomLocation()!!.getName().isEmpty()) {
                // The location view below is filled with the location as it stands, empty name
                // included.
                viewModel.resolveLocationName(fieldRecord)
            }
            requireView().findViewById<TextView>(R.id.locationTextView).visibility = View.VISIBLE
            requireView().findViewById<TextView>(R.id.locationTextView).text = fieldRecord.getCustomLocation().toString()

        } else {
            requireView().findViewById<TextView>(R.id.locationTextView).visibility = View.GONE
        }

        if (fieldRecord.getCustomTime() != null) {
            requireView().findViewById<TextView>(R.id.timeTextView).visibility = View.VISIBLE
            requireView().findViewById<TextView>(R.id.timeTextView).text = fieldRecord.getCustomTime()!!.toStringForUIDateTime()
        } else {
            requireView().findViewById<TextView>(R.id.timeTextView).visibility = View.GONE
        }

        if (fieldRecord.getComment() != null) {
            requireView().findViewById<TextView>(R.id.commentTextView).visibility = View.VISIBLE
            requireView().findViewById<TextView>(R.id.commentTextView).text = fieldRecord.getComment()
        } else {
            requireView().findViewById<TextView>(R.id.commentTextView).visibility = View.GONE
        }
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // A null record is skipped, and the views keep what they last showed.
        viewModel.record.observe(viewLifecycleOwner, Observer { fieldRecord ->
            if (fieldRecord != null) {
                bindRecord(fieldRecord)
            }
        })

        // The click builds an explicit intent from the fragment's context.
        requireView().findViewById<ImageButton>(R.id.editRecordInfoButton).setOnClickListener {
            Intent(context, EditRecordInfoActivity::class.java).also { editIntent ->
                startActivity(editIntent)
            }
        }
    }
}
