/*
 * Wraps the subscription screen's layout, inflated with no parent, and exposes its root and close
 * button.
 */
package databinding;

import android.view.LayoutInflater;
import android.widget.ImageButton;
import android.widget.LinearLayout;

import io.brinenex.lark.R;

/** View binding of layout activity_subscription. */
public final class ActivitySubscriptionBinding {
    private final LinearLayout rootView;
    public final ImageButton closeButton;

    private ActivitySubscriptionBinding(LinearLayout rootView) {
        this.rootView = rootView;
        // The close button is looked up by the id close_button once, at construction, and held for
        // the binding's lifetime.
        this.closeButton = rootView.findViewById(R.id.close_button);
    }

    public LinearLayout getRoot() {
        return rootView;
    }

    public static ActivitySubscriptionBinding inflate(LayoutInflater inflater) {
        return new ActivitySubscriptionBinding((LinearLayout) inflater.inflate(R.layout.activity_subscription, null, false));
    }
}
