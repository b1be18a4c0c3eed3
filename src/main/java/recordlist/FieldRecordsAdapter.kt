/*
 * The subclass handles row taps and menu taps. updateRecords replaces the whole list and redraws
 * every row, with no diffing, so the caller owns list order, such as the DAO's newest-first order.
 */
package recordlist

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import io.brinenex.lark.R
import io.brinenex.lark.model.fielddata.FieldRecord

/** Rows of the records archive: name, date, place and a menu button. */
abstract class FieldRecordsAdapter : RecyclerView.Adapter<FieldRecordsAdapter.RecordHolder>() {

    private var records: List<FieldRecord> = emptyList()

    abstract fun onRecordClicked(item: FieldRecord)

    abstract fun showItemMenu(item: FieldRecord, view: View)

    fun updateRecords(records: List<FieldRecord>) {
        this.records = records
        notifyDataSetChanged()
    }

    override fun getItemCount(): Int = records.size

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecordHolder =
        RecordHolder(LayoutInflater.from(parent.context).inflate(R.layout.item_field_record, parent, false))

    override fun onBindViewHolder(holder: RecordHolder, position: Int) {
        val record = records[position]
        val view = holder.itemView
        // A null name falls back to the unnamed_record string. A missing time or location sets
        // empty text, so a recycled row never keeps the previous record's date or place.
        holder.name.text = record.getRecordName() ?: view.context.getString(R.string.unnamed_record)
        holder.date.text = record.getCustomTime()?.toStringForUIDateTime() ?: ""
        holder.place.text = record.getCustomLocation()?.toStringShort() ?: ""
        view.setOnClickListener { onRecordClicked(record) }
        // The button passes itself as the view argument, so the menu can be anchored to it.
        holder.menuButton.setOnClickListener { showItemMenu(record, it) }
    }

    class RecordHolder(view: View) : RecyclerView.ViewHolder(view) {
        val name: TextView = view.findViewById(R.id.recordItemName)
        val date: TextView = view.findViewById(R.id.recordItemDate)
        val place: TextView = view.findViewById(R.id.recordItemPlace)
        val menuButton: View = view.findViewById(R.id.recordItemMenuButton)
    }
}
