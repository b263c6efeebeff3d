/*
 * Robolectric tests for small screen helpers. TabViewPagerController ties four tab views and a
 * cursor image to a ViewPager of lazily loaded fragments. TemplatePopup and AreaPickerPopup report
 * the row the user picks. The JS bridge's closeAllWebView finishes every open
 * UXinPublicWebActivity. ListViewUtils sets a list's height to fit its rows. Each test builds its
 * own Host activity or ListView and reads popups back through Robolectric's record of the latest
 * PopupWindow.
 */
package com.obteria.macyandlarry;

import android.app.Activity;
import android.content.Intent;
import android.os.*;
import android.support.v4.view.ViewPager;
import android.view.*;
import android.view.animation.*;
import android.widget.*;
import com.obteria.macyandlarry.activity.UXinPublicWebActivity;
import com.obteria.macyandlarry.activity.base.*;
import com.google.gson.Gson;
import com.obteria.macyandlarry.entity.Friend;
import com.obteria.macyandlarry.entity.TemplateContent;
import com.obteria.macyandlarry.util.*;
import com.obteria.macyandlarry.webview.WebJsBridge;
import com.zhijiao.lingwu.R;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.shadows.ShadowLooper;
import java.util.*;
import kankan.wheel.widget.WheelView;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.*;

/** The small screen parts: the four-tab pager, the template and friend popups, the open-page stack, list heights. */
@RunWith(RobolectricTestRunner.class)
public class UtilScreensTest {

    /** A screen with the four tabs, the cursor and the pager that TabViewPagerController binds. */
    public static class Host extends BaseFragmentActivity {
        /**
         * Kept as a field so the test can hand the same pager to the controller and later read its
         * current item.
         */
        ViewPager pager;

