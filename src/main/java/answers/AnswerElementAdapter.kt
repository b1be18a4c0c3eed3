package answers

import androidx.recyclerview.widget.RecyclerView
import io.brinenex.lark.activities.answer.AnswerAdapter
import io.brinenex.lark.model.answer.AnswerElement

/** The answer list of the record screen: AnswerAdapter's rows, a replaceable list and a click per answer. */
abstract class AnswerElementAdapter private constructor(private val elements: ArrayList<AnswerElement>) :
    AnswerAdapter(elements) {

    constructor() : this(ArrayList())

    abstract fun onItemClicked(item: AnswerElement)

    init {
        setOnItemClickListener(object : OnItemClickListener {
            override fun onItemClick(position: Int, view: android.view.View) {
                if (position != RecyclerView.NO_POSITION) onItemClicked(elements[position])
            }
        })
    }

    fun setAnswers(answers: List<AnswerElement>) {
        elements.clear()
        elements.addAll(answers)
        notifyDataSetChanged()
    }
}
