/*
 * Shows field records in a vertical list and lets the user open or delete them. onViewCreated
 * builds an adapter whose item click tells the view model which record was selected and then opens
 * RecordInfoActivity. Its item menu leads to a confirmation dialog that asks the view model to
 * delete the record. Record lists from the view model are pushed into the adapter while the view
 * exists.
 */
package io.brinenex.lark.view.recordsarchive.fragments

import android.content.Intent
import android.os.Build
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.PopupMenu
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.Fragment
import androidx.fragment.app.viewModels
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import io.brinenex.lark.R
import io.brinenex.lark.model.fielddata.FieldRecord
import io.brinenex.lark.view.recordinfo.RecordInfoActivity
import databinding.FragmentFieldRecordsListBinding
import recordlist.FieldRecordsAdapter
import recordlist.FieldRecordsViewModel

class FieldRecordsListFragment : Fragment() {

    /**
     * Set only between onCreateView and onDestroyView, so the fragment keeps no destroyed view
     * alive.
     */
    private var binding: FragmentFieldRecordsListBinding? = null

    /**
     * Scoped to this fragment by viewModels(), so it survives configuration changes.
     */
    private val viewModel: FieldRecordsViewModel by viewModels()

    /**
     * Throws if called while no view exists, such as after onDestroyView.
     */
    private fun requireBinding(): FragmentFieldRecordsListBinding = binding!!

    // region lifecycle

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        binding = FragmentFieldRecordsListBinding.inflate(inflater, container, false)
        return requireBinding().root
    }

    override fun onDestroyView() {
        super.onDestroyView()

        binding = null
    }

    // endregion

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        val adapter = object : FieldRecordsAdapter() {

            override fun onRecordClicked(item: FieldRecord) {
                // The selection goes to the view model first; the intent itself carries no record.
                viewModel.selectRecord(item)

                val intent = Intent(this@FieldRecordsListFragment.context, RecordInfoActivity::class.java)
                this@FieldRecordsListFragment.startActivity(intent)
            }

            override fun showItemMenu(item: FieldRecord, view: View) {
                val popupMenu = PopupMenu(view.context, view)
                popupMenu.inflate(R.menu.popup_menu_on_record_item)
                popupMenu.setOnMenuItemClickListener { menuItem ->
                    if (menuItem.itemId == R.id.delete) {
                        showDeleteDialog(item)
                    }
                    // Returning false reports the click as not consumed here.
                    false
                }

                // setForceShowIcon exists only from API 29 (Q), so older devices show the menu
                // without icons.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                    popupMenu.setForceShowIcon(true)
                }

                popupMenu.show()
            }
        }.also { adapter ->
            val recyclerView = requireBinding().recordsInventory
            setupRecycler(recyclerView, adapter)
        }

        // Observing with viewLifecycleOwner stops delivery once the view is destroyed; null
        // emissions leave the list unchanged.
        viewModel.getRecords().observe(viewLifecycleOwner) { records ->
            if (records != null) {
                adapter.updateRecords(records)
            }
        }
    }

    fun showDeleteDialog(fieldRecord: FieldRecord) {
        // context!! throws if the fragment is detached when the dialog is requested.
        val builder = AlertDialog.Builder(context!!)
        builder
            .setTitle(getString(R.string.delete_title))
            .setMessage(getString(R.string.delete_question))
            .setPositiveButton(getString(R.string.yes)) { _, _ ->
                viewModel.deleteRecord(fieldRecord)
            }
            .setNegativeButton(getString(R.string.no)) { _, _ ->
            }
            .show()
    }

    private fun setupRecycler(
        recyclerView: RecyclerView,
        fieldRecordAdapter: FieldRecordsAdapter
    ) {
        recyclerView.layoutManager = LinearLayoutManager(requireContext())
        recyclerView.adapter = fieldRecordAdapter
    }
}
