/*
 * Binds the record info bar: back, share and more buttons under a LinearLayout root, looked up by
 * bind and kept as fields so callers can set their listeners directly.
 */
package databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;

import io.brinenex.lark.R;

/** View binding of layout/record_info.xml (written by hand: no Android Gradle plugin here). */
public final class RecordInfoBinding {
    private final LinearLayout rootView;
    public final Button btnBack;
    public final Button btnShare;
    public final Button btnMore;

    private RecordInfoBinding(LinearLayout rootView, Button btnBack, Button btnShare, Button btnMore) {
        this.rootView = rootView;
        this.btnBack = btnBack;
        this.btnShare = btnShare;
        this.btnMore = btnMore;
    }

    public LinearLayout getRoot() {
        return rootView;
    }

    /**
     * Delegates with a null parent and false, so the add to a parent is skipped.
     */
    public static RecordInfoBinding inflate(LayoutInflater inflater) {
        return inflate(inflater, null, false);
    }

    public static RecordInfoBinding inflate(LayoutInflater inflater, ViewGroup parent, boolean attachToParent) {
        // Passing false keeps the inflater from attaching; the view is added explicitly on the
        // next line when attachToParent is true.
        View root = inflater.inflate(R.layout.record_info, parent, false);
        if (attachToParent) parent.addView(root);
        return bind(root);
    }

    public static RecordInfoBinding bind(View rootView) {
        // Each id is cast to Button, so the layout must declare all three as Buttons.
        return new RecordInfoBinding((LinearLayout) rootView,
                (Button) rootView.findViewById(R.id.btnBack),
                (Button) rootView.findViewById(R.id.btnShare),
                (Button) rootView.findViewById(R.id.btnMore));
    }
}
