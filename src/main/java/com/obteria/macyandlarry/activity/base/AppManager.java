/*
 * Keeps one process-wide list of the activities that register themselves, and tears down app state
 * when the user exits or logs out. exitApp stops the push services, clears stored data, closes the
 * database and the location manager, cancels notifications, resets cached preferences, finishes
 * every registered activity, resets the account and finally kills its own process. logoutAccount
 * runs a shorter teardown in a different order. It leaves DataManager and LbsManager alone and
 * keeps the process alive. Activities join and leave the list through addActivity and
 * removeActivity, and getTopActivity reads its last entry.
 */
package com.obteria.macyandlarry.activity.base;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlarmManager;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.job.JobScheduler;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import com.obteria.macyandlarry.database.DataManager;
import com.obteria.macyandlarry.database.DatabaseManager;
import com.obteria.macyandlarry.service.MsgPushService;
import com.obteria.macyandlarry.service.StartMsgPushService;
import com.obteria.macyandlarry.util.AccountHelper;
import com.obteria.macyandlarry.util.Logger;
import com.obteria.macyandlarry.util.PrefsUtil;
import com.umeng.analytics.MobclickAgent;
import com.vcom.lbs.support.core.LbsManager;

import java.util.LinkedList;
import java.util.List;

/**
 * 应用程序Activity管理类：用于Activity管理和应用程序退出
 */
public class AppManager {
    /**
     * Kept in registration order, so the last element is the most recently added activity;
     * getTopActivity depends on this order.
     */
    private List<Activity> activities = new LinkedList<>();
    private static AppManager instance;

    private AppManager() {
    }

    public void clearDatabase(Context context) {
        DataManager.getInstance().clear(context);
    }

    public void stopPushServices(Context context) {
        context.stopService(new Intent(context, MsgPushService.class));
        context.stopService(new Intent(context, StartMsgPushService.class));
        // Above KITKAT_WATCH means API 21 and later, where JobScheduler exists; cancelAll drops
        // every job this app has scheduled. On older versions the alarm is cancelled instead.
        // AlarmManager only matches it if this PendingIntent equals the one used to set it: same
        // service, request code 0.
        if (android.os.Build.VERSION.SDK_INT > Build.VERSION_CODES.KITKAT_WATCH) {
            JobScheduler jobsch = (JobScheduler) context.getSystemService(Context.JOB_SCHEDULER_SERVICE);
            jobsch.cancelAll();
        } else {
            Intent intent = new Intent(context, MsgPushService.class);
            PendingIntent pintent = PendingIntent.getService(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
            AlarmManager alarm = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
            alarm.cancel(pintent);
        }
    }

    /**
     * 单一实例
     */
    public static AppManager getInstance() {
        // The instance is created lazily on the first call and reused after that.
        if (instance == null) {
            synchronized (AppManager.class) {
                instance = new AppManager();
            }
        }
        return instance;
    }

    /**
     * 添加Activity到堆栈
     */
    public void addActivity(Activity activity) {
        activities.add(activity);
    }

    /**
     * 获取栈顶Activity
     */
    public Context getTopActivity() {
        // With no registered activity, size() - 1 is -1 and get throws IndexOutOfBoundsException,
        // so at least one addActivity must come first.
        return activities.get(activities.size() - 1);
    }

    /**
     * 从堆栈中移除Activity
     */
    public void removeActivity(Activity activity) {
        // Removes the first matching entry; nothing happens if the activity was never added.
        activities.remove(activity);
    }

    /**
     * 强制退出
     */
    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public void exitApp(Context context) {
        // Services are stopped first so they cannot write to the database while it is being
        // cleared and closed.
        stopPushServices(context);
        clearDatabase(context);
        DatabaseManager mgr = DatabaseManager.getInstance(context);
        if (null != mgr) {
            mgr.close(context);
        }
        LbsManager lbsMgr = LbsManager.getInstance(context);
        if (null != lbsMgr) {
            lbsMgr.stop(context);
        }
        NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        nm.cancelAll();
        clearCachedPreferences(context);
        // Each finish is wrapped on its own, so one failing activity does not stop the rest from
        // finishing.
        for (Activity activity : activities) {
            try {
                activity.finish();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        AccountHelper.reset(context);
        Logger.info("杀前台进程" + android.os.Process.myPid());
        // Analytics is told about the kill before it happens, because nothing after killProcess
        // runs.
        MobclickAgent.onKillProcess(context);
        android.os.Process.killProcess(android.os.Process.myPid());
    }

    /**
     * 注销
     */
    public void logoutAccount(Context context) {
        Logger.info("切换账户" + android.os.Process.myPid());
        // Unlike exitApp, the process stays alive here, and the registered list is not emptied.
        DatabaseManager mgr = DatabaseManager.getInstance(context);
        if (null != mgr) {
            mgr.close(context);
        }
        clearCachedPreferences(context);
        for (Activity activity : activities) {
            activity.finish();
        }
        AccountHelper.reset(context);
        NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        nm.cancelAll();
        stopPushServices(context);
    }

    /**
     * 清除缓存状态信息
     */
    public void clearCachedPreferences(Context context) {
        // Keys are overwritten with empty values, or 0 for the long, rather than removed, so later
        // reads see "" or 0L.
        PrefsUtil.putString(context, "adertising_version", "");
        PrefsUtil.putString(context, "parent_friend_newsid", "");
        PrefsUtil.putString(context, "teacher_hw_preview_bean", "");
        PrefsUtil.putString(context, "teacher_hw_online_bean", "");
        PrefsUtil.putString(context, "teacher_hw_offline_newdata", "");
        PrefsUtil.putString(context, "teacher_tuozhantisheng_first", "");
        PrefsUtil.putString(context, "parent_account", "");
        PrefsUtil.putString(context, "third_part_user_id", "");
        PrefsUtil.putLong(context, "phone_arrearage_key", 0L);
    }

    /**
     * 发送强制退出广播
     */
    public void sendForceExitBroadcast(Context context) {
        // Sends a broadcast with a fixed custom action; whatever has registered for that action
        // does the actual exit.
        context.sendBroadcast(new Intent("com.obteria.macyandlarry.ForceExitAction"));
    }

}
