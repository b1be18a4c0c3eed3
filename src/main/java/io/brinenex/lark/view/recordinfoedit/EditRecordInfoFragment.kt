/*
 * Shows a screen for editing one FieldRecord's name, custom location, date, time, time zone and
 * comment, with the view model holding the record being edited. The view model exposes two records
 * as LiveData: changes to the current record are passed back to it through onCurrentRecordChanged,
 * and the editing record fills the widgets. Every text watcher, picker and the spinner send each
 * edit to a view model setter. Save and Cancel each make one view model call and then close the
 * host activity. Because LiveData only delivers to started owners, the first fill arrives after
 * all the watchers below are attached, so its setText calls also go back through the setters.
 */
package io.brinenex.lark.view.recordinfoedit

import android.app.DatePickerDialog
import android.app.TimePickerDialog
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.Button
import android.widget.DatePicker
import android.widget.EditText
import android.widget.ImageButton
import android.widget.Spinner
import android.widget.TextView
import android.widget.TimePicker

import androidx.fragment.app.Fragment
import androidx.fragment.app.viewModels
import androidx.lifecycle.Observer

import io.brinenex.lark.R
import io.brinenex.lark.model.fielddata.FieldRecord

import java.util.Calendar
import java.util.TimeZone

/**
 * Keeps no record state of its own; every value shown or edited goes through the view model
 * obtained by getViewModel.
 */
class EditRecordInfoFragment : Fragment() {

    /**
     * The viewModels delegate is lazy and scoped to this fragment, so the same
     * RecordInfoEditViewModel outlives view re-creation and configuration changes.
     */
    private val viewModelDelegate = viewModels<RecordInfoEditViewModel>()

    /**
     * The first call creates or retrieves the view model, and later calls return that same
     * instance.
     */
    private fun getViewModel() = viewModelDelegate.value

