/*
 * Static helpers around PackageManager. They read the version name, version code and package name
 * of this app or of another package, launch a package's app, check whether a handler for the
 * alipays scheme exists, and compare dotted version strings. The lookups catch every exception and
 * return null, or 0 for the version code, instead of throwing.
 */
package com.elvevan.router.util;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.text.TextUtils;

public class ApkUtils {
    /**
     * 获取当前应用程序的版本号
     */
    public static String getVersionName(Context context) {
        String versionName = null;
        try {
            // Looks up this app's own package; on failure the stack trace is printed and null is
            // returned.
            PackageInfo packageInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            versionName = packageInfo.versionName;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return versionName;
    }

    /**
     * 获取指定包名应用的版本号
     */
    public static String getVersionName(Context context, String packageName) {
        // A null or empty package name returns null without a lookup; a name that is not installed
        // throws inside the try and also yields null.
        if (!TextUtils.isEmpty(packageName)) {
            String versionName = null;
            try {
                PackageInfo packageInfo = context.getPackageManager().getPackageInfo(packageName, 0);
                versionName = packageInfo.versionName;
            } catch (Exception e) {
                e.printStackTrace();
            }
            return versionName;
        }
        return null;
    }

    public synchronized static String getPackageName(Context context) {
        String packageName = null;
        try {
            PackageManager packageManager = context.getPackageManager();
            // packageName is read back from the package info, so the result equals
            // context.getPackageName() when the lookup succeeds and is null otherwise.
            PackageInfo appInfo = packageManager.getPackageInfo(context.getPackageName(), 0);
            packageName = appInfo.packageName;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return packageName;
    }

    /**
     * 获取当前应用程序的构建版本号
     */
    public synchronized static int getVersionCode(Context context) {
        // 0 is the fallback when the lookup fails.
        int versionCode = 0;
        try {
            PackageInfo packageInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            versionCode = packageInfo.versionCode;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return versionCode;
    }

    /**
     * 启动指定包名的app
     */
    public static void startApp(Context context, String packageName) {
        if (!TextUtils.isEmpty(packageName)) {
            try {
                // Any failure, including a package with no launch intent, is caught and ignored,
                // so the call then does nothing. FLAG_ACTIVITY_NEW_TASK lets a non-activity
                // context start the activity.
                Intent intent = context.getPackageManager().getLaunchIntentForPackage(packageName);
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                context.startActivity(intent);
            } catch (Exception e) {
            }
        }
    }
    
    /**
     * 比较两个以.分隔的字符串版本号大小
     * 
     * @return versionFirst>versionTwo 返回1,versionFirst<versionTwo 返回-1,相等返回0
     */
    public static int compareVersion(String versionFirst, String versionTwo) {
        // Segments compare numerically, so "1.10" vs "1.9" gives 1. Null arguments throw. A
        // segment counts by its leading digits, so "0_20230117_beta" compares as 0.
        if(versionFirst.equals(versionTwo)){
            return 0;
        } else {
            String[] versionArray1 = versionFirst.split("\\.");//注意此处为正则匹配，不能用.；
            String[] versionArray2 = versionTwo.split("\\.");
            int idx = 0;
            int minLength = Math.min(versionArray1.length, versionArray2.length);//取最小长度值
            int diff = 0;
            while (idx < minLength
                    && (diff = leadingNumber(versionArray1[idx])
                            - leadingNumber(versionArray2[idx])) == 0) {//逐段比较
                ++idx;
            }
            // When all shared segments are equal, the leftover segments of the longer version
            // decide. "2.0.1" vs "2.0" stops at idx 2, finds 1 > 0 in the first array and returns
            // 1. "2.0.0" vs "2.0" returns 0. Leftover segments are parsed whole, so a non-numeric
            // one such as "beta" is logged and skipped.
            if (diff == 0) {
                for (int i = idx; i < versionArray1.length; i++) {
                    try {
                        if (Integer.parseInt(versionArray1[i]) > 0) {
                            return 1;
                        }
                    } catch (Exception e) {
                        Logger.e(e.getMessage());
                    }
                }
                
                for (int i = idx; i < versionArray2.length; i++) {
                    try {
                        if (Integer.parseInt(versionArray2[i]) > 0) {
                            return -1;
                        }
                    } catch (Exception e) {
                        Logger.e(e.getMessage());
                    }
                }
                return 0;
            } else {
                // Only the sign of the first differing segment matters, so "3.1" vs "2.9" returns
                // 1.
                return diff > 0 ? 1 : -1;
            }
        }
    }

    /**
     * Parses the digits at the start of a segment: "12rc3" gives 12. A segment with no leading
     * digit gives 0, and so does an empty one, such as the part between the dots of "1..2".
     */
    private static int leadingNumber(String segment) {
        int end = 0;
        while (end < segment.length() && Character.isDigit(segment.charAt(end))) {
            end++;
        }
        return end == 0 ? 0 : Integer.parseInt(segment.substring(0, end));
    }

    public static boolean isAliPayInstalled(Context context) {
        Uri uri = Uri.parse("alipays://platformapi/startApp");
        Intent intent = new Intent(Intent.ACTION_VIEW, uri);
        // True when any activity resolves the alipays: view intent, which is taken to mean an app
        // handling that scheme is installed.
        ComponentName componentName = intent.resolveActivity(context.getPackageManager());
        return componentName != null;
    }

}
