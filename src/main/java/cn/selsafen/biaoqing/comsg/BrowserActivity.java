package cn.selsafen.biaoqing.comsg;

import android.os.Bundle;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import cn.selsafen.biaoqing.R;
import cn.selsafen.biaoqing.emoticon.BaseActivity;

/**
 * Shows the page given in the "url" extra; without one the page stays blank.
 */
public class BrowserActivity extends BaseActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_browser);
        WebView webview = (WebView) findViewById(R.id.webview);
        webview.setWebViewClient(new WebViewClient());
        String url = getIntent().getStringExtra("url");
        if (url != null) {
            webview.loadUrl(url);
        }
    }
}
