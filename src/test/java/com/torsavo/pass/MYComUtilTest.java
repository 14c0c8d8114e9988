/*
 * Exercises the MYComUtil network helpers against PassServer. getRequest and postRequest hand
 * either the body or the HTTP status text to an OnResponseListner. downloadImage posts one Message
 * with what 10000 and a Bitmap, or a null obj, to a Handler. It also keeps a copy in the files
 * folder, which still yields a bitmap after the server no longer has the image.
 */
package com.torsavo.pass;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.torsavo.pass.client.MYMainActivity;
import com.torsavo.pass.common.MYComUtil;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

import javax.imageio.ImageIO;

public class MYComUtilTest extends MYPassHost {

    /** The answer, or "error: " and the error, of a request. */
    private static class Answer implements MYComUtil.OnResponseListner {
        /**
         * Stays null until either callback runs; get runs the main looper until it is set, because
         * the answer arrives asynchronously.
         */
        final AtomicReference<String> got = new AtomicReference<>();

        @Override
        public void onSucess(String resopnd) {
            got.set(resopnd);
        }

        @Override
        public void onError(String error) {
            got.set("error: " + error);
        }

        String get() throws InterruptedException {
            waitFor(() -> got.get() != null);
            return got.get();
        }
    }

    @Test
    public void requestsHandOnTheAnswerOrTheError() throws Exception {
        // PassServer serves the served folder by URL path, so this file answers the notice URL.
        Files.write(new File(served, "notice.json").toPath(), "{\"notice\":\"维护中\"}".getBytes(StandardCharsets.UTF_8));
        HashMap<String, String> params = new HashMap<>();
        params.put("appid", MYComUtil.MYPASS_APP_ID);
        Answer answer = new Answer();
        MYComUtil.getRequest("https://h5.moyegame.com/notice.json", params, "UTF-8", answer);
        assertEquals("{\"notice\":\"维护中\"}", answer.get());

        answer = new Answer();
        MYComUtil.getRequest("https://h5.moyegame.com/notice.json", new HashMap<String, String>(), "UTF-8", answer);
        assertEquals("{\"notice\":\"维护中\"}", answer.get());

        answer = new Answer();
        // A 404 reaches onError as the status code and reason phrase; the POST also gets 404,
        // because PassServer serves files only to GET.
        MYComUtil.getRequest("https://h5.moyegame.com/missing.json", params, "UTF-8", answer);
        assertEquals("error: 404 Not Found", answer.get());

        answer = new Answer();
        MYComUtil.postRequest("https://h5.moyegame.com/missing.json", params, "UTF-8", answer);
        assertEquals("error: 404 Not Found", answer.get());
    }

    @Test
    public void downloadImageKeepsItInTheFilesFolder() throws Exception {
        MYMainActivity main = Robolectric.buildActivity(MYMainActivity.class).setup().get();
        File icon = new File(served, "icon.png");
        ImageIO.write(new BufferedImage(48, 32, BufferedImage.TYPE_INT_ARGB), "png", icon);
        final List<Message> got = new ArrayList<>();
        Handler handler = new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                // Message.obtain(msg) copies the message because the looper recycles the original
                // after handleMessage returns.
                got.add(Message.obtain(msg));
            }
        };
        MYComUtil.downloadImage("https://h5.moyegame.com/icon.png", handler);
        waitFor(() -> got.size() == 1);
        assertEquals(10000, got.get(0).what);
        assertEquals(48, ((Bitmap) got.get(0).obj).getWidth());
        assertTrue(new File(main.getFilesDir(), "icon.png").exists());

        // The served file is gone, so this second bitmap can only come from the copy kept in the
        // files folder.
        icon.delete();
        MYComUtil.downloadImage("https://h5.moyegame.com/icon.png", handler);
        waitFor(() -> got.size() == 2);
        assertNotNull(got.get(1).obj);

        MYComUtil.downloadImage("https://h5.moyegame.com/missing.png", handler);
        waitFor(() -> got.size() == 3);
        assertNull(got.get(2).obj);

        // An empty URL still posts exactly one message, with a null obj, rather than throwing.
        MYComUtil.downloadImage("", handler);
        waitFor(() -> got.size() == 4);
        assertNull(got.get(3).obj);
    }
}
