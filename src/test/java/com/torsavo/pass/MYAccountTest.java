/*
 * Checks device activation and the login page against PassServer. Starting the launcher posts an
 * activation with the stored device ID, app ID, version and channel, and a later initAccount keeps
 * that ID. The channel is read from the APK's zip comment. The login URL carries the same fields
 * as Base64 JSON. Without a network, a retry dialog holds back the login screen until the network
 * returns.
 */
package com.torsavo.pass;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.util.Base64;

import com.torsavo.pass.account.MYAccount;
import com.torsavo.pass.client.MYClientActivity;
import com.torsavo.pass.client.MYMainActivity;
import com.torsavo.pass.common.MYComUtil;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

public class MYAccountTest extends MYPassHost {

    private static final String LOGIN_URL = "https://h5.moyegame.com?data=";

    private String deviceID() {
        return MYComUtil.loadDataforKey(app(), "MY_Account_DeviceID");
    }

    /** The next activation PassServer records for this device, passing over those of earlier tests. */
    private Map<String, String> activationOf(String deviceID) throws InterruptedException {
        // Activations stay queued in PassServer across the tests of a run, so entries are drained
        // until one matches; nextActivation gives null after ten seconds with none, which ends in
        // the AssertionError.
        for (Map<String, String> fields = server.nextActivation(); fields != null; fields = server.nextActivation()) {
            if (deviceID.equals(fields.get("DeviceID"))) {
                return fields;
            }
        }
        throw new AssertionError("no activation for " + deviceID);
    }

    @Test
    public void startActivatesTheDeviceOnce() throws Exception {
        Robolectric.buildActivity(MYMainActivity.class).setup();
        String deviceID = deviceID();
        assertFalse(deviceID.isEmpty());
        Map<String, String> fields = activationOf(deviceID);
        assertEquals("46532590686679", fields.get("AppID"));
        assertEquals("1", fields.get("Version"));
        assertEquals("000000", fields.get("Channel"));

        // A second initAccount must keep the stored ID and still post a new activation with it.
        MYAccount.sharaInstance().initAccount(app(), MYComUtil.MYPASS_APP_ID);
        assertEquals(deviceID, deviceID());
        assertEquals(deviceID, activationOf(deviceID).get("DeviceID"));
    }

    @Test
    public void channelIsTheMarketInTheApkComment() throws Exception {
        File apk = new File(served, "market.apk");
        try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(apk))) {
            zip.putNextEntry(new ZipEntry("classes.dex"));
            zip.closeEntry();
            zip.setComment("huawei01");
        }
        // Consumes the activation already queued for this device, so the one read below comes from
        // the initAccount that runs after the APK path changes.
        activationOf(deviceID());
        app().getApplicationInfo().sourceDir = apk.getPath();
        MYAccount.sharaInstance().initAccount(app(), MYComUtil.MYPASS_APP_ID);
        assertEquals("huawei01", activationOf(deviceID()).get("Channel"));
    }

    @Test
    public void loginOpensThePassPageWithTheDevice() throws Exception {
        MYClientActivity client = openClient();
        String url = shadowOf(client.webView).getLastLoadedUrl();
        assertTrue(url, url.startsWith(LOGIN_URL));
        // The value after data= is Base64 of a JSON object; decoding it gives the login fields
        // checked below.
        JSONObject data = new JSONObject(new String(Base64.decode(url.substring(LOGIN_URL.length()), Base64.DEFAULT)));
        assertEquals("46532590686679", data.getString("appid"));
        assertEquals(deviceID(), data.getString("device"));
        assertEquals("1", data.getString("version"));
        assertEquals("000000", data.getString("Channel"));
    }

    @Test
    public void loginWithoutNetworkAsksToRetry() {
        ConnectivityManager cm = (ConnectivityManager) app().getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo network = cm.getActiveNetworkInfo();
        // With no active network, the login path shows the no-network dialog instead of starting
        // MYClientActivity; the old network info is kept so it can be restored before retry.
        shadowOf(cm).setActiveNetworkInfo(null);
        MYMainActivity main = Robolectric.buildActivity(MYMainActivity.class).setup().get();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(textOf(dialog.getWindow().getDecorView()).contains("当前网络不可用，请检查网络"));
        assertNull(shadowOf(main).getNextStartedActivity());

        shadowOf(cm).setActiveNetworkInfo(network);
        clickOn(dialog, "重试");
        Intent started = shadowOf(main).getNextStartedActivity();
        assertEquals(MYClientActivity.class.getName(), started.getComponent().getClassName());
    }
}
