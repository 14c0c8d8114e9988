package com.torsavo.pass;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.provider.Settings;

import com.torsavo.pass.client.MYClientActivity;
import com.torsavo.pass.common.MYDownloadService;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPackageManager;

import java.io.File;
import java.net.URLEncoder;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;

public class MYDownloadServiceTest extends MYPassHost {

    private static final String GAME = "com.moye.game";
    private MYDownloadService service;
    private byte[] apk;

    @Before
    public void serveTheGame() throws Exception {
        // 2,500,000 seeded bytes give 2 whole megabytes by integer division, which matches the
        // \d/2M patterns below and allows many progress steps.
        apk = new byte[2500000];
        new Random(7).nextBytes(apk);
        Files.write(new File(served, "game.apk").toPath(), apk);
        service = Robolectric.buildService(MYDownloadService.class).create().get();
        // Routes the app's bindService to this service instance, so the client's handler is set on
        // the same object the test starts.
        shadowOf(app()).setComponentNameAndServiceForBindService(new ComponentName(app(), MYDownloadService.class), service.onBind(null));
        // Each test begins without the permission to install unknown apps; tests grant it where
        // they need the install intent.
        packages().setCanRequestPackageInstalls(false);
    }

    private String download(String packageName, String file) throws Exception {
        // The download command is URL-encoded JSON with name, description, file URL on the pass
        // host, package and version.
        String info = "{\"name\":\"魔域\",\"desc\":\"魔域手游\",\"url\":\"https://h5.moyegame.com/" + file
                + "\",\"package\":\"" + packageName + "\",\"version\":\"2\"}";
        return "xiaoxi://download?data=" + URLEncoder.encode(info, "UTF-8");
    }

    /** The host's part for a started download (recorded by bindService and startService): the connection, then the start. */
    private void runService() {
        // The recorded start intent is taken and cleared, and the main looper is then idled to
        // deliver the service connection. The client can then set its handler before
        // onStartCommand begins the download thread.
        Intent intent = shadowOf(app()).getNextStartedService();
        shadowOf(app()).clearStartedServices();
        shadowOf(Looper.getMainLooper()).idle();
        service.onStartCommand(intent, 0, 1);
    }

    private ShadowPackageManager packages() {
        return shadowOf(app().getPackageManager());
    }

    @Test
    public void downloadsTheGameThenInstallsIt() throws Exception {
        MYClientActivity client = openClient();
        click(client, "xiaoxi://appInfo?data=" + URLEncoder.encode("{\"package\":\"" + GAME + "\",\"version\":2}", "UTF-8"));
        click(client, download(GAME, "game.apk"));
        assertEquals("魔域后台下载中，请稍后...", lastTip());
        runService();
        final List<String> shown = new ArrayList<>();
        // Collects every script seen while waiting, since progress texts are soon replaced, until
        // the button shows the play label.
        waitFor(() -> shown.add(lastJS(client.webView)) && lastJS(client.webView).contains("进入游戏"));
        // Progress shows percent and whole megabytes: 1,250,000 bytes of the 2,500,000 gives
        // 50%(1/2M).
        assertTrue(shown.stream().anyMatch(js -> js.matches("javascript:change_btn_text\\('正在下载：\\d+%\\(\\d/2M\\)'\\)")));

        Dialog dialog = ShadowDialog.getLatestDialog();
        // Without the permission, the install stops at a dialog. Its first button opens the
        // unknown-sources setting for this package, and its retry button installs once the
        // permission is granted.
        assertTrue(textOf(dialog.getWindow().getDecorView()).contains("安装失败，需要打开未知来源权限，请去设置中开启权限"));
        clickOn(dialog, "立刻设置");
        Intent settings = shadowOf(client).getNextStartedActivity();
        assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, settings.getAction());
        assertEquals("package:com.torsavo.pass", settings.getDataString());

