/*
 * Loads the URL passed in the "EXTRA" string extra into a WebView and keeps every link followed
 * inside that WebView. After each page finishes loading, its title is copied into the header text.
 * The back button finishes the activity.
 */
package io.brinenex.lark.view.wiki;

import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import io.brinenex.lark.R;

import java.util.HashMap;

public final class WikiActivity extends AppCompatActivity {
    private HashMap<Integer, View> views;

    /**
     * Caches each view after its first findViewById lookup, so the title view is not searched
     * again on every page load.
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
        setContentView(R.layout.activity_wiki);
        ((ImageButton) findView(R.id.imageButtonBack)).setOnClickListener(new View.OnClickListener() {
            @Override
            public final void onClick(View it) {
                WikiActivity.this.finish();
            }
        });
        String stringExtra = getIntent().getStringExtra("EXTRA");

        WebView webView = (WebView) findView(R.id.webView);
        webView.setWebViewClient(new WebViewClient() {

            @Override // android.webkit.WebViewClient
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                if (view != null) {
                    view.loadUrl(url);
                }
                return true;
            }

            @Override // android.webkit.WebViewClient
            public void onPageFinished(WebView view, String url) {
                // Runs after every finished load, including the first, so the header follows the
                // page being shown.
                TextView textView = (TextView) WikiActivity.this.findView(R.id.textPageTitle);
                textView.setText(view.getTitle());
            }
        });
        // The first load happens only after the client is set, so this load already goes through
        // the title handler.
        webView.loadUrl(stringExtra);
    }
}
