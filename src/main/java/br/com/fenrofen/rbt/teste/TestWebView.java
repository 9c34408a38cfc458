/*
 * WebView subclass whose constructors pass straight to WebView. A private helper installs a
 * default WebViewClient. The inner MWebViewClient returns false from shouldOverrideUrlLoading,
 * which lets the WebView load each URL itself.
 */
package br.com.fenrofen.rbt.teste;

import android.content.Context;
import android.util.AttributeSet;
import android.webkit.WebView;
import android.webkit.WebViewClient;

public class TestWebView extends WebView {

    public TestWebView(Context context) {
        super(context);
    }

    public TestWebView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public TestWebView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    private void teste(){
        setWebViewClient(new WebViewClient());
    }

    private class MWebViewClient extends WebViewClient {
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            return false;
        }
    }
}
