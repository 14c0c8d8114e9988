/*
 * Static Android helpers that track the foreground activity through lifecycle callbacks registered
 * by initUitl, so initUitl must run on the Application before any method that calls
 * currentActivity. Around that tracked activity it offers string storage in one private
 * SharedPreferences file, JSON and Base64 string conversion, a custom toast, and one waiting
 * dialog and one info dialog whose only state is held in static fields. It also downloads images
 * with a file cache, builds APK install intents, looks up installed packages, and sends GET and
 * POST requests on new threads. Download results arrive as Handler messages, and request results
 * arrive through OnResponseListner callbacks on the worker thread.
 */
package com.torsavo.pass.common;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.drawable.GradientDrawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.Settings;
import android.support.v4.content.FileProvider;
import android.util.Base64;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.ref.WeakReference;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class MYComUtil {

    public static final String MYPASS_APP_ID = "46532590686679";

    //handler what参数
    public static final int MYPASS_HANDLE_ENTER = 1000;
    /**
     * Handler what codes offered to callers; downloadImage itself sends its results with what =
     * 10000.
     */
    public static final int MYPASS_HANDLE_DOWNLOAD = 1002;
    public static final int MYPASS_HANDLE_DOWNLOAD_FAILED = 1003;

    // 包数据
    private static final String MYPASS_DATA = "MYPass_Data";
    /**
     * Public key names exposed to callers; none of them is read anywhere in this class.
     */
    public static final String MYPASS_URL = "MYPass_Url";
    public static final String MYPASS_TITLE = "MYPass_Title";
    public static final String MYPASS_CONTENT = "MYPass_Content";
    public static final String MYPASS_PACKAGE_NAME = "MYPass_Package_Name";
    public static final String MYPASS_PACKAGE_VERSION = "MYPass_Package_Version";
    public static final String MYPASS_PROGRESS = "MYPass_Progress";
    public static final String MYPASS_DOWNLOAD_SIZE = "MYPass_Download_Size";
    public static final String MYPASS_TOTLE_SIZE = "MYPass_Totle_Size";

    /**
     * A weak reference lets a finished activity be garbage-collected, so get() can return null
     * after that happens.
     */
    private static WeakReference<Activity> mCurrentActivity;
    /**
     * Non-null exactly while a waiting dialog made by startWaiting is open; startWaiting uses it
     * as a guard and stopWaiting clears it.
     */
    private static Dialog _waitAlert = null;
    private static TextView _waitTip = null;
    /**
     * The single info dialog; showDialog dismisses any previous one before building a new one, so
     * at most one is open through this field.
     */
    private static Dialog _infoAlert = null;
    /**
     * Kept so the next showTip can cancel the tip still on screen instead of queueing behind it.
     */
    private static Toast _infoToast = null;

    /**
     * Records the activity on both create and resume, so the current one is whichever was last
     * created or resumed. Pause and destroy leave it unchanged, so the reference can still point
     * at an activity that has finished.
     */
    public static void initUitl(Application app){
        app.registerActivityLifecycleCallbacks(new Application.ActivityLifecycleCallbacks() {
            @Override
            public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
                mCurrentActivity = new WeakReference<>(activity);
            }

            @Override
            public void onActivityResumed(Activity activity) {
                mCurrentActivity = new WeakReference<>(activity);
            }

            //忽略以下没用的方法
            @Override
            public void onActivityStarted(Activity activity) {}
            @Override
            public void onActivityPaused(Activity activity) {}
            @Override
            public void onActivityStopped(Activity activity) {}
            @Override
            public void onActivitySaveInstanceState(Activity activity, Bundle outState) {}
            @Override
            public void onActivityDestroyed(Activity activity) {}
        });
    }

    /**
     * Throws NullPointerException if initUitl has not run or no activity was created yet, because
     * mCurrentActivity is still null then; returns null if the tracked activity was collected.
     */
    public static Activity currentActivity(){
         return mCurrentActivity.get();
    }

    /**
     * 网络链接是否通畅
     */
    public static boolean isNetworkAvailable() {
        // Asks for the system service through the application context; the result is false when
        // there is no ConnectivityManager or no active network, otherwise it is the active
        // network's isAvailable flag.
        ConnectivityManager cm = (ConnectivityManager)currentActivity().getApplicationContext().getSystemService(Context.CONNECTIVITY_SERVICE);
        if (cm == null){
            return false;
        } else {
            NetworkInfo networkInfo =cm.getActiveNetworkInfo();
            if (networkInfo != null){
                return networkInfo.isAvailable();
            } else {
                return false;
            }
        }
    }

    /** 存储数据 */
    public static void saveDataforKey(Context activity, String key, String value){
        // Every key shares one private preferences file named by MYPASS_DATA; apply writes to disk
        // in the background, but later reads in the same process already see the new value.
        SharedPreferences data = activity.getSharedPreferences(MYPASS_DATA, Context.MODE_PRIVATE);
        SharedPreferences.Editor edit = data.edit();
        edit.putString(key, value);
        edit.apply();
    }

    public static String loadDataforKey(Context activity, String key){
        SharedPreferences data = activity.getSharedPreferences(MYPASS_DATA, Context.MODE_PRIVATE);
        // A missing key yields the empty string, so an absent key and a stored empty value look
        // the same to callers.
        return data.getString(key, "");
    }

    public static void deleteDataforKey(Activity activity, String key){
        SharedPreferences data = activity.getSharedPreferences(MYPASS_DATA, Context.MODE_PRIVATE);
        SharedPreferences.Editor edit = data.edit();
        edit.remove(key);
        edit.apply();
    }

    /**
     * 字符串转字典
     * @param str 字符串
     * @return 字典
     */
    public static HashMap<String, String> strToMap(String str){
        // Input that is not a JSON object gives an empty map instead of an error. optString
        // flattens every value to text, so {"a":1,"b":{"c":2}} becomes a="1" and b="{\"c\":2}".
        HashMap<String, String> map = new HashMap<>();
        JSONObject json;
        try {
            json = new JSONObject(str);
        } catch (JSONException e) {
            return map;
        }
        Iterator<String> iterator = json.keys();
        while (iterator.hasNext()) {
            String key = iterator.next();
            map.put(key, json.optString(key));
        }
        return map;
    }

    /**
     * 字典转字符串
     * @param map 字典
     * @return 字符串
     */
    public static String mapToStr(HashMap<String, String> map){
        // Reverse of strToMap for flat string maps; all values come out as JSON strings.
        return new JSONObject(map).toString();
    }

    /**
     * base64解码
     * @param value 数据
     * @return 数据
     */
    public static String decodeString(String value){
        // Both the input bytes and the decoded text use the platform default charset.
        return new String(Base64.decode(value.getBytes(), Base64.DEFAULT));
    }

    public static String encodeString(String value){
        // Base64.DEFAULT wraps long output and ends it with a newline, so the result carries line
        // breaks that callers may need to trim.
        return new String(Base64.encode(value.getBytes(), Base64.DEFAULT));
    }

    // toast提示
    public static void showTip(Context activity, String tip){
        // Cancelling first makes a rapid second tip replace the first at once instead of waiting
        // for it to time out.
        if (_infoToast != null){
            _infoToast.cancel();
            _infoToast = null;
        }
        _infoToast = new Toast(activity);
        _infoToast.setDuration(Toast.LENGTH_SHORT);
        // The toast view is built in code: a black rounded box at 0.9 alpha holding centred white
        // text with 40 px side margins and 30 px top and bottom margins.
        LinearLayout layout = new LinearLayout(activity);
        layout.setOrientation(LinearLayout.HORIZONTAL);
        GradientDrawable gDrawable = new GradientDrawable();
        gDrawable.setColor(0xff000000);
        gDrawable.setCornerRadius(10f);
        gDrawable.setStroke(5, 0xff000000);
        layout.setBackground(gDrawable);
        TextView tv = new TextView(activity);
        tv.setGravity(Gravity.CENTER);
        tv.setText(tip);
        tv.setTextColor(0xFFFFFFFF);
        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        layoutParams.gravity = Gravity.CENTER;
        layoutParams.topMargin = 30;
        layoutParams.leftMargin = 40;
        layoutParams.rightMargin = 40;
        layoutParams.bottomMargin = 30;
        layout.addView(tv, layoutParams);
        layout.setAlpha(0.9f);
        _infoToast.setView(layout);
        _infoToast.show();
    }

    //加载等待
    public static void startWaiting(Activity activity){
        // A second call while a dialog is open does nothing, so stopWaiting must run before
        // another waiting dialog can appear.
        if (_waitAlert != null){
            return;
        }
        _waitAlert = new Dialog(activity);
        // 去掉标题
        _waitAlert.requestWindowFeature(Window.FEATURE_NO_TITLE);
        // The back key cannot close it; only stopWaiting dismisses it.
        _waitAlert.setCancelable(false);
        //透明背景
        Window w = _waitAlert.getWindow();
        WindowManager.LayoutParams lp = w.getAttributes();
        lp.gravity = Gravity.CENTER;
        // Window alpha 0.9 makes the whole dialog, content included, slightly see-through.
        lp.alpha = 0.9f;
        w.setAttributes(lp);

        GradientDrawable gDrawable = new GradientDrawable();
        gDrawable.setColor(0xff000000);
        gDrawable.setCornerRadius(10f);
        gDrawable.setStroke(5, 0xff000000);
        w.setBackgroundDrawable(gDrawable);

        LinearLayout layout = new LinearLayout(activity);
        layout.setOrientation(LinearLayout.VERTICAL);

        ProgressBar progressBar = new ProgressBar(activity);
        // Sizes here are raw pixels, not dp, so the spinner looks smaller on dense screens.
        LinearLayout.LayoutParams progressParams = new LinearLayout.LayoutParams(90, 90);
        progressParams.gravity = Gravity.CENTER;
        progressParams.topMargin = 30;
        layout.addView(progressBar, progressParams);

        _waitTip = new TextView(activity);
        _waitTip.setText("正在请求，请稍后...");
        _waitTip.setGravity(Gravity.CENTER);
        _waitTip.setTextColor(0xFFFFFFFF);
        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        layoutParams.gravity = Gravity.CENTER;
        layoutParams.topMargin = 30;
        layoutParams.leftMargin = 40;
        layoutParams.rightMargin = 40;
        layoutParams.bottomMargin = 30;
        layout.addView(_waitTip, layoutParams);

        _waitAlert.setContentView(layout);
        _waitAlert.show();
    }

    /**
     * Does nothing when no waiting dialog is open, so it can be called after stopWaiting without
     * harm.
     */
    public static void updateWaiting(String tip){
        if (_waitAlert != null && _waitTip != null){
            _waitTip.setText(tip);
        }
    }

    /**
     * Both fields are cleared together so that updateWaiting and startWaiting see the closed
     * state.
     */
    public static void stopWaiting(){
        if (_waitAlert != null){
            _waitAlert.dismiss();
            _waitAlert = null;
            _waitTip = null;
        }
    }

    /**
     * Passes a null second listener, which is what makes the full overload draw a single button.
     */
    public static void showDialog(String title, String msg, final String btnString, final View.OnClickListener btnClick){
        showDialog(title, msg, btnString, btnClick, "", null);
    }

    /**
     * Builds a title, a message, a 2 px divider and a button row in code on the current activity.
     * The buttons do not close the dialog themselves, so their listeners must call hideDialog when
     * the dialog should go away.
     */
    public static void showDialog(String title, String msg, final String btnString, final View.OnClickListener btnClick, String btnStringSec, final View.OnClickListener btnClickSec){
        if (_infoAlert != null){
            hideDialog();
        }
        _infoAlert = new Dialog(currentActivity());
        // 去掉标题
        _infoAlert.requestWindowFeature(Window.FEATURE_NO_TITLE);
        _infoAlert.setCancelable(false);

        int backColor = 0xffd4d4d4;
        int lineColor = 0xffb5b5b5;
        int btnColor = 0xff0894ec;
        int textColor = 0xff3d4145;
        // 按钮
        boolean isTwoButton = false;
        // Whether a second button is drawn depends only on its listener being non-null; its text
        // is not checked.
        if (btnClickSec != null) {
            isTwoButton = true;
        }
        //透明背景
        Window w = _infoAlert.getWindow();
        WindowManager.LayoutParams lp = w.getAttributes();
        lp.gravity = Gravity.CENTER;
        lp.alpha = 0.9f;
        w.setAttributes(lp);

        GradientDrawable gDrawable = new GradientDrawable();
        gDrawable.setColor(backColor);
        gDrawable.setCornerRadius(10f);
        gDrawable.setStroke(5, backColor);
        w.setBackgroundDrawable(gDrawable);

        LinearLayout mainLayout = new LinearLayout(currentActivity());
        mainLayout.setOrientation(LinearLayout.VERTICAL);
        mainLayout.setGravity(Gravity.CENTER);
        // 标题
        TextView textView = new TextView(currentActivity());
        textView.setText(title);
        textView.setTextSize(16);
        textView.setTextColor(textColor);
        textView.getPaint().setFakeBoldText(true);
        LinearLayout.LayoutParams textViewParams = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        textViewParams.gravity = Gravity.CENTER;
        textViewParams.topMargin = 30;
        mainLayout.addView(textView, textViewParams);
        // 信息
        textView = new TextView(currentActivity());
        textView.setText(msg);
        textView.setTextColor(textColor);
        textView.setTextSize( 16);
        // A minimum width of 650 px keeps the dialog from shrinking around a short message.
        textView.setMinWidth(650);
        textView.setGravity(Gravity.CENTER);
        textViewParams = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        textViewParams.gravity = Gravity.CENTER;
        textViewParams.topMargin = 30;
        textViewParams.leftMargin = 40;
        textViewParams.rightMargin = 40;
        textViewParams.bottomMargin = 30;
        mainLayout.addView(textView, textViewParams);
        //分割线
        textView = new TextView(currentActivity());
        textView.setGravity(Gravity.CENTER);
        textView.setTextColor(lineColor);
        gDrawable = new GradientDrawable();
        gDrawable.setColor(lineColor);
        gDrawable.setStroke(1, lineColor);
        textView.setBackground(gDrawable);
        textViewParams = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, 2);
        textViewParams.gravity = Gravity.CENTER;
        mainLayout.addView(textView, textViewParams);
        // 按钮
        LinearLayout buttonLayout = new LinearLayout(currentActivity());
        buttonLayout.setOrientation(LinearLayout.HORIZONTAL);
        buttonLayout.setGravity(Gravity.CENTER);

        // The secondary button is added first, so it sits on the left; width 0 with weight 1 on
        // each button splits the row evenly between them.
        if (isTwoButton == true){
            textView = new TextView(currentActivity());
            textView.setText(btnStringSec);
            textView.setGravity(Gravity.CENTER);
            textView.setTextColor(btnColor);
            textView.setTextSize(16);
            textView.setOnClickListener(btnClickSec);
            textViewParams = new LinearLayout.LayoutParams(
                    0, ViewGroup.LayoutParams.WRAP_CONTENT);
            textViewParams.weight = 1;
            buttonLayout.addView(textView, textViewParams);
        }

        textView = new TextView(currentActivity());
        textView.setText(btnString);
        textView.setGravity(Gravity.CENTER);
        textView.setTextColor(btnColor);
        textView.setTextSize(16);
        textView.setOnClickListener(btnClick);
        textViewParams = new LinearLayout.LayoutParams(
                0, ViewGroup.LayoutParams.WRAP_CONTENT);
        textViewParams.weight = 1;
        buttonLayout.addView(textView, textViewParams);

        textViewParams = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        textViewParams.gravity = Gravity.CENTER;
        textViewParams.topMargin = 30;
        textViewParams.bottomMargin = 30;
        mainLayout.addView(buttonLayout, textViewParams);

        _infoAlert.setContentView(mainLayout);
        _infoAlert.show();
    }

    /**
     * Calling it with no dialog open does nothing; showDialog uses it to close the previous
     * dialog.
     */
    public static void hideDialog(){
        if (_infoAlert != null){
            _infoAlert.dismiss();
            _infoAlert = null;
        }
    }

    /**
     * 下载图片
     * @param imageUrl 下载地址
     * @param handler 结果接收者
     */
    public static void downloadImage(final String imageUrl, final Handler handler){
        // An empty or null URL still answers the handler, with what 10000 and a null obj, so the
        // receiver must expect a null bitmap.
        if (imageUrl == null || imageUrl.isEmpty()){
            Message msg = new Message();
            msg.what = 10000;
            msg.obj = null;
            handler.sendMessage(msg);
            return;
        }
        String imageName = imageUrl.substring(imageUrl.lastIndexOf("/") + 1);
        final String imagePath = MYComUtil.currentActivity().getFilesDir() + File.separator + imageName;
        Bitmap image = null;
        File savePath = new File(imagePath);
        if (savePath.exists()){
            // decodeFile returns null for an unreadable file, which falls through to downloading
            // again.
            image = BitmapFactory.decodeFile(savePath.getPath());
        }
        if (image == null){
            // The download runs on a new thread. The image is re-encoded as PNG at quality 100
            // whatever its source format, then cached under the same name.
            new Thread(new Runnable() {
                @Override
                public void run() {
                    Bitmap bitmap;
                    try {
                        URL url = new URL(imageUrl);
                        HttpURLConnection conn = (HttpURLConnection) url.openConnection();
                        conn.setConnectTimeout(6000);
                        conn.setDoInput(true);
                        conn.setUseCaches(false);
                        InputStream is = conn.getInputStream();
                        bitmap = BitmapFactory.decodeStream(is);
                        is.close();
                        FileOutputStream fos = new FileOutputStream(imagePath);
                        // If decodeStream returned null, compress throws, and the catch below
                        // reports the failure as an empty message.
                        bitmap.compress(Bitmap.CompressFormat.PNG, 100, fos);
                        fos.close();
                        Message msg = new Message();
                        msg.what = 10000;
                        msg.obj = bitmap;
                        handler.sendMessage(msg);
                    } catch (Exception e) {
                        e.printStackTrace();
                        // An empty message has a null obj, the same shape the receiver sees for an
                        // empty URL.
                        handler.sendEmptyMessage(10000);
                    }
                }
            }).start();
        } else {
            // Even a cache hit is delivered through the handler's queue, so every result arrives
            // the same way.
            Message msg = new Message();
            msg.what = 10000;
            msg.obj = image;
            handler.sendMessage(msg);
        }
    }

    /**
     * 字符串是否以字符串数组中的某个前缀开头，前缀为base64编码
     * @param url 字符串
     * @param prefixs 字符串数组
     * @return 是或否
     */
    public static boolean strHasPrefixs(String url, String[] prefixs){
        // Each prefix is Base64-decoded at every check and the first match returns true; an empty
        // array gives false.
        for (String prefix: prefixs){
            if (url.startsWith(decodeString(prefix))) {
                return true;
            }
        }
        return false;
    }
    /** 文件存储 */
    // 缓存目录
    public static File getCacheDirectory(){
        return currentActivity().getCacheDir();
    }

    /** 文件操作 */
    // 安装
    public static void installAPk(final Context activity, final File file){
        // From Android 8 on, installing needs the unknown-sources permission. Without it a
        // two-button dialog appears: the first button opens this package's settings page but
        // leaves the dialog open, and the second hides the dialog and calls installAPk again,
        // which checks the permission afresh.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O){
            if (!activity.getPackageManager().canRequestPackageInstalls()){
                //请求安装未知应用来源的权限
                showDialog("提示", "安装失败，需要打开未知来源权限，请去设置中开启权限", "立刻设置", new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Intent intent = new Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, Uri.parse("package:" + activity.getPackageName()));
                        activity.startActivity(intent);
                    }
                }, "重试安装", new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        hideDialog();
                        installAPk(activity, file);
                    }
                });
            } else {
                activity.startActivity(getApkInStallIntent(activity, file));
            }

        } else {
            activity.startActivity(getApkInStallIntent(activity, file));
        }
    }

    /**
     * Versions above M get a content URI from FileProvider, which Android 7+ needs for sharing
     * files with another app. The authority packageName + ".fileProvider" has to match the
     * provider the app declares.
     */
    private static Intent getApkInStallIntent(Context activity, File file) {
        Intent install = new Intent(Intent.ACTION_VIEW);
        // FLAG_ACTIVITY_NEW_TASK lets a non-activity Context start the installer.
        install.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.M) {
            Uri contentUri = FileProvider.getUriForFile(activity, activity.getPackageName() + ".fileProvider", file);
            install.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);//给目标应用一个临时授权
            install.setDataAndType(contentUri, "application/vnd.android.package-archive");
        } else {
            Uri uri = getApkUri(file);
            install.setDataAndType(uri, "application/vnd.android.package-archive");
        }
        return install;
    }

    private static Uri getApkUri(File file) {
        try {
            // Makes the file world-readable so the installer process can open it. The process is
            // started but not waited for, and a failure to start it is ignored.
            new ProcessBuilder("chmod", "644", file.toString()).start();
        } catch (IOException e) {
        }
        return Uri.fromFile(file);
    }

    /**
     * 应用是否安装
     * @param appIdentity 应用包名
     * @return 是或否
     */
    public static boolean isAppInstalled(String appIdentity){
        return getPackageInfo(appIdentity) != null;
    }

    /**
     * 应用是否需要更新
     * @param appIdentity 应用包名
     * @param version 版本号
     * @return 是或否
     */
    public static boolean isAppNeedUpdate(String appIdentity, int version){
        PackageInfo pi = getPackageInfo(appIdentity);
        // Compares against versionCode; an app that is not installed never needs an update.
        return pi != null && pi.versionCode < version;
    }

    /**
     * 获取应用信息
     * @param appIdentity 应用包名
     * @return 应用信息
     */
    private static PackageInfo getPackageInfo(String appIdentity){
        // Scans every installed package linearly and returns the first one whose name matches, or
        // null.
        PackageManager pm = MYComUtil.currentActivity().getPackageManager();
        List<PackageInfo> installedPackages = pm.getInstalledPackages(0);
        if (installedPackages != null) {
            for (int i = 0; i < installedPackages.size(); i++) {
                PackageInfo pi = installedPackages.get(i);
                if (pi.packageName.equals(appIdentity)) {
                    return pi;
                }
            }
        }
        return null;
    }

    /**
     * 打开应用
     * @param appIdentity 包名
     */
    public static void openApp(String appIdentity){
        PackageManager packageManager = currentActivity().getPackageManager();
        // The launch intent comes from the package manager's launcher entry for that package.
        Intent intent = packageManager.getLaunchIntentForPackage(appIdentity);
        currentActivity().startActivity(intent);
    }

    /** 网络请求 */
    public interface OnResponseListner{
        void onSucess(String resopnd);
        void onError(String error);
    }

    public static void getRequest(final String url, final Map<String, String> params, final String encoding, final OnResponseListner listner){
        new Thread(new Runnable() {
            @Override
            public void run() {
                // Builds url?k1=v1&k2=v2& from params in map iteration order; keys and values are
                // appended as given, so they must already be URL-encoded.
                StringBuffer p = new StringBuffer(url);
                p.append("?");
                if (params != null){
                    for (Map.Entry<String, String> entry : params.entrySet()) {
                        p.append(entry.getKey());
                        p.append("=");
                        p.append(entry.getValue());
                        p.append("&");
                    }
                }
                p.deleteCharAt(p.length() - 1); // 去掉最后的 &，没有参数时去掉 ?
                // With a null listener the URL is built but no request is sent at all.
                if (listner != null) {
                    try {
                        URL requestUrl = new URL(p.toString());
                        HttpURLConnection conn = (HttpURLConnection) requestUrl.openConnection();
                        conn.setConnectTimeout(3000);
                        conn.setDoInput(true);
                        conn.setUseCaches(false);
                        conn.setRequestMethod("GET");
                        conn.setRequestProperty("Connection", "Keep-Alive");
                        // The same encoding names the Charset header and decodes the response body
                        // in onSucessResopond.
                        conn.setRequestProperty("Charset", encoding);
                        // Only status 200 counts as success; any other status reaches onError as
                        // code plus message, for example "404 Not Found".
                        if (conn.getResponseCode() == 200) { // 确认响应
                            onSucessResopond(encoding, listner, conn);
                        } else {
                            listner.onError(conn.getResponseCode() + " " + conn.getResponseMessage());
                        }
                    } catch (Exception e){
                        e.printStackTrace();
                        // Connection, timeout and read failures all reach the listener as the
                        // exception's toString text.
                        onError(listner, e);
                    }
                }
            }
        }).start();
    }

    public static void postRequest(final String url, final Map<String, String> params, final String encoding, final OnResponseListner listner){
        new Thread(new Runnable() {
            @Override
            public void run() {
                // Same key=value&... joining as getRequest, but sent as the request body; no
                // params gives an empty body.
                StringBuffer p = new StringBuffer();
                if (params != null && !params.isEmpty()){
                    for (Map.Entry<String, String> entry : params.entrySet()) {
                        p.append(entry.getKey());
                        p.append("=");
                        p.append(entry.getValue());
                        p.append("&");
                    }
                    p.deleteCharAt(p.length() - 1); // 去掉最后的 &
                }
                if (listner != null) {
                    try {
                        URL requestUrl = new URL(url);
                        HttpURLConnection conn = (HttpURLConnection) requestUrl.openConnection();
                        conn.setConnectTimeout(3000);
                        conn.setDoOutput(true);
                        conn.setDoInput(true);
                        conn.setUseCaches(false);
                        conn.setRequestMethod("POST");
                        conn.setRequestProperty("Connection", "Keep-Alive");
                        conn.setRequestProperty("Charset", encoding);
                        OutputStream os = conn.getOutputStream();
                        DataOutputStream dos = new DataOutputStream(os);
                        // The body bytes use the platform default charset, not the encoding
                        // argument.
                        dos.write(p.toString().getBytes());
                        dos.flush();
                        os.close();
                        if (conn.getResponseCode() == 200) { // 确认响应
                            onSucessResopond(encoding, listner, conn);
                        } else {
                            listner.onError(conn.getResponseCode() + " " + conn.getResponseMessage());
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                        onError(listner, e);
                    }
                }
            }
        }).start();
    }

    private static void onError(OnResponseListner listner, Exception e) {
        listner.onError(e.toString());
    }

    /**
     * Reads the whole body in 1024-byte chunks before decoding it. An unknown encoding name throws
     * UnsupportedEncodingException, which is an IOException, so the caller's catch turns it into
     * onError.
     */
    private static void onSucessResopond(String encoding, OnResponseListner listner, HttpURLConnection conn) throws IOException {
        InputStream is = conn.getInputStream();
        ByteArrayOutputStream byteout = new ByteArrayOutputStream();
        byte[] buffer = new byte[1024];
        int len = 0;
        if (is != null) {
            while ((len = is.read(buffer)) != -1) {
                byteout.write(buffer, 0, len);
            }
            listner.onSucess(new String(byteout.toByteArray(), encoding));
        }
    }

    /**
     * Scales the image to wdp by hdp, multiplied by scaledDensity, ignoring aspect ratio. For
     * example, wdp 50 at scaledDensity 3 gives 150 px, so a 300 px wide image scales by 0.5.
     * Passing true turns on bilinear filtering.
     */
    public static Bitmap resizeBitmap(float wdp, float hdp, Bitmap image){

        DisplayMetrics dm = currentActivity().getResources().getDisplayMetrics();
        float w = wdp * dm.scaledDensity;
        float h = hdp * dm.scaledDensity;

        Matrix mtx = new Matrix();
        mtx.postScale(w / image.getWidth(), h / image.getHeight());

        return Bitmap.createBitmap(image, 0, 0, image.getWidth(),
                image.getHeight(), mtx, true);
    }
}
