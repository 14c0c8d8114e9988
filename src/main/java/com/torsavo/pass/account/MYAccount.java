/*
 * Keeps one account object for the whole process that registers the device with a remote endpoint,
 * builds the login page address and acts on the commands the login page sends back about other
 * apps. initAccount must run first, because it fills appID, deviceID, version and channel, which
 * toActivate and toLogin then send. toLogin stores webUrl and opens MYClientActivity, whose
 * WebView catches custom-scheme links and calls checkAppInfo or doDownload here. doDownload starts
 * and binds MYDownloadService, which reports back through the shared MYHandler; the handler
 * updates the page button or the waiting dialog and clears finished titles from the download list.
 */
package com.torsavo.pass.account;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.view.View;

import com.torsavo.pass.client.MYClientActivity;
import com.torsavo.pass.common.MYComUtil;
import com.torsavo.pass.common.MYDownloadService;
import com.torsavo.pass.common.MYPacker;

import java.io.File;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

public class MYAccount {

    /**
     * Created lazily by sharaInstance; the activity, the handler and this class all reach the
     * account through it, so its fields are state they share.
     */
    private static MYAccount _sharedInstance = null;
    private static final String ACCOUNT_ACTIVATE_URL = "aHR0cHM6Ly9vcGVuLm1veWVnYW1lLmNvbS9VQ2VudGVyL0RldmljZS9pbmRleA==";
    private static final String ACCOUNT_LOGIN_URL = "aHR0cHM6Ly9oNS5tb3llZ2FtZS5jb20/ZGF0YT0=";
    /**
     * Storage key for the generated device id, so the same id is read back on later launches.
     */
    private static final String ACCOUNT_DEVICE_ID = "MY_Account_DeviceID";

    /**
     * Link prefixes that the WebView matches with startsWith and strips before passing the rest to
     * checkAppInfo, doDownload or viewUrl; they are public so MYClientActivity can read them.
     */
    public static final String ACCOUNT_APPINFO_END = "eGlhb3hpOi8vYXBwSW5mbz9kYXRhPQ==";
    public static final String ACCOUNT_DOWNLOAD_END = "eGlhb3hpOi8vZG93bmxvYWQ/ZGF0YT0=";
    public static final String ACCOUNT_OPENURL_END = "eGlhb3hpOi8vb3BlbnVybD9kYXRhPQ==";

    /**
     * Default prefixes returned by strPrefixs when prefixs is unset; links that start with one are
     * opened with a view intent instead of loading in the WebView.
     */
    private static final String ACCOUNT_RESULT_CHANNEL[] = {
        "d2VpeGluOi8v",
        "YWxpcGF5Oi8v",
        "d2VjaGF0Oi8v",
        "YWxpcGF5czovLw==",
        "YWxpcGF5cXI6Ly8=",
        "dXBwYXlzZGs6Ly8=",
        "dXBwYXl3YWxsZXQ6Ly8=",
        "dXBwYXl4MTovLw==",
        "dXBwYXl4MjovLw==",
        "dXBwYXl4MzovLw==",
        "bXFxOi8v",
        "bXFxYXBpOi8v",
        "aXRtcy1hcHBzOi8v",
        "bXFxd3BhOi8v"};

    /**
     * Takes precedence over ACCOUNT_RESULT_CHANNEL in strPrefixs whenever it is non-null and
     * non-empty.
     */
    private String[] prefixs;
    private String appID;
    private String deviceID;
    private String packageName;
    private String version;
    private String channel;
    /**
     * Titles of running downloads; doDownload starts nothing for a title already listed, and the
     * handler removes a title when its download finishes or fails.
     */
    private ArrayList<String> downloadInfos = new ArrayList<String>();
    private MYHandler mHandler;
    /**
     * Package of the app last checked by checkAppInfo; the handler rewrites the page button only
     * for downloads of this package.
     */
    private String curPackageName;
    /**
     * Built by toLogin and read by MYClientActivity in onCreate; if it is still null or empty
     * there, the activity launches the host app's entry activity.
     */
    public String webUrl;

    //单例模式生成
    public static MYAccount sharaInstance() {
        if(_sharedInstance == null) {
            _sharedInstance = new MYAccount();
        }
        return _sharedInstance;
    }

    /**
     * Fills the fields that toLogin, doDownload and the activation request read, so it has to run
     * before them; MYPassApplication calls it at startup.
     */
    public void initAccount(Context context, String appID) {
        this.appID = appID;
        mHandler = new MYHandler();
        // Reuses the stored id if there is one; otherwise a random UUID is saved, so the id stays
        // the same across restarts of the same install.
        deviceID = MYComUtil.loadDataforKey(context, ACCOUNT_DEVICE_ID);
        if(deviceID == null || deviceID.isEmpty()) {
            deviceID = UUID.randomUUID().toString();
            MYComUtil.saveDataforKey(context, ACCOUNT_DEVICE_ID, deviceID);
        }
        packageName = context.getPackageName();
        try {
            // The versionCode is kept as a string; if the package lookup fails it becomes empty
            // and activation and login still go ahead.
            version = "" + context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
            version = "";
        }
        // The channel is read before toActivate because the activation request sends it.
        channel = MYPacker.getMarket(context, "000000");
        toActivate();
    }

