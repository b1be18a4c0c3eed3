/*
 * The subclass supplies onSkuClick. submitSkuList passes each list to ListAdapter, which diffs it
 * against the previous list with SkuDiff on a background thread and rebinds only rows that were
 * added, moved or changed.
 */
package purchase

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.DiffUtil
import androidx.recyclerview.widget.ListAdapter
import androidx.recyclerview.widget.RecyclerView
import io.brinenex.lark.R
import io.brinenex.lark.billing.billingrepo.localdb.AugmentedSkuDetails

/** The products on offer, one row each (title, description, price); a tap on a row calls onSkuClick. */
abstract class SkuDetailsAdapter : ListAdapter<AugmentedSkuDetails, SkuDetailsAdapter.SkuViewHolder>(SkuDiff) {

    abstract fun onSkuClick(augmentedSkuDetails: AugmentedSkuDetails)

    fun submitSkuList(list: List<AugmentedSkuDetails>) = submitList(list)

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) =
        SkuViewHolder(LayoutInflater.from(parent.context).inflate(R.layout.sku_details_row, parent, false))

    override fun onBindViewHolder(holder: SkuViewHolder, position: Int) {
        val item = getItem(position)
        holder.title.text = item.title
        holder.description.text = item.description
        holder.price.text = item.price
        // The listener is set again on every bind, so a recycled row reports the item it currently
        // shows, not the one it showed before.
        holder.itemView.setOnClickListener { onSkuClick(item) }
    }

    class SkuViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        val title: TextView = view.findViewById(R.id.sku_title)
        val description: TextView = view.findViewById(R.id.sku_description)
        val price: TextView = view.findViewById(R.id.sku_price)
    }

    private object SkuDiff : DiffUtil.ItemCallback<AugmentedSkuDetails>() {
        /**
         * Rows are matched by sku. A matched row is rebound only when equals reports a difference
         * between the old and new details.
         */
        override fun areItemsTheSame(old: AugmentedSkuDetails, new: AugmentedSkuDetails) = old.sku == new.sku
        override fun areContentsTheSame(old: AugmentedSkuDetails, new: AugmentedSkuDetails) = old == new
    }
}
