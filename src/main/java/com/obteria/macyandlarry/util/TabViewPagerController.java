/*
 * Links four fixed tab TextViews, an optional row of page views and a ViewPager. The views are
 * kept in step, and a cursor image slides under the selected tab. Clicking a tab or page calls
 * setCurrentItem; the PageChangeListener installed by setFragments then animates the cursor and
 * updates currentIndex. When the animation ends, it refreshes the selected states and notifies the
 * OnTabSelectedListener. The cursor geometry assumes the screen width is split into four equal tab
 * slots.
 */
package com.obteria.macyandlarry.util;

import android.app.Activity;
import android.content.Context;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v4.view.ViewPager.OnPageChangeListener;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.Animation.AnimationListener;
import android.view.animation.TranslateAnimation;
import android.widget.ImageView;
import android.widget.TextView;

import com.obteria.macyandlarry.activity.base.BaseLazyFragment;
import com.zhijiao.lingwu.R;

import java.util.ArrayList;
import java.util.List;

public class TabViewPagerController
{
    private Context context;
    private ViewPager viewPager;
    private List<TextView> tabViews;
    private ArrayList<View> pageViews;
    /**
     * Index of the selected page. The cursor animations start from the slot it names, so it must
     * match the cursor's visible position.
     */
    private int currentIndex = 0;
    private ImageView cursorView;
    private OnTabSelectedListener tabListener;
    /**
     * Left inset of the cursor within its first slot, computed once in initCursor.
     */
    private int cursorOffset = 0;
    private int cursorWidth;

    public TabViewPagerController(Context context, View viewRoot, ViewPager viewPager)
    {
        this(context, viewRoot, viewPager, null);
    }

    public TabViewPagerController(Context context, View viewRoot, ViewPager viewPager, ArrayList<View> pageViews)
    {
        tabViews = new ArrayList<TextView>();
        this.context = context;
        this.viewPager = viewPager;
        this.pageViews = pageViews;
        // initCursor must run after the context is set, because it reads resources and the window
        // metrics from it.
        initTabs(viewRoot);
        initCursor(viewRoot);
        initPageClicks(pageViews);
    }

    /**
     * Marks only the tab at currentIndex as selected.
     */
    private void updateTabStates()
    {
        if (!tabViews.isEmpty())
        {
            for (int i = 0; i < tabViews.size(); i++)
            {
                boolean selected = (i == currentIndex);
                tabViews.get(i).setSelected(selected);
            }
        }
    }

    /**
     * Exactly four tabs are looked up, and each gets a click listener that carries its own index.
     */
    private void initTabs(View viewRoot)
    {
        tabViews.add(0, (TextView) viewRoot.findViewById(R.id.tv_hw_preview));
        tabViews.add(1, (TextView) viewRoot.findViewById(R.id.tv_hw_online));
        tabViews.add(2, (TextView) viewRoot.findViewById(R.id.tv_hw_offline));
        tabViews.add(3, (TextView) viewRoot.findViewById(R.id.tv_hw_expand));
        for (int i = 0; i < tabViews.size(); i++)
        {
            tabViews.get(i).setOnClickListener(new TabClickListener(i));

        }
    }

    /**
     * 更新TAB页面状态
     */
    private void updatePageViews()
    {
        // Assumes pageViews is not null; the only caller checks this first. The selected page gets
        // a white background, and every other page gets the tab background color.
        for (int i = 0; i < pageViews.size(); i++)
        {
            boolean selected = (i == currentIndex);
            pageViews.get(i).setSelected(selected);
            if (selected)
            {
                pageViews.get(i).setBackgroundResource(com.vcom.common.R.color.white);
            }
            else
            {
                pageViews.get(i).setBackgroundResource(R.color.hw_tab_bg);
            }
        }

    }

    /**
     * Uses the drawable's bitmap width as the cursor width, and the display width in pixels as the
     * screen width.
     */
    private void initCursor(View viewRoot)
    {
        cursorView = (ImageView) viewRoot.findViewById(R.id.iv_cursor);
        cursorWidth = BitmapFactory.decodeResource(context.getResources(), R.drawable.indicator_cursor).getWidth();
        DisplayMetrics dm = new DisplayMetrics();
        ((Activity) context).getWindowManager().getDefaultDisplay().getMetrics(dm);
        int screenW = dm.widthPixels;
        // Centers the cursor in a quarter of the screen; for example, screenW=1080 and
        // cursorWidth=60 give (270-60)/2=105.
        cursorOffset = (screenW / 4 - cursorWidth) / 2;
        Matrix matrix = new Matrix();
        matrix.postTranslate(cursorOffset, 0);
        cursorView.setImageMatrix(matrix);
    }

    /**
     * Page clicks reuse TabClickListener, so tapping page i selects pager item i, the same as
     * tapping tab i.
     */
    private void initPageClicks(ArrayList<View> pages)
    {
        if (pages != null)
        {
            for (int i = 0; i < pages.size(); i++)
            {
                pages.get(i).setOnClickListener(new TabClickListener(i));
            }
        }
    }

    /**
     * Tab点击事件
     */
    private class TabClickListener implements View.OnClickListener
    {

        private int position = 0;

        public TabClickListener(int position)
        {
            this.position = position;
        }

