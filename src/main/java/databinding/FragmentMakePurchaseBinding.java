/*
 * Exposes the purchase screen's title, description, subscription list and link text, each looked
 * up by id in the constructor on the LinearLayout root.
 */
package databinding;

import android.view.LayoutInflater;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import io.brinenex.lark.R;

/** View binding of layout fragment_make_purchase. */
public final class FragmentMakePurchaseBinding {
    private final LinearLayout rootView;
    public final TextView premiumTitle;
    public final TextView premiumDescription;
    public final RecyclerView subsInventory;
    public final TextView linkText;

    /**
     * The ids here are snake case, as premium_title, and must match those in
     * fragment_make_purchase exactly.
     */
    private FragmentMakePurchaseBinding(LinearLayout rootView) {
        this.rootView = rootView;
        this.premiumTitle = rootView.findViewById(R.id.premium_title);
        this.premiumDescription = rootView.findViewById(R.id.premium_description);
        this.subsInventory = rootView.findViewById(R.id.subs_inventory);
        this.linkText = rootView.findViewById(R.id.link_text);
    }

    public LinearLayout getRoot() {
        return rootView;
    }

    public static FragmentMakePurchaseBinding inflate(LayoutInflater inflater, ViewGroup parent, boolean attachToParent) {
        // Unlike the other bindings here, attachToParent goes straight to the inflater, which then
        // adds the view to parent itself.
        return new FragmentMakePurchaseBinding((LinearLayout) inflater.inflate(R.layout.fragment_make_purchase, parent, attachToParent));
    }
}
