/*
 * Shows a help page in a WebView. It turns on JavaScript, exposes this fragment to page scripts
 * under the InjectConsts.TUTORIAL_INJECTOR name and loads the default tutorial address. It logs a
 * HelpPage page event when first set up and each time the fragment becomes visible again.
 */
package com.youdao.calculator.fragments;

import android.os.Bundle;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;

import com.youdao.calculator.R;
import com.youdao.calculator.annotation.ViewId;
import com.youdao.calculator.constant.InjectConsts;
import com.youdao.calculator.utils.Stats;

public class TutorialFragment extends BaseFragment {
    @ViewId(R.id.webview)
    private WebView mWebView;

    /**
     * Address last passed to loadUrl; null until the first showUrl call.
     */
    private String mUrl = null;

    @Override
    protected int getLayoutId() {
        return R.layout.fragment_tutorial;
    }

    @Override
    protected void readIntent() {
    }

    @Override
    protected void initControls(Bundle savedInstanceState) {
        mWebView.getSettings().setJavaScriptEnabled(true);
        mWebView.addJavascriptInterface(this, InjectConsts.TUTORIAL_INJECTOR);
        showUrl(getResources().getString(R.string.tutorial_default_uri));
        Stats.doPageEvent("HelpPage");
    }

    @Override
    protected void setListeners() {
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);

        if (!hidden) {
            Stats.doPageEvent("HelpPage");
        }
    }

    @JavascriptInterface
    public void clickFormula(final String latex) {
        // WebView calls JavascriptInterface methods on a background thread, so the work is posted
        // to the UI thread.
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                clickFormulaProcesser(latex);
            }
        });
    }

    public void showUrl(String url) {
        // Skips the load when the address equals the current one, so repeated calls don't reload
        // the page.
        if (!url.equals(mUrl)) {
            mUrl = url;
            mWebView.loadUrl(mUrl);
        }
    }
}
