/*
 * Binds the record data panel: the name, location, date-time and notes texts and the add/edit
 * button of a record, found by bind under a LinearLayout root and held as fields.
 */
package databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import io.brinenex.lark.R;

/** View binding of layout/fragment_record_data.xml (written by hand: no Android Gradle plugin here). */
public final class FragmentRecordDataBinding {
    private final LinearLayout rootView;
    public final TextView rdName;
    public final TextView rdLocation;
    public final TextView rdDateTime;
    public final TextView rdNotes;
    public final Button rdAddEdit;

    private FragmentRecordDataBinding(LinearLayout rootView, TextView rdName, TextView rdLocation, TextView rdDateTime, TextView rdNotes, Button rdAddEdit) {
        this.rootView = rootView;
        this.rdName = rdName;
        this.rdLocation = rdLocation;
        this.rdDateTime = rdDateTime;
        this.rdNotes = rdNotes;
        this.rdAddEdit = rdAddEdit;
    }

    public LinearLayout getRoot() {
        return rootView;
    }

    /**
     * With no parent and attachToParent false, the view is inflated on its own, without layout
     * params from a parent.
     */
    public static FragmentRecordDataBinding inflate(LayoutInflater inflater) {
        return inflate(inflater, null, false);
    }

    public static FragmentRecordDataBinding inflate(LayoutInflater inflater, ViewGroup parent, boolean attachToParent) {
        // The inflater gets parent only for layout params; the add to it happens on the next line,
        // when requested.
        View root = inflater.inflate(R.layout.fragment_record_data, parent, false);
        if (attachToParent) parent.addView(root);
        return bind(root);
    }

    public static FragmentRecordDataBinding bind(View rootView) {
        // The ids carry the rd prefix of the layout, and each is cast to the type its field
        // declares.
        return new FragmentRecordDataBinding((LinearLayout) rootView,
                (TextView) rootView.findViewById(R.id.rdName),
                (TextView) rootView.findViewById(R.id.rdLocation),
                (TextView) rootView.findViewById(R.id.rdDateTime),
                (TextView) rootView.findViewById(R.id.rdNotes),
                (Button) rootView.findViewById(R.id.rdAddEdit));
    }
}
