/*
 * Exposes the playback controls of a record: play and pause buttons, position and full-duration
 * texts and a progress bar, each found by id once in the constructor.
 */
package databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import io.brinenex.lark.R;

/** View binding of layout fragment_record_play (written by hand: no Android Gradle plugin here). */
public final class FragmentRecordPlayBinding {
    private final LinearLayout rootView;
    public final ImageButton playButton;
    public final ImageButton pauseButton;
    public final TextView playPosition;
    public final ProgressBar playProgress;
    public final TextView playMaxDuration;

    /**
     * Only inflate reaches this constructor, so the fields always refer to views inside a fresh
     * fragment_record_play.
     */
    private FragmentRecordPlayBinding(LinearLayout rootView) {
        this.rootView = rootView;
        playButton = rootView.findViewById(R.id.playButton);
        pauseButton = rootView.findViewById(R.id.pauseButton);
        playPosition = rootView.findViewById(R.id.playPosition);
        playProgress = rootView.findViewById(R.id.playProgress);
        playMaxDuration = rootView.findViewById(R.id.playMaxDuration);
    }

    public LinearLayout getRoot() {
        return rootView;
    }

    public static FragmentRecordPlayBinding inflate(LayoutInflater inflater, ViewGroup parent, boolean attachToParent) {
        // The parent supplies layout params, and the view is added to it only when attachToParent
        // is true.
        View root = inflater.inflate(R.layout.fragment_record_play, parent, false);
        if (attachToParent) parent.addView(root);
        return new FragmentRecordPlayBinding((LinearLayout) root);
    }
}
