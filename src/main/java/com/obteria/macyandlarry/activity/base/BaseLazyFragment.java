/*
 * Defers a fragment's data load until its view exists and it is visible to the user.
 * onActivityCreated and setUserVisibleHint each set one of the two flags and then call lazyLoad,
 * so whichever arrives last triggers loadData. A loaded flag stops repeat loads, and subclasses
 * hear about visibility changes through onUserVisibleChanged.
 */
package com.obteria.macyandlarry.activity.base;

import android.os.Bundle;
import android.support.v4.app.Fragment;

public abstract class BaseLazyFragment extends Fragment
{
    public BaseFragmentActivity baseActivity;
    /**
     * 页面数据是否加载过
     */
    protected boolean isDataLoaded = false;

    /**
     * 视图是否已经初始化
     */
    protected boolean isViewCreated;

    /**
     * 当前Fragment对用户是否可见
     */
    protected boolean isVisibleToUser;

    /**
     * 子类如果重写该方法需要调用super方法
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState)
    {
        super.onActivityCreated(savedInstanceState);
        isViewCreated = true;
        lazyLoad();
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // The cast throws ClassCastException if the host activity is not a BaseFragmentActivity.
        baseActivity = (BaseFragmentActivity) getActivity();
    }

    public abstract void onUserVisibleChanged(boolean isVisible);

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser)
    {
        super.setUserVisibleHint(isVisibleToUser);
        this.isVisibleToUser = isVisibleToUser;
        onUserVisibleChanged(isVisibleToUser);
        lazyLoad();
    }

    /**
     * 子类实现加载数据方法..
     */
    public abstract void loadData();

    /**
     * 子类实现清除数据方法..
     */
    public abstract void clearData();

    /**
     * 判断是否需要加载数据，如果需要则调用loadData方法..
     */
    public boolean lazyLoad()
    {
        return tryLazyLoad(false);
    }

    public boolean tryLazyLoad(boolean force)
    {
        // Both flags must be set, so neither lifecycle callback alone can start a load.
        if (isVisibleToUser && isViewCreated)
        {
            // force reloads even after a first load, but still only while the fragment is visible
            // and its view is created. The flag is set after loadData, so it stays false if
            // loadData throws.
            if (!isDataLoaded || force)
            {
                loadData();
                isDataLoaded = true;
                return true;
            }
        }
        return false;
    }
}
