/*
 * Shows the no-answer layout, whose try-again button only finishes the activity and returns to the
 * previous screen.
 */
package io.brinenex.lark.activities.no_answer;

import android.os.Bundle;
import android.view.View;
import android.widget.Button;

import androidx.appcompat.app.AppCompatActivity;

import io.brinenex.lark.R;

import java.util.HashMap;

public final class NoAnswerActivity extends AppCompatActivity {
    private HashMap<Integer, View> views;

    /**
     * Resolves each id with findViewById once and caches the view. A missing id caches null, which
     * fails the non-null check, so it is looked up again on every call.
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
        setContentView(R.layout.activity_no_answer);
        ((Button) findView(R.id.tryAgainButton)).setOnClickListener(new View.OnClickListener() {
            @Override
            public final void onClick(View it) {
                NoAnswerActivity.this.finish();
            }
        });
    }
}