    /**
     * Passes false for attachToRoot so the fragment manager adds the view itself, while container
     * still supplies the layout params.
     */
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        return inflater.inflate(R.layout.fragment_record_info_edit, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Null emissions are ignored, so the view model only ever gets a non-null record through
        // onCurrentRecordChanged.
        getViewModel().getCurrentRecord().observe(viewLifecycleOwner, object: Observer<FieldRecord?> {
            override fun onChanged(record: FieldRecord?) {
                if (record != null) {
                    getViewModel().onCurrentRecordChanged(record)
                }
            }
        })
        //timezone spinner
        val timeZones  = TimeZone.getAvailableIDs()
        // Starts as the device zone and is overwritten by any record that carries a zone. The
        // observer closure captures it, so if a record in Europe/Paris is followed by one with no
        // time zone, the spinner still selects Europe/Paris.
        var defaultTimezone = Calendar.getInstance().timeZone.id
        // The adapter shares the timeZones array, so a spinner position is also an index into
        // timeZones, which the selection listener below relies on.
        val adapter = ArrayAdapter<String>(context!!,
                android.R.layout.simple_spinner_item,
                timeZones)
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item)
        val tzSpinner = requireView().findViewById<Spinner>(R.id.timeZoneSpinner)
        tzSpinner.adapter = adapter
        //fill all the ui with the data of the editing entry
        getViewModel().getEditingRecord().observe(viewLifecycleOwner, object : Observer<FieldRecord?> {
            // Runs on each emission of the editing record, including the first delivery once the
            // view lifecycle starts.
            override fun onChanged(record: FieldRecord?) {
                if (record != null) {
                    requireView().findViewById<TextView>(R.id.fieldRecordIdTextView).text = record.getRecordId()
                    requireView().findViewById<EditText>(R.id.recordNameEditText).setText(record.getRecordName())
                    // Each location field is written only when its value is non-null, so a missing
                    // value leaves whatever text the field already had.
                    if (record.getCustomLocation()?.getLatitude() != null)
                        requireView().findViewById<EditText>(R.id.latitudeEditText).setText(record.getCustomLocation()?.getLatitude().toString())
                    if (record.getCustomLocation()?.getLongitude() != null)
                        requireView().findViewById<EditText>(R.id.longitudeEditText).setText(record.getCustomLocation()?.getLongitude().toString())
                    if (record.getCustomLocation()?.getAltitude() != null)
                        requireView().findViewById<EditText>(R.id.altitudeEditText).setText(
                                (Math.rint((record.getCustomLocation()?.getAltitude()!!)*100)/100).toString())
                    if (record.getCustomLocation()?.getAccuracy() != null)
                        requireView().findViewById<EditText>(R.id.accuracyEditText).setText(record.getCustomLocation()?.getAccuracy().toString())
                    if (record.getCustomLocation()?.getName() != null)
                        requireView().findViewById<EditText>(R.id.locationNameEditText).setText(record.getCustomLocation()?.getName().toString())
                    // With no custom time, the safe calls pass null and the date and time labels
                    // become empty.
                    requireView().findViewById<TextView>(R.id.dateTextView).setText(record.getCustomTime()?.toStringForUIDate())
                    requireView().findViewById<TextView>(R.id.timeTextView).setText(record.getCustomTime()?.toStringForUITime())
                    if (record.getCustomTime()?.getTimeZone() != null) {
                        defaultTimezone = record.getCustomTime()!!.getTimeZone().id
                    }
                    // Looks up the position of the record's zone ID, or of the retained default,
                    // in the same array that backs the adapter.
                    tzSpinner.setSelection(timeZones.indexOf(defaultTimezone))
                    if (record.getComment() != null) requireView().findViewById<EditText>(R.id.commentEditText).setText(record.getComment())
                }
                // Installed on every emission, null records included, and each time it replaces
                // the previous listener. It turns the chosen position back into a zone ID string
                // for the view model.
                tzSpinner.onItemSelectedListener = object : AdapterView.OnItemSelectedListener {

                    override fun onItemSelected(parent: AdapterView<*>, view: View?, position: Int, id: Long) {
                        getViewModel().setTimeZone(timeZones[position])
                    }

                    override fun onNothingSelected(parent: AdapterView<*>?) {
                        //do nothing
                    }
                }
            }
        })

        //Listeners

        requireView().findViewById<EditText>(R.id.recordNameEditText).addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {
            }

            override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {
            }

