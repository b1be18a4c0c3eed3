/*
 * Shows one field record and lets the user go back, share it or delete it, always working on the
 * current value of RecordViewModel's record. A flag mirrored from SecondaryViewModel decides
 * whether leaving first asks to keep or discard a newly identified record, judged by its answer
 * list. Sharing sends the record's file through a FileProvider URI, along with text built from its
 * name, location, time and comment. Deleting, from the save prompt's no button or the popup menu's
 * confirm dialog, calls deleteRecord and closes the activity.
 */
package io.brinenex.lark.view.recordinfo

import android.content.DialogInterface
import android.content.Intent
import android.os.Build
import android.os.Bundle
import android.util.Log
import android.view.MenuItem
import android.view.View
import android.widget.PopupMenu
import android.widget.Toast
import androidx.activity.viewModels
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.FileProvider
import com.google.firebase.analytics.FirebaseAnalytics
import com.google.firebase.analytics.ktx.analytics
import com.google.firebase.analytics.ktx.logEvent
import com.google.firebase.ktx.Firebase
import databinding.RecordInfoBinding
import io.brinenex.lark.R
import io.brinenex.lark.model.fielddata.FieldRecord
import viewmodel.AuxiliaryViewModel
import viewmodel.RecordViewModel
import viewmodel.SecondaryViewModel
import java.io.File
import java.net.URLConnection

class RecordInfoActivity : AppCompatActivity() {

    private lateinit var binding: RecordInfoBinding

    private val recordViewModel: RecordViewModel by viewModels()

    private val auxiliaryViewModel: AuxiliaryViewModel by viewModels()

    private val secondaryViewModel: SecondaryViewModel by viewModels()

    /**
     * Each field that is present is followed by a blank line, so the result always ends in two
     * newlines. For example, name "Robin", no location or time, and comment "near pond" gives
     * "Robin\n\nnear pond\n\n". A null name falls back to the unnamed_record string.
     */
    private fun buildShareText(fieldRecord: FieldRecord): String {
        val name = fieldRecord.getRecordName() ?: getString(R.string.unnamed_record)

        var res = "$name\n\n"

        fieldRecord.getCustomLocation()?.let { location ->
            res += "${location.toStringShort()}\n\n"
        }

        fieldRecord.getCustomTime()?.let { time ->
            res += "${time.toStringForUIDateTime()}\n\n"
        }

        fieldRecord.getComment()?.let { comment ->
            res += "$comment\n\n"
        }

        return res
    }

    /**
     * Stays false until the observer below receives a non-null value, so back closes at once
     * unless the view model marks the record as new.
     */
    private var newlyIdentifiedRecord = false

    private lateinit var firebaseAnalytics: FirebaseAnalytics

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        binding = RecordInfoBinding.inflate(layoutInflater)
        setContentView(binding.root)

        // Null emissions are skipped, so the last non-null value is kept.
        secondaryViewModel.newlyIdentifiedRecord.observe(this) {
            it?.let {
                newlyIdentifiedRecord = it
            }
        }

        binding.btnBack.setOnClickListener {
            handleBackOrSave()
        }

        binding.btnShare.setOnClickListener {
            shareRecord()
        }

        binding.btnMore.setOnClickListener { view -> showPopupMenu(view) }

