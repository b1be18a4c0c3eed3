/*
 * Shows the identification answer for a record and lets the user open a species wiki page or learn
 * why identification is limited. After the binding is inflated, the fragment observes the
 * fragment-scoped AnswerViewModel, passes each non-null premium status, loading flag, answer
 * result and field record back into that view model's handlers, and copies limitReached into the
 * activity-scoped LimitViewModel. Each AnswerState redraws the title, message, limit text and
 * progress bar. The binding exists only between onCreateView and onDestroyView.
 */
package io.brinenex.lark.view.recordinfo.fragments

import android.app.AlertDialog
import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.fragment.app.activityViewModels
import androidx.fragment.app.viewModels
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import answers.AnswerElementAdapter
import answers.AnswerState
import answers.AnswerViewModel
import com.google.firebase.analytics.FirebaseAnalytics
import com.google.firebase.analytics.ktx.analytics
import com.google.firebase.analytics.ktx.logEvent
import com.google.firebase.ktx.Firebase
import databinding.FragmentAnswerBinding
import io.brinenex.lark.R
import io.brinenex.lark.model.answer.AnswerElement
import io.brinenex.lark.view.subscription.SubscriptionActivity
import io.brinenex.lark.view.wiki.WikiActivity
import recordinfo.LimitViewModel
import viewmodel.RecordViewModel

class AnswerFragment : Fragment() {

    /**
     * Non-null only while the fragment's view exists; set in onCreateView and cleared in
     * onDestroyView.
     */
    private var _binding: FragmentAnswerBinding? = null

    /**
     * The !! makes any call before onCreateView or after onDestroyView throw, so use it only while
     * the view is alive.
     */
    private fun getBinding() = _binding!!

    /**
     * Scoped to this fragment, while the two view models below are shared with the host activity
     * and its other fragments.
     */
    private val answerViewModel: AnswerViewModel by viewModels()

    private val recordInfoViewModel: RecordViewModel by activityViewModels()
    private val limitViewModel: LimitViewModel by activityViewModels()

    /**
     * Assigned at the end of onViewCreated; the dialog listeners read it only when clicked, after
     * that assignment has run.
     */
    private lateinit var firebaseAnalytics: FirebaseAnalytics

    private fun setupRecyclerView(recyclerView: RecyclerView, answerElementAdapter: AnswerElementAdapter) {
        recyclerView.layoutManager = LinearLayoutManager(requireContext())
        recyclerView.adapter = answerElementAdapter
    }

    /**
     * Resets the answer area before each state is drawn, so text from an earlier state never stays
     * on screen. INVISIBLE keeps the views' layout space, so the screen does not jump between
     * states.
     */
    private fun clearTexts() {
        with(getBinding()) {
            progressBar.visibility = View.INVISIBLE
            hideIfVisible(titleTextView)
            hideIfVisible(messageTextView)
            hideIfVisible(limitExplanationTextView)
        }
    }

    /**
     * A null URL does nothing; otherwise WikiActivity receives the URL under the "EXTRA" key.
     */
    private fun openWikiUrl(wikiUrl: String?) {
        wikiUrl?.let {
            val wikiIntent = Intent(context, WikiActivity::class.java)
            wikiIntent.putExtra("EXTRA", it)
            startActivity(wikiIntent)
        }
    }

    private fun hideIfVisible(textView: TextView) {
        if (textView.visibility == View.VISIBLE) {
            textView.visibility = View.INVISIBLE
        }
    }

