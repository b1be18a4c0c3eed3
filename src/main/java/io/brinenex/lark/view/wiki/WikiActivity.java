package io.brinenex.lark.view.wiki;

import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Intrinsics;

import io.brinenex.lark.R;

import java.util.HashMap;
import java.util.Map;

public final class WikiActivity extends AppCompatActivity {
    private HashMap views;

    public static final class Marker {
        private Marker() {
        }

        public /* synthetic */ Marker(DefaultConstructorMarker MarkerVar) {
            this();
        }
    }

    static {
        new Marker(null);
    }

    public View findView(int id) {
        if (this.views == null) {
            this.views = new HashMap();
        }
        Map map = this.views;
        View view = (View) map.get(id);
        if (view != null) {
            return view;
        }
        View findViewById = findViewById(id);
        map.put(id, findViewById);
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
        // The page URL comes from the "EXTRA" string extra and is null if the caller left it out.
        String stringExtra = getIntent().getStringExtra("EXTRA");
        StringBuilder sb = new StringBuilder();
        sb.append("WikiActivity, url = ");
        sb.append(stringExtra);
        String sb2 = sb.toString();

        WebView webView2 = (WebView) findView(R.id.webView);
        if (webView2 != null) {
            webView2.setWebViewClient(new WebViewClient() {

                @Override // android.webkit.WebViewClient
                public boolean shouldOverrideUrlLoading(WebView view, String url) {
                    // Returning true after loading the link here keeps navigation inside this
                    // WebView instead of handing it to another app.
                    if (view != null) {
                        view.loadUrl(url);
                    }
                    return true;
                }

                @Override // android.webkit.WebViewClient
                public void onPageFinished(WebView view, String url) {
                    Intrinsics.checkNotNullParameter(view, "view");
                    Intrinsics.checkNotNullParameter(url, "url");
                    // The title is refreshed after every finished page, including pages reached
                    // through links.
                    TextView textView = (TextView) WikiActivity.this.findView(R.id.textPageTitle);
                    Intrinsics.checkNotNullExpressionValue(textView, "textPageTitle");
                    textView.setText(view.getTitle());
                }
            });
            // The layout must contain webView; without it, onCreate ends with an exception.
            WebView webView3 = (WebView) findView(R.id.webView);
            if (webView3 != null) {
                webView3.loadUrl(stringExtra);
                return;
            }
            Intrinsics.throwNpe();
            throw null;
        }
        Intrinsics.throwNpe();
        throw null;
    }
}
