package io.brinenex.lark.activities.subscription;

import android.os.Bundle;
import android.view.View;
import android.widget.ImageButton;

import androidx.appcompat.app.AppCompatActivity;

import io.brinenex.lark.R;

import java.util.HashMap;

/**
 * Shows the subscription layout with only the close button wired; pressing it finishes the
 * activity.
 */
public final class SubscriptionActivity extends AppCompatActivity {
    private HashMap<Integer, View> views;

    /**
     * The cache map is created lazily on the first call. Calls made before setContentView store
     * null, and those ids are looked up again on the next call.
     */
    public View findView(int id) {
        if (this.views == null) {
            this.views = new HashMap<>();
        }
        View view = this.views.get(id);
        if (view != null) {
            return view;
        }
        View findViewById = findViewById(id);
        this.views.put(id, findViewById);
        return findViewById;
    }

    @Override
    protected void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        setContentView(R.layout.activity_subscription);
        ((ImageButton) findView(R.id.close_button)).setOnClickListener(new View.OnClickListener() {
            @Override
            public final void onClick(View it) {
                SubscriptionActivity.this.finish();
            }
        });
    }
}
