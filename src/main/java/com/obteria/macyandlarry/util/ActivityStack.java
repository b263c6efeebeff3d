/*
 * Keeps one shared list of activities that are registered and unregistered one at a time, so that
 * every activity still in the list can be finished with a single call. The list lives only in the
 * single instance returned by getInstance, so every caller works on the same list. Entries stay in
 * the list after finishAll until removeActivity is called for each of them.
 */
package com.obteria.macyandlarry.util;

import android.app.Activity;

import java.util.LinkedList;
import java.util.List;

public class ActivityStack
{
    private List<Activity> activities = new LinkedList<Activity>();
    private static ActivityStack instance;


    private ActivityStack()
    {

    }

    // 单例模式中获取唯一实例
    public static ActivityStack getInstance()
    {
        if (null == instance)
        {
            synchronized (ActivityStack.class)
            {
                // The lock is taken only after the null check, so the instance is created once in
                // the usual single-threaded case.
                instance = new ActivityStack();
            }
        }
        return instance;

    }

    // 添加Activity到容器中
    public void addActivity(Activity activity)
    {
        activities.add(activity);
    }

    /**
     * Calls finish on each registered activity in the order they were added. Any exception is
     * printed and ends the loop early. The list itself is not cleared here.
     */
    public void finishAll()
    {
        try
        {
            if (activities != null && activities.size() > 0)
            {
                for (Activity activity : activities)
                {
                    activity.finish();
                }
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }


    public void removeActivity(Activity activity)
    {
        // Removes by equals, so only the first matching entry goes; an activity that was never
        // added leaves the list unchanged.
        activities.remove(activity);
    }
}
