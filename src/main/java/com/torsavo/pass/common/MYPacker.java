/*
 * Reads the channel from the zip comment of the installed APK and trims it; a missing or blank
 * comment, or an IOException opening the file, gives the caller's default.
 */
package com.torsavo.pass.common;

import android.content.Context;

import java.io.IOException;
import java.util.zip.ZipFile;

public class MYPacker {

    /**
     * 渠道号：多渠道打包写在APK的zip注释中
     * @param context 上下文
     * @param defaultMarket 没有注释时的默认渠道
     * @return 渠道号
     */
    public static String getMarket(Context context, String defaultMarket) {
        try (ZipFile apk = new ZipFile(context.getApplicationInfo().sourceDir)) {
            String market = apk.getComment();
            if (market != null && !market.trim().isEmpty()) {
                return market.trim();
            }
        } catch (IOException e) {
        }
        return defaultMarket;
    }
}