    /**
     * Posts the four identifiers once. Both callbacks are empty, so neither success nor failure
     * changes any state here.
     */
    private void toActivate() {
        HashMap<String, String> params = new HashMap<String,String>();
        params.put("AppID", appID);
        params.put("DeviceID", deviceID);
        params.put("Channel", channel);
        params.put("Version", version);
        MYComUtil.postRequest(MYComUtil.decodeString(ACCOUNT_ACTIVATE_URL), params, "UTF-8", new MYComUtil.OnResponseListner() {
            @Override
            public void onError(String errorStr) {
            }

            @Override
            public void onSucess(String resultStr) {
            }
        });
    }

    public void toLogin() {

        // When offline, a dialog's retry button hides the dialog and calls toLogin again, so the
        // check repeats on each tap until the network is up; nothing else is queued.
        if(!MYComUtil.isNetworkAvailable()) {
            MYComUtil.showDialog("提示", "当前网络不可用，请检查网络", "重试", new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    MYComUtil.hideDialog();
                    sharaInstance().toLogin();
                }
            });
        } else {
            // The login payload uses its own key names, which differ from the activation
            // parameters.
            JSONObject object = new JSONObject();
            try {
                object.put("appid", appID);
                object.put("device", deviceID);
                object.put("version", version);
                object.put("Channel", channel);
            } catch (JSONException e) {
                e.printStackTrace();
            }

            //参数编码后拼接到登录地址
            webUrl = MYComUtil.decodeString(ACCOUNT_LOGIN_URL) + MYComUtil.encodeString(object.toString());
            // webUrl is set before the activity starts because its onCreate loads that address at
            // once.
            Intent intent = new Intent(MYComUtil.currentActivity(), MYClientActivity.class);
            MYComUtil.currentActivity().startActivity(intent);
        }

    }

    /**
     * Decodes the query part of an appInfo link, parses it into key/value pairs and sets the page
     * button label. Example: package not installed gives 立即下载; installed but older than version
     * gives 立即更新; installed and current gives 进入游戏.
     */
    public void checkAppInfo(String appInfo) {
        try {
            // If decoding throws, the raw string is parsed as it is.
            appInfo = URLDecoder.decode(appInfo, "UTF-8");
        } catch (Exception e) {
            e.printStackTrace();
        }
        if(appInfo != null && !appInfo.isEmpty()) {
            HashMap<String, String> infoPair = MYComUtil.strToMap(appInfo);
            curPackageName = infoPair.get("package");
            int version = Integer.parseInt(infoPair.get("version"));
            String result = "立即下载";
            if(MYComUtil.isAppInstalled(curPackageName)) {
                result = "进入游戏";
                if(MYComUtil.isAppNeedUpdate(curPackageName, version)) {
                    result = "立即更新";
                }
            }
            // The label is passed in a single-quoted JavaScript call to the page's
            // change_btn_text.
            MYClientActivity.clientActivity.exeJS("change_btn_text('" + result + "')");
        }
    }

    /**
     * Decodes and parses a download link's pairs, then either opens the installed app or starts a
     * background download.
     */
    public void doDownload(String appInfo) {
        try {
            appInfo = URLDecoder.decode(appInfo, "UTF-8");
        } catch (Exception e) {
            e.printStackTrace();
        }
        if(appInfo != null && !appInfo.isEmpty()) {
            HashMap<String, String> infoPair = MYComUtil.strToMap(appInfo);
            String name = infoPair.get("name");
            String content = infoPair.get("desc");
            String url = infoPair.get("url");
            String targetPackageName = infoPair.get("package");
            String targetVersionStr = infoPair.get("version");
            int targetVersion = Integer.parseInt(targetVersionStr);

            // Downloads when the target is the host app itself, is not installed, or is older than
            // the requested version. Example: a target that is installed and current goes to
            // openApp instead.
            if(targetPackageName.equals(packageName) || !MYComUtil.isAppInstalled(targetPackageName) || MYComUtil.isAppNeedUpdate(targetPackageName, targetVersion)) {
                // The tip appears even for a title that is already downloading; the check below
                // then returns without starting a second service.
                MYComUtil.showTip(MYComUtil.currentActivity(), name + "后台下载中，请稍后...");
                if (downloadInfos.contains(name)) {
                    return;
                }
                // An update of the host app shows a blocking waiting dialog, which the handler
                // fills with progress and closes at 100%.
                if (targetPackageName.equals(packageName)) {
                    MYComUtil.startWaiting(MYComUtil.currentActivity());
                }
                Intent intent = new Intent(MYComUtil.currentActivity().getApplicationContext(), MYDownloadService.class);
                intent.putExtra(MYComUtil.MYPASS_URL, url);
                intent.putExtra(MYComUtil.MYPASS_TITLE, name);
                intent.putExtra(MYComUtil.MYPASS_CONTENT, content);
                intent.putExtra(MYComUtil.MYPASS_PACKAGE_NAME, targetPackageName);
                intent.putExtra(MYComUtil.MYPASS_PACKAGE_VERSION, targetVersionStr);
                // The binding only hands mHandler to the service once it connects; startService
                // below keeps the download running as a started service.
                MYComUtil.currentActivity().bindService(intent, new ServiceConnection() {
                    @Override
                    public void onServiceConnected(ComponentName componentName, IBinder iBinder) {
                        ((MYDownloadService.MYBind) iBinder).getService().setHandler(mHandler);
                    }

                    @Override
                    public void onServiceDisconnected(ComponentName componentName) {
                    }
                }, Context.BIND_AUTO_CREATE);
                MYComUtil.currentActivity().startService(intent);
                // Added only after the service is started, so a later request with the same name
                // returns early.
                downloadInfos.add(name);
            } else {
                MYComUtil.openApp(targetPackageName);
            }
        } else {
            // Reached when the decoded info is null or empty.
            MYComUtil.showTip(MYComUtil.currentActivity(), "下载失败");
        }
    }

    /**
     * Falls back to the default prefix list when no custom prefixes are set.
     */
    public String[] strPrefixs() {
        if(prefixs !=null && prefixs.length > 0) {
            return prefixs;
        } else {
            return ACCOUNT_RESULT_CHANNEL;
        }
    }

    private void removeDownloadInfo(String name) {
        if(downloadInfos.contains(name)) {
            downloadInfos.remove(name);
        }
    }

    /**
     * Static, so it reads account state through sharaInstance. It is built with the default
     * constructor in initAccount, so it runs on the looper of the thread that called initAccount.
     */
    private static class MYHandler extends Handler {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case MYComUtil.MYPASS_HANDLE_DOWNLOAD:{
                    String name = msg.getData().getString(MYComUtil.MYPASS_TITLE);
                    // Progress values arrive as strings in the message data and are parsed to
                    // ints. Example: percent 45, 9 of 20 builds 正在下载：45%(9/20M).
                    int percent = Integer.parseInt(msg.getData().getString(MYComUtil.MYPASS_PROGRESS));
                    int downLoadFileSize = Integer.parseInt(msg.getData().getString(MYComUtil.MYPASS_DOWNLOAD_SIZE));
                    int fileTotleSize = Integer.parseInt(msg.getData().getString(MYComUtil.MYPASS_TOTLE_SIZE));
                    String packageName = msg.getData().getString(MYComUtil.MYPASS_PACKAGE_NAME);
                    // A download of the host app's own package counts as an update; its progress
                    // goes to the waiting dialog, not to the page button.
                    boolean isUpdate = packageName != null && packageName.equals(MYAccount.sharaInstance().packageName);
                    String prefixStr = "正在下载" + (isUpdate?"更新":"") + "：" + percent + "%(" + downLoadFileSize + "/" + fileTotleSize + "M)";
                    if(isUpdate) {
                        MYComUtil.updateWaiting(prefixStr);
                        if (percent >= 100) {
                            MYComUtil.stopWaiting();
                        }
                    } else {
                        if(percent >= 100) {
                            // For other apps, the button reads 进入游戏 once the download reaches
                            // 100%.
                            prefixStr = "进入游戏";
                        }
                        //刷新按钮状态
                        if(packageName != null && packageName.equals(MYAccount.sharaInstance().curPackageName) && MYClientActivity.clientActivity != null) {
                            MYClientActivity.clientActivity.exeJS("change_btn_text('" + prefixStr + "')");
                        }
                    }

                    // At completion the file in msg.obj goes to the installer, and the title is
                    // freed so it can be downloaded again.
                    if (percent >= 100) {
                        File file = (File) msg.obj;
                        MYComUtil.installAPk(MYComUtil.currentActivity(), file);
                        MYAccount.sharaInstance().removeDownloadInfo(name);
                    }
                }
                break;
                // On failure a tip names the download, and the title is freed so a later tap can
                // retry.
                case MYComUtil.MYPASS_HANDLE_DOWNLOAD_FAILED:{
                    String name = msg.getData().getString(MYComUtil.MYPASS_TITLE);
                    MYComUtil.showTip(MYComUtil.currentActivity(), name + "下载失败");
                    MYAccount.sharaInstance().removeDownloadInfo(name);
                }
                break;
                default:
                    break;
            }
        }
    }

}
