/*
 * Shows species answers in a RecyclerView, with one row per AnswerElement. Each row has the common
 * name, the Latin name, a confidence bar chosen by probability thresholds, and a species image
 * loaded through Glide. onCreateViewHolder inflates a row, and its holder looks up the four views
 * once; onBindViewHolder then fills them for a given position. A tap on a row goes from the holder
 * to the listener set on the adapter, so setOnItemClickListener must be called before any row can
 * be tapped.
 */
package io.brinenex.lark.activities.answer

import android.content.res.Resources
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.bumptech.glide.Glide
import io.brinenex.lark.R
import io.brinenex.lark.model.answer.AnswerElement
import io.brinenex.lark.model.species.Species
import java.io.IOException

open class AnswerAdapter(private val answers: ArrayList<AnswerElement>) :
    RecyclerView.Adapter<AnswerAdapter.AnswerViewHolder>() {

    /**
     * Stays unset until setOnItemClickListener runs; a row click before then throws
     * UninitializedPropertyAccessException, since onClick reads it without a check.
     */
    lateinit var mClickListener: OnItemClickListener

    fun setOnItemClickListener(aClickListener: OnItemClickListener) {
        mClickListener = aClickListener
    }

    override fun onBindViewHolder(holder: AnswerViewHolder, position: Int) {
        val answer: AnswerElement = answers[position]
        val species: Species = answer.species

        holder.commonNameView.text = species.speciesNameCommon
        holder.latinNameView.text = species.speciesNameLatin

        // Pick the confidence bar from the answer's probability
        when {
            // The comparisons are strict: 0.9 gives bar 3, exactly 0.88 falls to bar 2, and
            // exactly 0.73 falls to bar 1.
            answer.probability > 0.88 -> {
                holder.confidenceBar.setImageResource(R.drawable.confidence_bar_3)
            }
            answer.probability > 0.73 -> {
                holder.confidenceBar.setImageResource(R.drawable.confidence_bar_2)
            }
            else -> {
                holder.confidenceBar.setImageResource(R.drawable.confidence_bar_1)
            }
        }

        val screenDensity = Resources.getSystem().displayMetrics.density

        when {
            // Without an imageUrl a recycled row's pending load is dropped and no_image shows; with
            // one, no_image shows while loading and again if the load fails.
            species.imageUrl != null -> {
                try {
                    Glide.with(holder.speciesImage.context).load(species.imageUrl)
                        .fitCenter()
                        .placeholder(R.drawable.no_image)
                        .error(R.drawable.no_image)
                        .into(holder.speciesImage)
                } catch (e: IOException) {
                    Log.e("Lark.AnswerAdapter", e.toString())
                }

            }
            else -> {
                Glide.with(holder.speciesImage.context).clear(holder.speciesImage)
                holder.speciesImage.setImageResource(R.drawable.no_image)
            }
        }
    }

    //region AnswerViewHolder
    inner class AnswerViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView),
        View.OnClickListener {

        /**
         * These views are looked up once per holder and reused each time a recycled row is bound
         * again.
         */
        val commonNameView: TextView = itemView.findViewById(R.id.textViewCommonName)
        val latinNameView: TextView = itemView.findViewById(R.id.textViewLatinName)
        val confidenceBar: ImageView = itemView.findViewById(R.id.confidenceBar)
        val speciesImage: ImageView = itemView.findViewById(R.id.imageViewSpecies)

        init {
            itemView.setOnClickListener(this)
        }

        /**
         * The holder is inner so it can reach the adapter's listener; adapterPosition is passed on
         * unchecked, so it can be RecyclerView.NO_POSITION if the row is no longer bound to an
         * item.
         */
        override fun onClick(view: View) {
            mClickListener.onItemClick(adapterPosition, view)
        }
    }
    //endregion

    override fun getItemCount(): Int = answers.size

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): AnswerViewHolder {
        // attachToRoot is false because RecyclerView adds the row itself; the parent is still
        // passed so the layout's params are resolved against it.
        return AnswerViewHolder(
            LayoutInflater.from(parent.context)
                .inflate(R.layout.answer_element_list_layout, parent, false)
        )
    }

    interface OnItemClickListener {
        fun onItemClick(position: Int, view: View)
    }
}
