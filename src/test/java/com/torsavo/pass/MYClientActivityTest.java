package com.torsavo.pass;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.webkit.WebChromeClient;

import com.torsavo.pass.account.MYAccount;
import com.torsavo.pass.client.MYClientActivity;
import com.torsavo.pass.client.MYMainActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

import java.net.URLEncoder;

public class MYClientActivityTest extends MYPassHost {

    /**
     * Takes the next started activity off the shadow's queue, so successive calls check started
     * intents in order.
     */
    private void assertViews(MYClientActivity client, String url) {
        Intent intent = shadowOf(client).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        assertEquals(url, intent.getDataString());
    }

    @Test
    public void waitingClosesPastTwentyOrOnError() {
        MYClientActivity client = openClient();
        assertTrue(client.webView.getSettings().getJavaScriptEnabled());
        Dialog waiting = ShadowDialog.getLatestDialog();
        WebChromeClient chrome = shadowOf(client.webView).getWebChromeClient();
        // 20 leaves the waiting dialog open and 21 closes it, so it closes only once progress
        // passes 20.
        chrome.onProgressChanged(client.webView, 20);
        assertTrue(waiting.isShowing());
        chrome.onProgressChanged(client.webView, 21);
        assertFalse(waiting.isShowing());

        client = openClient();
        waiting = ShadowDialog.getLatestDialog();
        assertTrue(waiting.isShowing());
        // A second screen opens a new waiting dialog, and a load error closes it even when the
        // request and error are null.
        shadowOf(client.webView).getWebViewClient().onReceivedError(client.webView, null, null);
        assertFalse(waiting.isShowing());
    }

    @Test
    public void backGoesBackInThePage() {
        MYClientActivity client = openClient();
        // With no page history, back does not call goBack; once canGoBack is true it goes back
        // once and the activity keeps running.
        client.onBackPressed();
        assertEquals(0, shadowOf(client.webView).getGoBackInvocations());
        shadowOf(client.webView).setCanGoBack(true);
        client.onBackPressed();
        assertEquals(1, shadowOf(client.webView).getGoBackInvocations());
        assertFalse(client.isFinishing());
    }

    @Test
    public void emptyUrlStartsTheLauncher() {
        // An empty webUrl on the shared account makes the screen start MYMainActivity with
        // CLEAR_TOP instead of loading a page.
        MYAccount.sharaInstance().webUrl = "";
        MYClientActivity client = Robolectric.buildActivity(MYClientActivity.class).setup().get();
        Intent intent = shadowOf(client).getNextStartedActivity();
        assertEquals(MYMainActivity.class.getName(), intent.getComponent().getClassName());
        assertTrue((intent.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0);
    }

    @Test
    public void appLinksOpenTheirApp() {
        MYClientActivity client = openClient();
        assertTrue(click(client, "weixin://wap/pay?prepayid=1"));
        assertViews(client, "weixin://wap/pay?prepayid=1");
        assertTrue(click(client, "itms-apps://itunes.apple.com/app/1"));
        assertViews(client, "itms-apps://itunes.apple.com/app/1");
        // An https link on the pass host returns false, so the WebView loads it itself and no
        // activity starts.
        assertFalse(click(client, "https://h5.moyegame.com/pay"));
        assertNull(shadowOf(client).getNextStartedActivity());

        // With checkActivities(true), Robolectric throws when no activity resolves an intent; the
        // client turns that into the not-installed tip.
        shadowOf(app()).checkActivities(true);
        assertTrue(click(client, "alipays://platformapi/startapp"));
        assertEquals("未安装相关应用，请先安装", lastTip());
    }

    @Test
    public void gameInfoSetsTheButton() throws Exception {
        MYClientActivity client = openClient();
        // The appInfo data is URL-encoded JSON with package and version. With no install, the
        // button shows the download label; at the same version it shows the play label; at a lower
        // version it shows the update label.
        String link = "xiaoxi://appInfo?data=" + URLEncoder.encode("{\"package\":\"com.moye.game\",\"version\":2}", "UTF-8");
        click(client, link);
        assertEquals("javascript:change_btn_text('立即下载')", lastJS(client.webView));

        install("com.moye.game", 2);
        click(client, link);
        assertEquals("javascript:change_btn_text('进入游戏')", lastJS(client.webView));

        install("com.moye.game", 1);
        click(client, link);
        assertEquals("javascript:change_btn_text('立即更新')", lastJS(client.webView));

        // Empty data runs no script, so the last one stays the update label.
        click(client, "xiaoxi://appInfo?data=");
        assertEquals("javascript:change_btn_text('立即更新')", lastJS(client.webView));
    }

    @Test
    public void openUrlViewsTheUrl() {
        MYClientActivity client = openClient();
        assertTrue(click(client, "xiaoxi://openurl?data=https://www.moyegame.com/news"));
        assertViews(client, "https://www.moyegame.com/news");

        shadowOf(app()).checkActivities(true);
        assertTrue(click(client, "xiaoxi://openurl?data=moyegame://news"));
        assertEquals("未安装相关应用，请先安装", lastTip());
    }
}