        firebaseAnalytics = Firebase.analytics
    }

    /**
     * For a new record the prompt appears when the answer list is empty, when the only answer is
     * Homo sapiens, or when the first answer's probability is below 0.5. A null answer, a missing
     * record value or a non-new record just closes. Example: one answer with probability 0.4
     * prompts, and one with 0.7 closes.
     */
    private fun handleBackOrSave() {

        if (newlyIdentifiedRecord) {
            val fieldRecord = recordViewModel.record.value ?: return

            val answer = fieldRecord.getAnswer()

            if (answer != null) {
                if (answer.isEmpty()) {
                    showSaveDialog(fieldRecord)
                } else if (answer.size == 1) {
                    // A lone Homo sapiens answer always prompts, whatever its probability.
                    if (answer[0].species.speciesNameLatin == "Homo sapiens") {
                        showSaveDialog(fieldRecord)
                    } else {
                        if (answer[0].probability < 0.5) {
                            showSaveDialog(fieldRecord)
                        } else {
                            finish()
                        }
                    }
                } else {

                    // With several answers only the first one's probability is checked.
                    if (answer[0].probability < 0.5) {
                        showSaveDialog(fieldRecord)
                    } else {
                        finish()
                    }
                }
            } else {
                finish()
            }
        } else {
            finish()
        }

    }

    private fun showPopupMenu(view: View) {
        val popup = PopupMenu(this, view)
        popup.inflate(R.menu.popup_menu_on_record_info)
        popup.setOnMenuItemClickListener { menuItem: MenuItem ->
            return@setOnMenuItemClickListener onPopupItemSelected(menuItem)
        }
        // setForceShowIcon exists only from API 29, so older devices show the menu without icons.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            popup.setForceShowIcon(true);
        }
        popup.show()
    }

    private fun onPopupItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            R.id.delete -> {
                recordViewModel.record.value?.let {
                    showDeleteDialog(it)
                }
            }
        }
        // Returns false for every item, including delete.
        return false
    }

    private fun showSaveDialog(fieldRecord: FieldRecord) {
        val builder = AlertDialog.Builder(this)
        builder.setTitle(getString(R.string.new_recording_title))
        builder.setMessage(getString(R.string.save_recording_question))
        // Yes keeps the record and no deletes it, and both close the activity.
        builder.setPositiveButton(getString(R.string.yes)) {
                dialog: DialogInterface, _: Int ->
            saveRecordChosen(fieldRecord, dialog)
        }
        builder.setNegativeButton(getString(R.string.no)) {
                dialog: DialogInterface, _: Int ->
            deleteRecordChosen(fieldRecord, dialog)
        }
        builder.show()
    }

    private fun shareRecord() {
        recordViewModel.record.value?.let {
            shareRecordFile(it)
        }
    }

    /**
     * initFile is called with the app's private files directory before the file is read. A null
     * file shows a toast, while a file missing on disk only logs and returns.
     */
    private fun shareRecordFile(fieldRecord: FieldRecord) {
        fieldRecord.initFile(application.filesDir)

        if (fieldRecord.getFile() == null) {
            Log.w(TAG, "fieldRecord.file = null")

            Toast.makeText(this, "Unable to share record", Toast.LENGTH_LONG).show()
            return
        }

        if (!fieldRecord.getFile()!!.exists()) {
            Log.w(TAG, "fieldRecord.file does not exists")
            return
        }

        val intent = Intent(Intent.ACTION_SEND)

        // The MIME type is guessed from the file name's extension.
        intent.type = URLConnection.guessContentTypeFromName(fieldRecord.getFile()!!.name);

        // The authority must match the FileProvider declared for this package, or getUriForFile
        // throws.
        intent.putExtra(
            Intent.EXTRA_STREAM,
            FileProvider.getUriForFile(
                application,
                application.packageName + ".provider",
                File(fieldRecord.getFile()!!.absolutePath)
            )
        )

        // Lets the receiving app read the content URI without any storage permission.
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

        val recordName = fieldRecord.getRecordName() ?: getString(R.string.unnamed_record)

        // The subject is a fixed prefix followed by the record name, or the unnamed_record
        // fallback.
        intent.putExtra(
            Intent.EXTRA_SUBJECT,
            "Feathernote - $recordName"
        )

        val shareText = buildShareText(fieldRecord)

        intent.putExtra(Intent.EXTRA_TEXT, shareText)

        // The share event is logged only after the chooser starts, and a NullPointerException is
        // logged and shown as a toast instead.
        try {
            startActivity(Intent.createChooser(intent, "Share Record"))

            firebaseAnalytics.logEvent(FirebaseAnalytics.Event.SHARE) {}
        } catch (e: NullPointerException) {
            Log.e(TAG, "Unable to share record: $e")
            Toast.makeText(this, "Unable to share record", Toast.LENGTH_LONG).show()
        }
    }

    /**
     * Keeping the record needs no call here; the activity just closes.
     */
    private fun saveRecordChosen(fieldRecord: FieldRecord, dialog: DialogInterface) {
        finish()
    }

    private fun deleteRecordChosen(fieldRecord: FieldRecord, dialog: DialogInterface) {
        recordViewModel.deleteRecord(fieldRecord)
        finish()
    }

    private fun showDeleteDialog(fieldRecord: FieldRecord) {
        val builder = AlertDialog.Builder(this)
        builder.setTitle(getString(R.string.delete_title))
        builder.setMessage(getString(R.string.delete_question))
        builder.setPositiveButton(getString(R.string.yes)) {
                dialog: DialogInterface, _: Int ->
            deleteRecordConfirmed(fieldRecord, dialog)
        }
        builder.setNegativeButton(getString(R.string.no)) {
                dialog: DialogInterface, _: Int ->
            ignoreDialogChoice(dialog)
        }
        builder.show()
    }

    /**
     * Does the same as deleteRecordChosen, but is reached from the popup menu's delete
     * confirmation.
     */
    private fun deleteRecordConfirmed(fieldRecord: FieldRecord, dialog: DialogInterface) {
        recordViewModel.deleteRecord(fieldRecord)
        finish()
    }

    /**
     * AlertDialog buttons dismiss the dialog themselves, so choosing no leaves the record and the
     * screen as they are.
     */
    private fun ignoreDialogChoice(dialog: DialogInterface) {

    }

    companion object {
        /**
         * Log tag used by the share warnings and errors.
         */
        private val TAG = RecordInfoActivity::class.java.simpleName
    }
}
