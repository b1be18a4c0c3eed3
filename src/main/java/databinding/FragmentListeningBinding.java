/*
 * Gives the listening screen's texts, pulse image and listen and stop buttons as fields of one
 * object: bind finds each by id under the FrameLayout root and hands them to the private
 * constructor, and inflate builds the layout first.
 */
package databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import io.brinenex.lark.R;

/** View binding of layout/fragment_listening.xml (written by hand: no Android Gradle plugin here). */
public final class FragmentListeningBinding {
    private final FrameLayout rootView;
    public final TextView loadingTextView;
    public final TextView tapToListenTextView;
    public final TextView listeningTextView;
    public final ImageView pulseView;
    public final ImageButton listenButton;
    public final Button stopButton;

    /**
     * The constructor only stores what bind found; it performs no lookups of its own.
     */
    private FragmentListeningBinding(FrameLayout rootView, TextView loadingTextView, TextView tapToListenTextView,
                                     TextView listeningTextView, ImageView pulseView, ImageButton listenButton,
                                     Button stopButton) {
        this.rootView = rootView;
        this.loadingTextView = loadingTextView;
        this.tapToListenTextView = tapToListenTextView;
        this.listeningTextView = listeningTextView;
        this.pulseView = pulseView;
        this.listenButton = listenButton;
        this.stopButton = stopButton;
    }

    public FrameLayout getRoot() {
        return rootView;
    }

    public static FragmentListeningBinding inflate(LayoutInflater inflater, ViewGroup parent, boolean attachToParent) {
        // The parent supplies layout params, but the view is added to it only when attachToParent
        // is true, after which bind reads it.
        View root = inflater.inflate(R.layout.fragment_listening, parent, false);
        if (attachToParent) parent.addView(root);
        return bind(root);
    }

    public static FragmentListeningBinding bind(View rootView) {
        // Each cast fixes the view type the layout must declare for that id; a different type
        // throws ClassCastException here.
        return new FragmentListeningBinding((FrameLayout) rootView,
                (TextView) rootView.findViewById(R.id.loadingTextView),
                (TextView) rootView.findViewById(R.id.tapToListenTextView),
                (TextView) rootView.findViewById(R.id.listeningTextView),
                (ImageView) rootView.findViewById(R.id.pulseView),
                (ImageButton) rootView.findViewById(R.id.listenButton),
                (Button) rootView.findViewById(R.id.stopButton));
    }
}