        @Override
        public void onClick(View v)
        {
            // Only moves the pager; all state updates follow from the page-change callback.
            viewPager.setCurrentItem(position);
        }

    }

    public void setOnTabSelectedListener(OnTabSelectedListener listener)
    {
        this.tabListener = listener;
    }

    public interface OnTabSelectedListener
    {
        void onTabSelected(int position);
    }

    public void setFragments(ArrayList<BaseLazyFragment> fragments)
    {
        // Any count other than four is ignored, matching the four hard-coded tabs and cursor
        // slots.
        if (fragments != null && fragments.size() == 4)
        {
            viewPager.setAdapter(new FragmentsAdapter(((FragmentActivity) context).getSupportFragmentManager(),
                    fragments));
            viewPager.setCurrentItem(0);
            viewPager.setOnPageChangeListener(new PageChangeListener());
            // A limit of four keeps every other fragment alive while one is shown.
            viewPager.setOffscreenPageLimit(4);
        }
    }

    private class PageChangeListener implements OnPageChangeListener
    {
        /**
         * One tab slot is the two insets plus the cursor width; with the numbers above,
         * 105*2+60=270, then 540 and 810 for the slots after it.
         */
        int offsetOne = cursorOffset * 2 + cursorWidth;// 页卡1 -> 页卡2 偏移量
        int offsetTwo = offsetOne * 2; // 页卡1 -> 页卡3 偏移量;
        int offsetThree = offsetOne * 3; // 页卡1 -> 页卡4 偏移量;

        @Override
        public void onPageScrollStateChanged(int arg0)
        {

        }

        @Override
        public void onPageScrolled(int arg0, float arg1, int arg2)
        {

        }

        @Override
        public void onPageSelected(final int position)
        {
            // Chooses start and end X for the cursor from the old slot (currentIndex) and the new
            // slot (position). Going back to slot 0 ends at 0, while starting from slot 0 begins
            // at cursorOffset.
            Animation animation = null;
            switch (position)
            {
            case 0:
                if (currentIndex == 1)
                {
                    animation = new TranslateAnimation(offsetOne, 0, 0, 0);
                }
                else if (currentIndex == 2)
                {
                    animation = new TranslateAnimation(offsetTwo, 0, 0, 0);
                }
                else if (currentIndex == 3)
                {
                    animation = new TranslateAnimation(offsetThree, 0, 0, 0);
                }
                break;
            case 1:
                if (currentIndex == 0)
                {
                    animation = new TranslateAnimation(cursorOffset, offsetOne, 0, 0);
                }
                else if (currentIndex == 2)
                {
                    animation = new TranslateAnimation(offsetTwo, offsetOne, 0, 0);
                }
                else if (currentIndex == 3)
                {
                    animation = new TranslateAnimation(offsetThree, offsetOne, 0, 0);
                }
                break;
            case 2:
                if (currentIndex == 0)
                {
                    animation = new TranslateAnimation(cursorOffset, offsetTwo, 0, 0);
                }
                else if (currentIndex == 1)
                {
                    animation = new TranslateAnimation(offsetOne, offsetTwo, 0, 0);
                }
                else if (currentIndex == 3)
                {
                    animation = new TranslateAnimation(offsetThree, offsetTwo, 0, 0);
                }
                break;
            case 3:
                if (currentIndex == 0)
                {
                    animation = new TranslateAnimation(cursorOffset, offsetThree, 0, 0);
                }
                else if (currentIndex == 1)
                {
                    animation = new TranslateAnimation(offsetOne, offsetThree, 0, 0);
                }
                else if (currentIndex == 2)
                {
                    animation = new TranslateAnimation(offsetTwo, offsetThree, 0, 0);
                }
                break;
            }
            if (animation != null)
            {
                animation.setAnimationListener(new AnimationListener()
                {

                    @Override
                    public void onAnimationStart(Animation animation)
                    {
                    }

                    @Override
                    public void onAnimationRepeat(Animation animation)
                    {
                    }

                    @Override
                    public void onAnimationEnd(Animation animation)
                    {
                        // These updates wait until the animation finishes, about 300 ms, and by
                        // then currentIndex already holds the new position.
                        updateTabStates();
                        if (pageViews != null)
                        {
                            updatePageViews();
                        }
                        if (tabListener != null)
                        {
                            tabListener.onTabSelected(position);
                        }
                    }
                });
            }

            // Set before the animation starts, so the end listener and any later selection read
            // the new slot.
            currentIndex = position;

            // fillAfter keeps the cursor at the end position, so the next animation can start from
            // that slot's offset.
            animation.setFillAfter(true);
            animation.setDuration(300);
            cursorView.startAnimation(animation);

        }
    }

    /**
     * Serves the given fragments by position; the count comes straight from the list size.
     */
    public class FragmentsAdapter extends FragmentPagerAdapter
    {
        private List<BaseLazyFragment> fragments;
        private FragmentManager fragmentManager;

        public FragmentsAdapter(FragmentManager fm, List<BaseLazyFragment> fragments)
        {
            super(fm);
            this.fragmentManager = fm;
            this.fragments = fragments;
        }

        @Override
        public int getCount()
        {
            // A null list reports zero pages, so getItem is never asked for a position.
            return fragments == null ? 0 : fragments.size();
        }

        @Override
        public Fragment getItem(int position)
        {
            return fragments.get(position);
        }
    }

}
