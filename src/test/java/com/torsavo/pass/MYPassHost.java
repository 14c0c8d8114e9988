/*
 * Base class for the Robolectric tests. One PassServer per test class serves a temporary folder,
 * and each test ends by closing MYComUtil's waiting and other dialogs. Helpers open the login
 * screen the way the launcher does, install fake packages, send link clicks, and read the last
 * script, tip or dialog text. waitFor runs the main looper for answers posted from other threads.
 */
package com.torsavo.pass;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.content.pm.PackageInfo;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import com.torsavo.pass.client.MYClientActivity;
import com.torsavo.pass.client.MYMainActivity;
import com.torsavo.pass.common.MYComUtil;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.util.function.BooleanSupplier;

/** The host's part that the tests share: PassServer, the login screen opened from the launcher, the main looper. */
@RunWith(RobolectricTestRunner.class)
public abstract class MYPassHost {

    /**
     * Static, so all tests of a class share one server and its queue of activations.
     */
    static PassServer server;
    static File served;

    @BeforeClass
    public static void startServer() throws Exception {
        served = Files.createTempDirectory("served").toFile();
        server = new PassServer(served);
    }

    @AfterClass
    public static void stopServer() {
        server.stop();
    }

    @After
    public void closeDialogs() {
        // Closes the waiting and other dialogs left open, so that one test's dialogs are not seen
        // as the latest dialog in the next.
        MYComUtil.stopWaiting();
        MYComUtil.hideDialog();
    }

    Application app() {
        return RuntimeEnvironment.getApplication();
    }

    MYClientActivity openClient() {
        return clientScreen().get();
    }

    /** The login screen as the launcher starts it, with its lifecycle. */
    ActivityController<MYClientActivity> clientScreen() {
        MYMainActivity main = Robolectric.buildActivity(MYMainActivity.class).setup().get();
        // The login screen is built from the intent MYMainActivity started, so it gets whatever
        // the login flow put in it.
        return Robolectric.buildActivity(MYClientActivity.class, shadowOf(main).getNextStartedActivity()).setup();
    }

    /** An app installed on the device at this version. */
    void install(String packageName, int versionCode) {
        PackageInfo info = new PackageInfo();
        info.packageName = packageName;
        info.versionCode = versionCode;
        shadowOf(app().getPackageManager()).installPackage(info);
    }

    /** The call the WebView makes for a link of the page. */
    boolean click(MYClientActivity client, String url) {
        // True means the client handled the link itself; false means the WebView should load it.
        return shadowOf(client.webView).getWebViewClient().shouldOverrideUrlLoading(client.webView, url);
    }

    String lastJS(WebView webView) {
        return shadowOf(webView).getLastEvaluatedJavascript();
    }

    static String textOf(View view) {
        return shadowOf(view).innerText();
    }

    /** Clicks the dialog's button that shows this text. */
    static void clickOn(Dialog dialog, String text) {
        assertTrue(text, clickOn(dialog.getWindow().getDecorView(), text));
    }

    /**
     * Depth-first search from the given view that clicks the first TextView whose text equals the
     * label; it returns false when none matches.
     */
    private static boolean clickOn(View view, String text) {
        if (view instanceof TextView && text.equals(((TextView) view).getText().toString())) {
            return view.performClick();
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            if (clickOn(((ViewGroup) view).getChildAt(i), text)) {
                return true;
            }
        }
        return false;
    }

    String lastTip() {
        return textOf(ShadowToast.getLatestToast().getView());
    }

    /** Runs the main looper a message at a time until the condition holds, for messages from other threads. */
    static void waitFor(BooleanSupplier condition) throws InterruptedException {
        ShadowLooper looper = shadowOf(Looper.getMainLooper());
        // Gives up after ten seconds and then fails on the final assertion.
        long end = System.currentTimeMillis() + 10000;
        while (!condition.getAsBoolean() && System.currentTimeMillis() < end) {
            // Runs one task at a time so the condition is checked between tasks and short-lived
            // states such as progress texts are caught; when the looper is idle it sleeps 10 ms so
            // another thread can post.
            if (looper.isIdle()) {
                Thread.sleep(10);
            } else {
                looper.runOneTask();
            }
        }
        assertTrue(condition.getAsBoolean());
    }
}
