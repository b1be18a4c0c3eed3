/*
 * Holds the root LinearLayout and close button of the records archive layout; inflate builds the
 * view tree and bind looks the button up by id, so callers reach the views through fields.
 */
package databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.LinearLayout;

import io.brinenex.lark.R;

/** View binding of layout/activity_records_archive.xml (written by hand: no Android Gradle plugin here). */
public final class ActivityRecordsArchiveBinding {
    private final LinearLayout rootView;
    public final ImageButton closeButton;

    private ActivityRecordsArchiveBinding(LinearLayout rootView, ImageButton closeButton) {
        this.rootView = rootView;
        this.closeButton = closeButton;
    }

    public LinearLayout getRoot() {
        return rootView;
    }

    public static ActivityRecordsArchiveBinding inflate(LayoutInflater inflater) {
        return inflate(inflater, null, false);
    }

    public static ActivityRecordsArchiveBinding inflate(LayoutInflater inflater, ViewGroup parent, boolean attachToParent) {
        // The parent supplies layout params here, but the view is added to it only on the next
        // line, when attachToParent is true; bind then receives the layout's own root.
        View root = inflater.inflate(R.layout.activity_records_archive, parent, false);
        if (attachToParent) parent.addView(root);
        return bind(root);
    }

    public static ActivityRecordsArchiveBinding bind(View rootView) {
        // The casts require a LinearLayout root and an ImageButton under the id closeButton.
        return new ActivityRecordsArchiveBinding((LinearLayout) rootView,
                (ImageButton) rootView.findViewById(R.id.closeButton));
    }
}
