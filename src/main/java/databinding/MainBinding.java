/*
 * Binds the main screen: a DrawerLayout root with the navigation view and the included content
 * layout, whose own binding is built from the view with the id contentLayout.
 */
package databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.drawerlayout.widget.DrawerLayout;

import com.google.android.material.navigation.NavigationView;

import io.brinenex.lark.R;

/** View binding of layout/main.xml (written by hand: no Android Gradle plugin here). */
public final class MainBinding {
    private final DrawerLayout rootView;
    public final DrawerLayout drawerLayout;
    public final NavigationView navigationView;
    public final ContentMainBinding contentLayout;

    private MainBinding(DrawerLayout rootView, NavigationView navigationView, ContentMainBinding contentLayout) {
        this.rootView = rootView;
        // drawerLayout and rootView are the same view, the root.
        this.drawerLayout = rootView;
        this.navigationView = navigationView;
        this.contentLayout = contentLayout;
    }

    public DrawerLayout getRoot() {
        return rootView;
    }

    public static MainBinding inflate(LayoutInflater inflater) {
        // Inflates with no parent and does not attach.
        return inflate(inflater, null, false);
    }

    public static MainBinding inflate(LayoutInflater inflater, ViewGroup parent, boolean attachToParent) {
        View root = inflater.inflate(R.layout.main, parent, false);
        if (attachToParent) parent.addView(root);
        return bind(root);
    }

    public static MainBinding bind(View rootView) {
        // ContentMainBinding.bind receives the included view, so the menu button is looked up
        // inside it rather than across the whole drawer.
        return new MainBinding((DrawerLayout) rootView,
                (NavigationView) rootView.findViewById(R.id.navigationView),
                ContentMainBinding.bind(rootView.findViewById(R.id.contentLayout)));
    }
}
