/*
 * Gives the main content frame and its menu button as fields; MainBinding builds it with bind on
 * the included view, and inflate builds the layout on its own.
 */
package databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;

import io.brinenex.lark.R;

/** View binding of layout/content_main.xml, included in main.xml (written by hand: no Android Gradle plugin here). */
public final class ContentMainBinding {
    private final FrameLayout rootView;
    public final Button menuButton;

    private ContentMainBinding(FrameLayout rootView, Button menuButton) {
        this.rootView = rootView;
        this.menuButton = menuButton;
    }

    public FrameLayout getRoot() {
        return rootView;
    }

    public static ContentMainBinding inflate(LayoutInflater inflater, ViewGroup parent, boolean attachToParent) {
        View root = inflater.inflate(R.layout.content_main, parent, false);
        if (attachToParent) parent.addView(root);
        return bind(root);
    }

    public static ContentMainBinding bind(View rootView) {
        // The root must be a FrameLayout, and the menu button is found by the id menuButton inside
        // it.
        return new ContentMainBinding((FrameLayout) rootView, (Button) rootView.findViewById(R.id.menuButton));
    }
}