    private fun showNewText(textView: TextView, newText: String) {
        textView.text = newText
        textView.visibility = View.VISIBLE
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // The fragment can outlive its view, so the binding is dropped here to stop it holding
        // destroyed views.
        _binding = null
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        _binding = FragmentAnswerBinding.inflate(inflater, container, false)
        return getBinding().root
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Tapping an answer row opens that species' wiki page.
        val answerElementAdapter = object : AnswerElementAdapter() {
            override fun onItemClicked(item: AnswerElement) {
                openWikiUrl(item.species.wikiUrl)
            }
        }
        setupRecyclerView(getBinding().recyclerView, answerElementAdapter)
        // Observers use viewLifecycleOwner, so they are removed when the view is destroyed and
        // added again when it is recreated; each one skips null values.
        answerViewModel.premiumStatus.observe(viewLifecycleOwner) { premiumStatus ->
            premiumStatus?.let { answerViewModel.onPremiumStatusChanged(it) }
        }
        answerViewModel.isLoading.observe(viewLifecycleOwner) { isLoading ->
            isLoading?.let {
                answerViewModel.onLoadingChanged(it)
            }
        }
        answerViewModel.answerResult.observe(viewLifecycleOwner) { answerResult ->
            answerResult?.let { answerViewModel.onAnswerResultChanged(it) }
        }
        // The adapter changes only for a non-null, non-empty answer list; a null or empty answer
        // leaves the rows already shown.
        answerViewModel.fieldRecord.observe(viewLifecycleOwner) { fieldRecord ->
            fieldRecord?.let {
                answerViewModel.onFieldRecordChanged(it)
                it.getAnswer()?.let { answerElements ->
                    if (answerElements.isNotEmpty()) {
                        answerElementAdapter.setAnswers(answerElements)
                    }
                }
            }
        }
        // Puts the flag into the shared LimitViewModel, where the activity or another fragment can
        // read it.
        answerViewModel.limitReached.observe(viewLifecycleOwner) { limitReached ->
            limitReached?.let { limitViewModel.limitFlag.value = it }
        }
        // For example, moving from LIMIT_REACHED to ANSWER_READY hides the message and limit
        // explanation, so only the title is left visible.
        answerViewModel.answerState.observe(viewLifecycleOwner) { answerState ->
            answerState?.let { nonNullAnswerState ->
                clearTexts()
                when (nonNullAnswerState) {
                    AnswerState.IDENTIFYING -> {
                        showNewText(getBinding().titleTextView, getString(R.string.identifying))
                        getBinding().progressBar.visibility = View.VISIBLE
                    }
                    AnswerState.LIMIT_REACHED -> {
                        showNewText(getBinding().titleTextView, getString(R.string.daily_limit_reached))
                        showNewText(getBinding().messageTextView, getString(R.string.recording_saved_identify_later))
                        showNewText(getBinding().limitExplanationTextView, getString(R.string.why_it_is_limited))
                    }
                    AnswerState.NO_ANSWER -> {
                        showNewText(getBinding().titleTextView, getString(R.string.we_can_not_hear_anything))
                        showNewText(getBinding().messageTextView, getString(R.string.the_sound_too_quiet))
                    }
                    AnswerState.OFFLINE -> {
                        showNewText(getBinding().titleTextView, getString(R.string.unable_to_upload))
                        showNewText(getBinding().messageTextView, getString(R.string.recording_saved_identify_later))
                    }
                    AnswerState.ANSWER_READY -> {
                        showNewText(getBinding().titleTextView, getString(R.string.what_we_heard))
                    }
                }
            }
        }
        // Opens a dialog explaining the limit and logs a screen-view event each time it is shown.
        getBinding().limitExplanationTextView.setOnClickListener {
            // context!! throws if the fragment has been detached when the click arrives.
            val builder = AlertDialog.Builder(context!!).apply {
                setMessage(getString(R.string.explanation_why_we_limit))
                // Logs the choice and then opens the subscription screen; the negative button only
                // logs.
                setPositiveButton(getString(R.string.subscribe)) { dialogInterface, i ->
                    firebaseAnalytics.logEvent(FirebaseAnalytics.Event.SELECT_ITEM) {
                        param(FirebaseAnalytics.Param.ITEM_NAME, "Subscribe")
                    }
                    startActivity(Intent(context, SubscriptionActivity::class.java))
                }
                setNegativeButton(getString(R.string.cancel)) { dialogInterface, i ->
                    firebaseAnalytics.logEvent(FirebaseAnalytics.Event.SELECT_ITEM) {
                        param(FirebaseAnalytics.Param.ITEM_NAME, "Cancel")
                    }
                }
            }
            builder.show()

            firebaseAnalytics.logEvent(FirebaseAnalytics.Event.SCREEN_VIEW) {
                param(FirebaseAnalytics.Param.SCREEN_CLASS, "RecordInfoActivity")
                param(FirebaseAnalytics.Param.SCREEN_NAME, "limitExplanation dialog")
            }
        }

        // Click listeners run only after onViewCreated returns, so this late assignment is done
        // before any listener reads it.
        firebaseAnalytics = Firebase.analytics
    }
}
