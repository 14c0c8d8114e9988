/*
 * Shows the login page in a full-screen WebView and turns custom-scheme links from that page into
 * calls on the shared MYAccount or into view intents for other apps. onCreate loads MYAccount's
 * webUrl and stores the activity in clientActivity, which MYAccount and its handler use to run
 * JavaScript on the page; onDestroy clears it again. The waiting dialog opened at creation closes
 * once loading passes 20% or a load error arrives.
 */
package com.torsavo.pass.client;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.ViewGroup;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;

import com.torsavo.pass.account.MYAccount;
import com.torsavo.pass.common.MYComUtil;

public class MYClientActivity extends Activity {
    /**
     * Null whenever no page is showing, which the download handler checks before calling exeJS.
     */
    public static MYClientActivity clientActivity = null;
    public WebView webView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        LinearLayout ll =  new LinearLayout(this);
        ll.setOrientation(LinearLayout.VERTICAL);

        webView = new WebView(this);
        webView.loadUrl(MYAccount.sharaInstance().webUrl);
        WebSettings webSettings = webView.getSettings();
        webSettings.setJavaScriptEnabled(true);
        webSettings.setJavaScriptCanOpenWindowsAutomatically(true);
        webSettings.setLayoutAlgorithm(WebSettings.LayoutAlgorithm.SINGLE_COLUMN);
        webView.setWebViewClient(webViewClient);
        webView.setWebChromeClient(webChromeClient);
        webView.setHorizontalScrollBarEnabled(false);
        webView.setVerticalScrollBarEnabled(false);

        LinearLayout.LayoutParams lp =  new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.MATCH_PARENT);
        ll.addView(webView, lp);
        setContentView(ll);

        // Closed by onProgressChanged or onReceivedError.
        MYComUtil.startWaiting(this);
        clientActivity = this;
        if(MYAccount.sharaInstance().webUrl == null || MYAccount.sharaInstance().webUrl.isEmpty()) {
            //webUrl为空时启动应用的默认入口Activity
            Intent intent = getPackageManager().getLaunchIntentForPackage(getApplication().getPackageName());
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(intent);
        }
    }

    @Override
    protected void onDestroy() {
        clientActivity = null;
        super.onDestroy();
    }

    @Override
    public void onBackPressed() {
        // Goes back only within the WebView history; on the first page the press does nothing and
        // the activity stays open.
        Back();
    }

    private WebViewClient webViewClient = new WebViewClient() {
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            if(MYComUtil.strHasPrefixs(url, MYAccount.sharaInstance().strPrefixs())) {
                viewUrl(url);
            } else if(url.startsWith(MYComUtil.decodeString(MYAccount.ACCOUNT_APPINFO_END))) {
                // replace removes every occurrence of the prefix, not only the leading one.
                url = url.replace(MYComUtil.decodeString(MYAccount.ACCOUNT_APPINFO_END), "");
                MYAccount.sharaInstance().checkAppInfo(url);
            } else if(url.startsWith(MYComUtil.decodeString(MYAccount.ACCOUNT_DOWNLOAD_END))) {
                url = url.replace(MYComUtil.decodeString(MYAccount.ACCOUNT_DOWNLOAD_END), "");
                //只下载登录页所在站点的页面发来的链接
                if(view.getUrl() != null && Uri.parse(MYAccount.sharaInstance().webUrl).getHost().equals(Uri.parse(view.getUrl()).getHost())) {
                    MYAccount.sharaInstance().doDownload(url);
                }
            } else if(url.startsWith(MYComUtil.decodeString(MYAccount.ACCOUNT_OPENURL_END))) {
                url = url.replace(MYComUtil.decodeString(MYAccount.ACCOUNT_OPENURL_END), "");
                // The rest of the link goes to viewUrl without URL-decoding.
                viewUrl(url);
            } else {
                return false;
            }
            return true;
        }

        public void onPageStarted(WebView view, String url, Bitmap icon) {
        }

        public void onPageFinished(WebView view, String url) {
        }

        @Override
        public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
            MYComUtil.stopWaiting();
        }
    };

    private WebChromeClient webChromeClient = new WebChromeClient() {
        @Override
        public void onReceivedTitle(WebView view, String title) {
        }

        @Override
        public void onProgressChanged(WebView view, int progress) {
            //加载进度超过20时关闭等待框
            if(progress > 20){
                MYComUtil.stopWaiting();
            }
        }
    };

    /**
     * If no activity can handle the address, the exception is caught and a tip asks the user to
     * install the app.
     */
    private void viewUrl(String url) {
        try {
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
        } catch (Exception e) {
            e.printStackTrace();
            MYComUtil.showTip(MYComUtil.currentActivity(), "未安装相关应用，请先安装");
        }
    }

    public void Back() {
        if(webView.canGoBack()){
            webView.goBack();
        }
    }

    /**
     * Uses evaluateJavascript from API 19 on, ignoring its result; older versions run the script
     * by loading a javascript: URL.
     */
    public void exeJS(String args) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            webView.evaluateJavascript("javascript:" + args, new ValueCallback<String>() {
                @Override
                public void onReceiveValue(String value) {

                }
            });
        } else {
            webView.loadUrl("javascript:" + args);
        }
    }

}