        @Override
        protected void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            LinearLayout root = new LinearLayout(this);
            root.setOrientation(LinearLayout.VERTICAL);
            // The test expects tv_hw_preview to map to page 0 and tv_hw_expand to page 3.
            for (int id : new int[]{R.id.tv_hw_preview, R.id.tv_hw_online, R.id.tv_hw_offline, R.id.tv_hw_expand}) {
                TextView tab = new TextView(this);
                tab.setId(id);
                root.addView(tab);
            }
            ImageView cursor = new ImageView(this);
            cursor.setId(R.id.iv_cursor);
            cursor.setScaleType(ImageView.ScaleType.MATRIX);
            root.addView(cursor);
            pager = new ViewPager(this);
            // A fragment container must have a view id, so the pager gets a generated one before
            // fragments are added to it.
            pager.setId(View.generateViewId());
            // A fixed 720 by 1000 size gives the pager real bounds, so it can lay out its pages
            // under Robolectric.
            root.addView(pager, new LinearLayout.LayoutParams(720, 1000));
            setContentView(root);
        }
    }

    /**
     * Counts loadData calls so the test can tell whether a page was loaded on creation, on being
     * shown, or more than once.
     */
    public static class Page extends BaseLazyFragment {
        int loads;

        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle state) { return new TextView(getActivity()); }
        public void onUserVisibleChanged(boolean isVisible) { }
        public void loadData() { loads++; }
        public void clearData() { }
    }

    @Test
    public void tabsSwitchPagesMoveTheCursorAndLoadEachPageOnceWhenShown() {
        // setup() runs create, start and resume, so the tab and cursor views exist before the
        // controller looks them up.
        Host host = Robolectric.buildActivity(Host.class).setup().get();
        TabViewPagerController tabs = new TabViewPagerController(host, host.getWindow().getDecorView(), host.pager);
        final List<Integer> selected = new ArrayList<Integer>();
        tabs.setOnTabSelectedListener(selected::add);
        ArrayList<BaseLazyFragment> pages = new ArrayList<BaseLazyFragment>(List.of(new Page(), new Page(), new Page(), new Page()));
        tabs.setFragments(pages);
        // Running the main looper lets the pending fragment transactions and pager work finish
        // before the load counts are read.
        ShadowLooper.idleMainLooper();
        assertEquals(1, ((Page) pages.get(0)).loads);
        // Page 3 is already added to the pager but has no load yet, so loading follows being
        // shown, not being created.
        assertEquals(0, ((Page) pages.get(3)).loads);
        assertTrue(pages.get(3).isAdded());

        host.findViewById(R.id.tv_hw_expand).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals(3, host.pager.getCurrentItem());
        assertEquals(1, ((Page) pages.get(3)).loads);
        Animation slide = host.findViewById(R.id.iv_cursor).getAnimation();
        // Two frames, one now and one 300 ms later, run the cursor's slide animation to its end
        // before the selected-tab list is checked.
        slide.getTransformation(SystemClock.uptimeMillis(), new Transformation());
        slide.getTransformation(SystemClock.uptimeMillis() + 300, new Transformation());
        assertEquals(List.of(3), selected);
        assertTrue(host.findViewById(R.id.tv_hw_expand).isSelected() && !host.findViewById(R.id.tv_hw_preview).isSelected());

        // Returning to page 0 leaves its count at 1, so a page that was shown before is not loaded
        // again.
        host.findViewById(R.id.tv_hw_preview).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals(0, host.pager.getCurrentItem());
        assertEquals(1, ((Page) pages.get(0)).loads);
    }

    @Test
    public void templatePopupListsPicksAndClosesOnEditOrOutsideTouch() {
        Activity screen = Robolectric.buildActivity(Host.class).setup().get();
        final List<Integer> picked = new ArrayList<Integer>();
        TemplatePopup popup = new TemplatePopup();
        popup.setOnItemClickListener((parent, view, position, id) -> picked.add(position));
        List<TemplateContent> items = Arrays.asList(new TemplateContent("上课认真"), new TemplateContent("按时完成作业"));
        popup.show(screen.getWindow().getDecorView(), screen, items);
        // getLatestPopupWindow returns the window that popup.show just opened; a second show is
        // read back the same way.
        PopupWindow window = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        assertTrue(window.isShowing());
        ListView list = (ListView) window.getContentView().findViewById(R.id.lv_template);
        // Builds row 1 through the popup's own adapter, whose text1 view carries the second item's
        // text.
        View row = popup.getAdapter().getView(1, null, list);
        assertEquals("按时完成作业", ((TextView) row.findViewById(android.R.id.text1)).getText().toString());
        // The position passed here, 1, is what the listener set on the popup receives.
        list.performItemClick(row, 1, 1);
        assertEquals(List.of(1), picked);

        window.getContentView().findViewById(R.id.btn_edit_self).performClick();
        assertFalse(window.isShowing());

        popup.show(screen.getWindow().getDecorView(), screen, items);
        window = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        // A touch at y = -50 lies above the content view's bounds, and the popup is expected to
        // close on it.
        window.getContentView().dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 5, -50, 0));
        assertFalse(window.isShowing());
    }

    @Test
    public void friendPopupShownAgainConfirmsTheRowThatItShows() {
        Activity screen = Robolectric.buildActivity(Host.class).setup().get();
        // Gson maps the JSON array onto Friend objects through the user_id and real_name keys.
        List<Friend> friends = Arrays.asList(new Gson().fromJson(
                "[{\"user_id\":\"f1\",\"real_name\":\"李小明\"},{\"user_id\":\"f2\",\"real_name\":\"李小华\"}]", Friend[].class));
        final List<Object> confirmed = new ArrayList<Object>();
        AreaPickerPopup popup = new AreaPickerPopup();
        // The listener records the tag of the clicked confirm view, which carries the chosen row's
        // index.
        popup.setConfirmListener(v -> confirmed.add(v.getTag()));
        popup.show(screen.getWindow().getDecorView(), screen, friends);
        View shown = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
        ((WheelView) shown.findViewById(R.id.wheel)).setCurrentItem(1);
        // Closes the popup with the wheel left on row 1, to check that the next show does not keep
        // it.
        popup.dismiss();

        popup.show(screen.getWindow().getDecorView(), screen, friends);
        shown = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
        // After being shown again the wheel is back on row 0, and confirm then reports 0 rather
        // than the earlier 1.
        assertEquals(0, ((WheelView) shown.findViewById(R.id.wheel)).getValue());
        shown.findViewById(R.id.btn_confirm).performClick();
        assertEquals(List.of(0), confirmed);
    }

    @Test
    public void closingAllWebPagesClosesEveryOpenOne() throws Exception {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), UXinPublicWebActivity.class);
        Activity first = AppRunner.start(intent);
        // Both pages come from the same intent. The bridge is fetched from the WebView in the
        // second page's web_container, under the name UXinJSInterface.
        Activity second = AppRunner.start(intent);
        ((WebJsBridge) shadowOf((android.webkit.WebView) ((ViewGroup) second.findViewById(R.id.web_container)).getChildAt(0))
                .getJavascriptInterface("UXinJSInterface")).closeAllWebView();
        // Running the main looper lets the finishes take effect; the first page must close too,
        // not only the one whose bridge was called.
        ShadowLooper.idleMainLooper();
        assertTrue(first.isFinishing() && second.isFinishing());
    }

    @Test
    public void listViewGrowsToShowEveryRow() {
        ListView list = new ListView(RuntimeEnvironment.getApplication());
        // The starting height of 10 is overwritten by setListViewHeight.
        list.setLayoutParams(new ViewGroup.LayoutParams(720, 10));
        list.setDividerHeight(2);
        list.setAdapter(new ArrayAdapter<String>(list.getContext(), 0, new String[]{"a", "b", "c"}) {
            public View getView(int position, View convert, ViewGroup parent) {
                View v = new View(getContext());
                v.setMinimumHeight(50);
                return v;
            }
        });
        // Three 50-pixel rows plus the two 2-pixel dividers between them give 150 + 4 = 154.
        ListViewUtils.setListViewHeight(list);
        assertEquals(3 * 50 + 2 * 2, list.getLayoutParams().height);

        // An adapter with no rows must give a height of 0, not a single divider or a negative
        // number.
        list.setAdapter(new ArrayAdapter<String>(list.getContext(), 0, new String[0]));
        ListViewUtils.setListViewHeight(list);
        assertEquals("no rows, no height", 0, list.getLayoutParams().height);
    }
}
