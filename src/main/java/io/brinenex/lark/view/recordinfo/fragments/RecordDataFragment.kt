/*
 * Shows a record's name, custom location, custom time and comment from the activity-scoped
 * RecordViewModel, and opens EditRecordInfoActivity from the add/edit control. The observer
 * registered in onViewCreated hands each non-null record to bindRecord. bindRecord fills the name
 * and hides the location, date/time and notes views whenever their values are null. The binding
 * exists only between onCreateView and onDestroyView, so every view access must fall inside that
 * window.
 */
package io.brinenex.lark.view.recordinfo.fragments

import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import androidx.fragment.app.activityViewModels
import io.brinenex.lark.R
import io.brinenex.lark.model.fielddata.FieldRecord
import io.brinenex.lark.view.recordinfoedit.EditRecordInfoActivity
import databinding.FragmentRecordDataBinding
import viewmodel.RecordViewModel
import timber.log.Timber

class RecordDataFragment : Fragment() {

    /**
     * Shared with the host activity through activityViewModels, so a record set by the activity or
     * another fragment reaches this one too.
     */
    private val viewModel: RecordViewModel by activityViewModels()

    private var _binding: FragmentRecordDataBinding? = null
    /**
     * Throws if read before onCreateView or after onDestroyView, when _binding is null.
     */
    private val binding get() = _binding!!

    override fun onCreateView(
            inflater: LayoutInflater,
            container: ViewGroup?,
            savedInstanceState: Bundle?
    ): View {
        _binding = FragmentRecordDataBinding.inflate(inflater, container, false)
        return binding.root
    }

    override fun onDestroyView() {
        super.onDestroyView()
        _binding = null
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Tied to viewLifecycleOwner, so no callback arrives once the views are destroyed; a null
        // record is skipped and leaves the previous text in place.
        viewModel.record.observe(viewLifecycleOwner) { record ->
            record?.let {
                Timber.d("Field record changed to: ${record.getRecordId()}")
                bindRecord(record)
            }
        }
        binding.rdAddEdit.setOnClickListener {
            startActivity(Intent(context, EditRecordInfoActivity::class.java))
        }
    }

    private fun bindRecord(fieldRecord: FieldRecord) {
        // A null name falls back to the unnamed-record string.
        val recordName = fieldRecord.getRecordName() ?: getString(R.string.unnamed_record)
        binding.rdName.text = recordName
        // The location is read again after resolving, as the view model may update the record
        if (fieldRecord.getCustomLocation() != null) {
            // Only an empty name triggers resolution; a location that already has a name is shown
            // as it is.
            if (fieldRecord.getCustomLocation()!!.getName().isEmpty()) {
                viewModel.resolveLocationName(fieldRecord)
            }
            binding.rdLocation.visibility = View.VISIBLE
            binding.rdLocation.text = fieldRecord.getCustomLocation()!!.toStringShort()
        } else {
            binding.rdLocation.visibility = View.GONE
        }
        // With no custom time the date/time row is removed from the layout.
        fieldRecord.getCustomTime()?.let { time ->
            binding.rdDateTime.visibility = View.VISIBLE
            binding.rdDateTime.text = time.toStringForUIDateTime()
        } ?: run {
            binding.rdDateTime.visibility = View.GONE
        }
        fieldRecord.getComment()?.let { comment ->
            binding.rdNotes.visibility = View.VISIBLE
            binding.rdNotes.text = comment
        } ?: run {
            binding.rdNotes.visibility = View.GONE
        }
    }

}