        packages().setCanRequestPackageInstalls(true);
        clickOn(dialog, "重试安装");
        Intent install = shadowOf(client).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, install.getAction());
        assertEquals("application/vnd.android.package-archive", install.getType());
        // The APK goes out as a content Uri under the app's file provider authority; in this run
        // the Uri path is the cache file's path, so its bytes can be compared with what was
        // served.
        assertEquals("content", install.getData().getScheme());
        assertEquals("com.torsavo.pass.fileProvider", install.getData().getAuthority());
        File file = new File(install.getData().getPath());
        assertEquals(client.getCacheDir(), file.getParentFile());
        assertArrayEquals(apk, Files.readAllBytes(file.toPath()));
    }

    @Test
    public void downloadGoesOnAfterTheScreenIsGone() throws Exception {
        ActivityController<MYClientActivity> screen = clientScreen();
        click(screen.get(), "xiaoxi://appInfo?data=" + URLEncoder.encode("{\"package\":\"" + GAME + "\",\"version\":2}", "UTF-8"));
        click(screen.get(), download(GAME, "game.apk"));
        // The screen is destroyed before the download runs, so the install intent must come
        // through the application, where the test looks for it.
        screen.destroy();
        packages().setCanRequestPackageInstalls(true);
        runService();
        waitFor(() -> shadowOf(app()).peekNextStartedActivity() != null);
        assertEquals("application/vnd.android.package-archive", shadowOf(app()).getNextStartedActivity().getType());
    }

    @Test
    public void selfUpdateShowsItsProgressInTheWaiting() throws Exception {
        MYClientActivity client = openClient();
        // Progress 100 closes the page's waiting dialog, so the latest dialog below is the one the
        // self-update opens.
        shadowOf(client.webView).getWebChromeClient().onProgressChanged(client.webView, 100);
        packages().setCanRequestPackageInstalls(true);
        // Downloading the app's own package shows progress in the waiting dialog rather than the
        // page button, and the dialog closes when the install starts.
        click(client, download("com.torsavo.pass", "game.apk"));
        Dialog waiting = ShadowDialog.getLatestDialog();
        assertTrue(waiting.isShowing());
        runService();
        final List<String> shown = new ArrayList<>();
        waitFor(() -> shown.add(textOf(waiting.getWindow().getDecorView())) && !waiting.isShowing());
        assertTrue(shown.stream().anyMatch(tip -> tip.matches("正在下载更新：\\d+%\\(\\d/2M\\)")));
        assertEquals("application/vnd.android.package-archive", shadowOf(client).getNextStartedActivity().getType());
    }

    @Test
    public void failedDownloadCanBeClickedAgain() throws Exception {
        MYClientActivity client = openClient();
        // Empty data fails at once with the failure tip and starts no service.
        click(client, "xiaoxi://download?data=");
        assertEquals("下载失败", lastTip());

        // While the WebView shows a page off the pass host, a download link is consumed but starts
        // nothing; loading a pass-host page restores downloads.
        client.webView.loadUrl("https://www.moyegame.com/news");
        assertTrue(click(client, download(GAME, "game.apk")));
        assertNull(shadowOf(app()).getNextStartedService());
        client.webView.loadUrl("https://h5.moyegame.com/games");

        click(client, download(GAME, "missing.apk"));
        runService();
        // A second click while this package is still downloading repeats only the in-progress tip
        // and starts no second service.
        click(client, download(GAME, "missing.apk"));
        assertEquals("魔域后台下载中，请稍后...", lastTip());
        assertNull(shadowOf(app()).getNextStartedService());
        waitFor(() -> "魔域下载失败".equals(lastTip()));

        // After the failure message arrives, the same link starts a new service, so a failed
        // download does not block its package.
        click(client, download(GAME, "missing.apk"));
        assertNotNull(shadowOf(app()).peekNextStartedService());
        runService();
        waitFor(() -> "魔域下载失败".equals(lastTip()));
    }

    @Test
    public void installedAndCurrentGameIsOpened() throws Exception {
        // An installed package at the link's version, with a launcher activity, is opened directly
        // and no download starts.
        install(GAME, 2);
        ComponentName launcher = new ComponentName(GAME, GAME + ".MainActivity");
        packages().addActivityIfNotPresent(launcher);
        IntentFilter filter = new IntentFilter(Intent.ACTION_MAIN);
        filter.addCategory(Intent.CATEGORY_LAUNCHER);
        packages().addIntentFilterForActivity(launcher, filter);

        MYClientActivity client = openClient();
        click(client, download(GAME, "game.apk"));
        assertEquals(launcher, shadowOf(client).getNextStartedActivity().getComponent());
        assertNull(shadowOf(app()).getNextStartedService());
    }
}