            // Sends the whole current text after every change, so each keystroke reaches
            // setRecordName. An empty field sends an empty string.
            override fun afterTextChanged(editable: Editable) {
                getViewModel().setRecordName(editable.toString())
            }
        })

        requireView().findViewById<EditText>(R.id.latitudeEditText).addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {
            }

            override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {
            }

            // The raw text goes to the view model unparsed, so partial input such as "-" or "12."
            // reaches setLatitude as typed.
            override fun afterTextChanged(editable: Editable) {
                getViewModel().setLatitude(editable.toString())
            }
        })

        requireView().findViewById<EditText>(R.id.longitudeEditText).addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {
            }

            override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {
            }

            override fun afterTextChanged(editable: Editable) {
                getViewModel().setLongitude(editable.toString())
            }
        })

        requireView().findViewById<EditText>(R.id.altitudeEditText).addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {
            }

            override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {
            }

            // This receives the rounded text written by the fill above as well as user input.
            override fun afterTextChanged(editable: Editable) {
                getViewModel().setAltitude(editable.toString())
            }
        })

        requireView().findViewById<EditText>(R.id.accuracyEditText).addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {
            }

            override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {
            }

            override fun afterTextChanged(editable: Editable) {
                getViewModel().setAccuracy(editable.toString())
            }
        })

        requireView().findViewById<EditText>(R.id.locationNameEditText).addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {
            }

            override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {
            }

            override fun afterTextChanged(editable: Editable) {
                getViewModel().setLocationName(editable.toString())
            }
        })

        // The button only triggers requestLocation. This fragment displays nothing directly in
        // response and relies on the editing record observer.
        requireView().findViewById<ImageButton>(R.id.locationButton).setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                //ask VM to get location
                getViewModel().requestLocation()
            }

        })

        requireView().findViewById<ImageButton>(R.id.dateButton).setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                // Reads the editing record's current value once when clicked, so the picker opens
                // on the date stored at that moment.
                val fieldRecordToBeEdited = getViewModel().getEditingRecord().value
                //use a calendar with the current record:
                val c = if(fieldRecordToBeEdited?.getCustomTime() != null) {
                    // toCalendar supplies the year, month and day fields that seed the picker.
                    getViewModel().getEditingRecord().value?.getCustomTime()!!.toCalendar()
                }
                //if no record, just use today's date :
                else Calendar.getInstance()
                val listener = object : DatePickerDialog.OnDateSetListener {
                    override fun onDateSet(picker: DatePicker?, year: Int, month: Int, dayOfMonth: Int) {
                        // The month is zero-based, as in Calendar.MONTH, and is passed on
                        // unchanged, so a pick in March sends month 2.
                        getViewModel().setDate(year, month, dayOfMonth)
                    }

                }
                // context!! throws if the fragment is no longer attached when the click arrives.
                DatePickerDialog(this@EditRecordInfoFragment.context!!, listener,
                        c.get(Calendar.YEAR),
                        c.get(Calendar.MONTH),
                        c.get(Calendar.DAY_OF_MONTH)
                ).show()
            }
        })

        requireView().findViewById<ImageButton>(R.id.timeButton).setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                //use a calendar with the current record:
                val c = if(getViewModel().getEditingRecord().value?.getCustomTime() != null) {
                    getViewModel().getEditingRecord().value?.getCustomTime()!!.toCalendar()
                }
                //if no record, just use today's date / time :
                else Calendar.getInstance()
                val listener = object : TimePickerDialog.OnTimeSetListener {
                    override fun onTimeSet(picker: TimePicker?, hourOfDay: Int, minute: Int) {
                        // With the 24-hour flag below, hourOfDay runs from 0 to 23 and is sent
                        // without any AM/PM conversion.
                        getViewModel().setTime(hourOfDay, minute)
                    }
                }

                TimePickerDialog(this@EditRecordInfoFragment.context, listener,
                        c.get(Calendar.HOUR_OF_DAY),
                        c.get(Calendar.MINUTE),
                        true // 24 hour format
                ).show()
            }
        })

        requireView().findViewById<EditText>(R.id.commentEditText).addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {
            }

            override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {
            }

            // Like the other watchers, this also fires when the fill above calls setText on the
            // comment field.
            override fun afterTextChanged(editable: Editable) {
                getViewModel().setComment(editable.toString())
            }
        })

        requireView().findViewById<Button>(R.id.saveButton).setOnClickListener(object : View.OnClickListener {
            // saveRecord is called before the activity finishes, so the save request is issued
            // while the view model is still reachable from this screen.
            override fun onClick(v: View?) {
                getViewModel().saveRecord()
                finishHost()
            }
        })

        requireView().findViewById<Button>(R.id.cancelButton).setOnClickListener(object : View.OnClickListener {
            // cancelEditing runs before finishing, so the view model can discard the pending edits
            // before the screen closes.
            override fun onClick(v: View?) {
                getViewModel().cancelEditing()
                finishHost()
            }
        })

    }

    /**
     * Adds nothing beyond the superclass. Observers bound to viewLifecycleOwner are removed by
     * LiveData when the view is destroyed.
     */
    override fun onDestroyView() {
        super.onDestroyView()
    }

    /**
     * Closes the entire host activity rather than popping this fragment, and does nothing if the
     * fragment is no longer attached to an activity.
     */
    private fun finishHost() {
        activity?.finish()
    }
}
