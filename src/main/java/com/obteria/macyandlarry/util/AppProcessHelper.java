/*
 * Identifies which process of the app is running and tracks whether the classes2.dex entry of the
 * installed package has changed. The process name is found by matching this process id against the
 * running process list. The digest is read from the manifest of the package file and stored in
 * shared preferences named after the version name. isDexChanged compares the two, saveDexDigest
 * writes the current one, and relaunchAndWait starts the launcher activity and then polls
 * isDexChanged until they match or a time limit passes.
 */
package com.obteria.macyandlarry.util;

import android.app.ActivityManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;

import com.obteria.macyandlarry.activity.LauncherActivity;

import java.util.jar.Attributes;
import java.util.jar.JarFile;
import java.util.jar.Manifest;

/**
 * 应用程序进程助手
 */
public class AppProcessHelper {

    /**
     * Preference key under which saveDexDigest stores the digest and isDexChanged reads it back.
     */
    public final static String DEX_DIGEST_KEY = "dex2-SHA1-Digest";

    /**
     * 是否是App的主进程
     *
     * @param context 上下文对象
     * @return
     */
    public static boolean isMainProcess(Context context) {
        String processName = getCurrentProcessName(context);
        // The main process carries exactly the package name; a null name from a failed lookup
        // counts as not main.
        return processName != null && processName.equals(context.getPackageName());
    }

    /**
     * 是不是微应用使用的进程
     *
     * @param context
     * @return
     */
    public static boolean isMiniProcess(Context context) {
        String processName = getCurrentProcessName(context);
        return processName != null && processName.contains(":mini");
    }

    /**
     * classes2.dex 的摘要是否与已存储的不同
     *
     * @param context
     * @return
     */
    public static boolean isDexChanged(Context context) {
        String dexDigest = readDexDigest(context);
        // The store is named after the version name, so a new version starts without a saved
        // digest and the default "" makes this report a change. MODE_MULTI_PROCESS makes the
        // lookup pick up values written by other processes.
        String cacheDigest = context.getSharedPreferences(
                getPackageInfoSafe(context).versionName,
                Context.MODE_MULTI_PROCESS).getString(DEX_DIGEST_KEY, "");

        // String.equals(null) is false, so a null digest from readDexDigest also counts as
        // changed.
        return !cacheDigest.equals(dexDigest);
    }

    /**
     * 存储dex摘要
     *
     * @param context 上下文对象
     */
    public static void saveDexDigest(Context context) {
        String dexDigest = readDexDigest(context);

        SharedPreferences sharedPreferences = context.getSharedPreferences(
                getPackageInfoSafe(context).versionName,
                Context.MODE_MULTI_PROCESS);
        // commit writes to disk before returning, so another process that re-opens these
        // preferences can read the new value.
        sharedPreferences.edit().putString(DEX_DIGEST_KEY, dexDigest).commit();
    }

    /**
     * 重启应用
     *
     * @param context 上下文对象
     */
    public static void relaunchAndWait(Context context) {

        Intent intent = new Intent();
        intent.setComponent(new ComponentName(context.getPackageName(),
                LauncherActivity.class.getName()));
        // Needed because the context may not be an activity; the launcher starts in its own task.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);

        long start = System.currentTimeMillis();

        int timeout = 10000;
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB_MR1) {
            timeout = 20000;
        }

        // Checks every 200 ms and returns as soon as the digest is unchanged or elapsed reaches
        // timeout. For example, with a timeout of 10000, a check at 10000 ms returns even if the
        // digest still differs. Time is measured from start, so an interrupted sleep only repeats
        // the loop and does not extend the limit.
        while (true) {

            boolean dexChanged = isDexChanged(context);
            long elapse = 0;

            try {
                if (dexChanged) {
                    elapse = System.currentTimeMillis() - start;
                    Logger.info("wait ms :" + elapse);

                    if (elapse < timeout) {
                        Thread.sleep(200);
                        continue;
                    }
                }
                return;
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }

    }

    /**
     * Opens the installed package at sourceDir as a jar and reads the SHA1-Digest attribute of its
     * classes2.dex manifest entry. Any failure, including a missing manifest or entry, is caught
     * and yields null; the jar is closed in every case.
     */
    private static String readDexDigest(Context context) {
        ApplicationInfo applicationInfo = context.getApplicationInfo();
        String sourceDir = applicationInfo.sourceDir;

        String dexDigest = null;

        JarFile jarFile = null;
        try {
            jarFile = new JarFile(sourceDir);
            Manifest manifest = jarFile.getManifest();

            Attributes attrs = manifest.getEntries().get("classes2.dex");
            dexDigest = attrs.getValue("SHA1-Digest");
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            FileUtil.closeQuietly(jarFile);
        }
        return dexDigest;
    }

    /**
     * Returns the name of the running process whose pid equals this one, or null when none matches
     * or the lookup throws.
     */
    private static String getCurrentProcessName(Context context) {
        try {
            int pid = android.os.Process.myPid();
            ActivityManager manager = (ActivityManager) context
                    .getSystemService(Context.ACTIVITY_SERVICE);
            for (ActivityManager.RunningAppProcessInfo process : manager
                    .getRunningAppProcesses()) {
                if (process.pid == pid) {
                    return process.processName;
                }
            }
        } catch (Exception e) {

        }
        return null;
    }

    /**
     * Falls back to an empty PackageInfo when the package is not found, so callers get an object
     * with unset fields instead of an exception.
     */
    private static PackageInfo getPackageInfoSafe(Context context) {
        PackageManager pckMan = context.getPackageManager();
        PackageInfo packageInfo;
        try {
            packageInfo = pckMan
                    .getPackageInfo(context.getPackageName(), 0);
        } catch (PackageManager.NameNotFoundException e) {
            Logger.error(e.getLocalizedMessage());
            packageInfo = new PackageInfo();
        }

        return packageInfo;
    }

}
