/*
 * Downloads an APK on a new thread for each start request and reports its progress, completion or
 * failure as Messages to a Handler. A client binds, gets the service from MYBind.getService and
 * calls setHandler. Each start intent carries the URL, title and package name. The file is written
 * to MYComUtil's cache directory as the package name plus ".apk". Messages produced while no
 * handler is set are dropped.
 */
package com.torsavo.pass.common;

import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class MYDownloadService extends Service {

    private final MYBind mBind = new MYBind();
    /**
     * Volatile because it is written from the binding side and read from each download thread;
     * null makes send drop messages.
     */
    private volatile Handler mHandler;

    public class MYBind extends Binder {
        public MYDownloadService getService() {
            return MYDownloadService.this;
        }
    }

    public void setHandler(Handler handler) {
        mHandler = handler;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return mBind;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        final String url = intent.getStringExtra(MYComUtil.MYPASS_URL);
        final String title = intent.getStringExtra(MYComUtil.MYPASS_TITLE);
        final String packageName = intent.getStringExtra(MYComUtil.MYPASS_PACKAGE_NAME);
        final File file = new File(MYComUtil.getCacheDirectory(), packageName + ".apk");
        //每个下载一个线程
        new Thread(new Runnable() {
            @Override
            public void run() {
                download(url, title, packageName, file);
            }
        }).start();
        // START_NOT_STICKY, so Android does not restart the service to redo a download if the
        // process is killed.
        return START_NOT_STICKY;
    }

    private void download(String url, String title, String packageName, File file) {
        try {
            HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
            conn.setConnectTimeout(6000);
            // This is -1 when the server sends no length; then cur stays 0, no progress message is
            // sent, and the final message uses the bytes read as the total.
            long totle = conn.getContentLengthLong();
            long size = 0;
            try (InputStream is = conn.getInputStream(); FileOutputStream fos = new FileOutputStream(file)) {
                byte[] buffer = new byte[8192];
                int percent = 0;
                int len;
                while ((len = is.read(buffer)) != -1) {
                    fos.write(buffer, 0, len);
                    size += len;
                    int cur = totle > 0 ? (int) (size * 100 / totle) : 0;
                    // Sends only when the whole percent rises and stays below 100, so there are at
                    // most 99 progress messages; 100 is kept for the single final message after
                    // the streams close.
                    if (cur > percent && cur < 100) {
                        percent = cur;
                        sendProgress(title, packageName, percent, size, totle, null);
                    }
                }
            }
            sendProgress(title, packageName, 100, size, totle > 0 ? totle : size, file);
        } catch (Exception e) {
            e.printStackTrace();
            // Any failure, including an HTTP error status that makes getInputStream throw, deletes
            // the partial file and sends a failed message that carries only the title.
            file.delete();
            Message msg = new Message();
            msg.what = MYComUtil.MYPASS_HANDLE_DOWNLOAD_FAILED;
            Bundle data = new Bundle();
            data.putString(MYComUtil.MYPASS_TITLE, title);
            msg.setData(data);
            send(msg);
        }
    }

    private void sendProgress(String title, String packageName, int percent, long size, long totle, File file) {
        Message msg = new Message();
        msg.what = MYComUtil.MYPASS_HANDLE_DOWNLOAD;
        // obj is the finished file only on the final 100 message; progress messages pass null.
        msg.obj = file;
        Bundle data = new Bundle();
        data.putString(MYComUtil.MYPASS_TITLE, title);
        data.putString(MYComUtil.MYPASS_PACKAGE_NAME, packageName);
        data.putString(MYComUtil.MYPASS_PROGRESS, "" + percent);
        // Sizes are whole megabytes by integer division: 2,500,000 bytes gives 2, and 900,000
        // gives 0.
        data.putString(MYComUtil.MYPASS_DOWNLOAD_SIZE, "" + size / 1024 / 1024);
        data.putString(MYComUtil.MYPASS_TOTLE_SIZE, "" + totle / 1024 / 1024);
        msg.setData(data);
        send(msg);
    }

    private void send(Message msg) {
        if (mHandler != null) {
            mHandler.sendMessage(msg);
        }
    }
}
