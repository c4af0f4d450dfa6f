/*
 * Base screen that shows a bundled web page in a WebView and lets the page talk to native code.
 * onCreate sets up the view and a client that keeps same-site links inside it. It also registers a
 * bridge from the overridable onCreateWebBridge, which scripts reach as "androidApp". When a final
 * page finishes loading while the view is shown, the bridge's query string is passed to the page's
 * setReqParam function. Subclasses load content with loadAssetDirectory and call page functions
 * with callJavascript.
 */
package com.ralnelia.gkbd.framework;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.ralnelia.gkbd.util.TSFileSystem;
import com.ralnelia.globalkeyboard.R;

public abstract class TSWebViewActivity extends TSActivity {

    protected TSWebViewBridge mBridge;
    protected WebView mMainView;
    protected boolean loadingFinished;
    protected boolean redirect;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Forwards to the two-argument overload with setContent true; all view setup lives there.
        onCreate(savedInstanceState, true);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState, boolean setContent) {
        super.onCreate(savedInstanceState, setContent);
        setContentView(R.layout.webview_activity);

        mMainView = (WebView) findViewById(R.id.help_contentview);
        mMainView.getSettings().setJavaScriptEnabled(true);
        mMainView.getSettings().setSupportZoom(false);
        // With caching off, each load reads the page afresh.
        mMainView.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);

        // A navigation within the page's own site is reloaded inside this WebView by returning
        // true; a link to another site opens in the browser, out of reach of the app's bridge. A
        // navigation that starts before the current load finishes is flagged as a redirect. The
        // completion callback fires only for the final page of a chain.
        mMainView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, final String url) {
                Uri target = Uri.parse(url);
                String host = target.getHost();
                // If the current page's URL is null, String.valueOf turns it into "null", whose
                // host is null, so any link with a host opens outside.
                if (host != null && !host.equals(Uri.parse(String.valueOf(view.getUrl())).getHost())) {
                    startActivity(new Intent(Intent.ACTION_VIEW, target));
                    return true;
                }
                if (!loadingFinished) {
                    redirect = true;
                }
                loadingFinished = false;
                mMainView.loadUrl(url);
                return true;
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                if (!redirect) {
                    loadingFinished = true;
                }
                if (loadingFinished && !redirect) {
                    //HTML page is loaded
                    if (mMainView.isShown()) {
                        onHTMLLoadComplted(true);
                    }
                } else {
                    redirect = false;
                }
            }
        });

        prepareJavascript(onCreateWebBridge());
    }

    /**
     * Override to supply a bridge subclass, or return null to register no script interface at all.
     */
    protected TSWebViewBridge onCreateWebBridge() {
        return new TSWebViewBridge(mMainView);
    }

    protected void onHTMLLoadComplted(boolean bSuccessed) {
        // Sends the bridge's query string, e.g. "screen=1080,1920&x=1" after a goURL, to the
        // page's setReqParam.
        if(bSuccessed && mBridge != null && mBridge.mQueryString != null) {
            callJavascript("setReqParam", new String[]{mBridge.mQueryString});
        }
    }

    protected void prepareJavascript(TSWebViewBridge bridge) {
        try {
            mBridge = bridge;
            if(mBridge != null) {
                mMainView.addJavascriptInterface(mBridge, "androidApp");
            }
        } catch (Exception e) {
        }

    }

    protected void callJavascript(String functionName) {
        callJavascript(functionName, null);
    }

    /**
     * Each argument is single-quoted and the arguments are comma-separated: f with {"a'b", "c"}
     * gives javascript:f('a\'b','c'). A null argument is appended as the text null inside quotes,
     * so the page receives the string 'null'.
     */
    protected void callJavascript(String functionName, String[] args) {
        String params = "";
        if (args != null && args.length > 0) {
            StringBuffer sb = new StringBuffer();
            int len = args.length;
            for (int i = 0; i < len; i++) {
                if (i > 0) {
                    sb.append(",");
                }
                sb.append("'");
                // escape so an argument cannot break out of the quoted literal
                String arg = args[i];
                if (arg != null) {
                    arg = arg.replace("\\", "\\\\").replace("'", "\\'");
                }
                sb.append(arg);
                sb.append("'");
            }

            params = sb.toString();
        }

        try {
            mMainView.loadUrl("javascript:" + functionName + "(" + params + ")");
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    protected void loadAssetDirectory(String dirname) {
        loadAssetDirectory(dirname, "index.html");
    }

    protected void loadAssetDirectory(String dirname, String filename) {
        String localefolder = "/" + dirname + "-ko/" + filename;
        String url = "file:///android_asset" + (TSFileSystem.isInAssetsDir(this, localefolder) ? localefolder : "/" + dirname + "/" + filename);

        try {
            mMainView.loadUrl(url);
        } catch (Exception e) {
        }

    }
}
