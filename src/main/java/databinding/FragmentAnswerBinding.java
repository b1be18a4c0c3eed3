/*
 * Exposes the answer fragment's views, each looked up by id once in the constructor on the
 * inflated LinearLayout root.
 */
package databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import io.brinenex.lark.R;

/** View binding of layout fragment_answer (written by hand: no Android Gradle plugin here). */
public final class FragmentAnswerBinding {
    private final LinearLayout rootView;
    public final TextView titleTextView;
    public final ProgressBar progressBar;
    public final TextView messageTextView;
    public final TextView limitExplanationTextView;
    public final RecyclerView recyclerView;

    /**
     * The constructor is private and only inflate calls it, so these fields always come from a
     * fresh inflation of fragment_answer.
     */
    private FragmentAnswerBinding(LinearLayout rootView) {
        this.rootView = rootView;
        titleTextView = rootView.findViewById(R.id.titleTextView);
        progressBar = rootView.findViewById(R.id.progressBar);
        messageTextView = rootView.findViewById(R.id.messageTextView);
        limitExplanationTextView = rootView.findViewById(R.id.limitExplanationTextView);
        recyclerView = rootView.findViewById(R.id.recyclerView);
    }

    public LinearLayout getRoot() {
        return rootView;
    }

    public static FragmentAnswerBinding inflate(LayoutInflater inflater, ViewGroup parent, boolean attachToParent) {
        // The parent supplies layout params while the add to it stays conditional on the next
        // line.
        View root = inflater.inflate(R.layout.fragment_answer, parent, false);
        if (attachToParent) parent.addView(root);
        return new FragmentAnswerBinding((LinearLayout) root);
    }
}
