/*
 * Binds the records list layout, whose root is itself the RecyclerView, so rootView and
 * recordsInventory name that one view.
 */
package databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import androidx.recyclerview.widget.RecyclerView;

import io.brinenex.lark.R;

/** View binding of layout/fragment_field_records_list.xml (written by hand: no Android Gradle plugin here). */
public final class FragmentFieldRecordsListBinding {
    private final RecyclerView rootView;
    public final RecyclerView recordsInventory;

    private FragmentFieldRecordsListBinding(RecyclerView rootView) {
        this.rootView = rootView;
        // recordsInventory is the same object as the root, so no lookup by id is needed.
        this.recordsInventory = rootView;
    }

    public RecyclerView getRoot() {
        return rootView;
    }

    public static FragmentFieldRecordsListBinding inflate(LayoutInflater inflater) {
        return inflate(inflater, null, false);
    }

    public static FragmentFieldRecordsListBinding inflate(LayoutInflater inflater, ViewGroup parent, boolean attachToParent) {
        View root = inflater.inflate(R.layout.fragment_field_records_list, parent, false);
        if (attachToParent) parent.addView(root);
        return bind(root);
    }

    public static FragmentFieldRecordsListBinding bind(View rootView) {
        // The cast requires the root of fragment_field_records_list to be a RecyclerView.
        return new FragmentFieldRecordsListBinding((RecyclerView) rootView);
    }
}
