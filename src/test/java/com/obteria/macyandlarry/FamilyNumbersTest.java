/*
 * Runs checks on the family-number screen reached from the settings tab's student-card row, using
 * SettingsRun for clean state, sign-in, taps and server reads. familyNumbers returns only once a
 * number from the server is on screen, so each test starts from a loaded list. edit clicks a slot,
 * opens its editor from the queued start, fills both fields and presses save, leaving the outcome
 * for the caller to check.
 */
package com.obteria.macyandlarry;

import android.app.Activity;
import android.content.Intent;
import android.widget.EditText;
import android.widget.ListView;

import com.obteria.macyandlarry.activity.FamilyModifyActivity;
import com.obteria.macyandlarry.activity.SettingFamilyActivity;
import com.zhijiao.lingwu.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.util.List;

import static com.obteria.macyandlarry.SettingsRun.PARENT;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** The student card's family numbers (SettingFamilyActivity), from the settings tab's student-card row. */
@RunWith(RobolectricTestRunner.class)
public class FamilyNumbersTest {

    @Before
    public void setUp() {
        // Gives every test a fresh state before it runs.
        SettingsRun.clean();
    }

    private static Activity familyNumbers() throws Exception {
        Activity screen = SettingsRun.tap(SettingsRun.settingsTab(PARENT), R.id.stucard_layout);
        // Waits for the second slot's number, so the server's answer is on screen before any row
        // is read or clicked.
        AppRunner.waitUntil(() -> AppRunner.texts(screen).contains("13900000004"));
        return screen;
    }

    /**
     * slot is the zero-based list position: slot 2 is the third entry, saved on the server with
     * order 3.
     */
    private static Activity edit(Activity family, int slot, String mobile, String remark) throws Exception {
        ListView list = (ListView) family.findViewById(R.id.list_view);
        list.performItemClick(null, slot, slot);
        Activity edit = AppRunner.start(SettingsRun.opened(family));
        ((EditText) edit.findViewById(R.id.et_family_mobile)).setText(mobile);
        ((EditText) edit.findViewById(R.id.et_family_remark)).setText(remark);
        edit.findViewById(R.id.btn_family_save).performClick();
        return edit;
    }

    @Test
    public void slotsAreFilledFromTheServer() throws Exception {
        Activity family = familyNumbers();
        assertEquals(5, ((ListView) family.findViewById(R.id.list_view)).getAdapter().getCount());
        List<String> texts = AppRunner.texts(family);
        assertTrue(texts.contains("亲情号设置"));
        // Each slot label is followed directly by its number in the screen's text order.
        assertEquals(texts.indexOf("亲情号一") + 1, texts.indexOf("13900000002"));
        assertEquals(texts.indexOf("亲情号二") + 1, texts.indexOf("13900000004"));
    }

    @Test
    public void editedSlotIsSavedToTheServer() throws Exception {
        Activity edit = edit(familyNumbers(), 2, "13700000009", "奶奶");
        AppRunner.waitUntil(edit::isFinishing);
        assertEquals("保存成功", ShadowToast.getTextOfLatestToast());
        // Reads the saved codes back from the server for family code FC1001.
        String saved = SettingsRun.get("/api/family/codes?family_code=FC1001");
        assertTrue(saved, saved.contains("\"order\":3,\"name\":\"亲情号三\",\"parent_mobile\":\"13700000009\",\"remark\":\"奶奶\""));
    }

    @Test
    public void refusedSlotShowsTheServersReasonAndStays() throws Exception {
        // Slot 3 is the fourth entry; the server refuses the number, its reason is shown as a
        // toast and the editor stays open.
        Activity edit = edit(familyNumbers(), 3, "12345", "");
        AppRunner.waitUntil(() -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals("第4个亲情号码格式不正确", ShadowToast.getTextOfLatestToast());
        assertFalse(edit.isFinishing());
    }

    @Test
    public void withoutFamilyCodeTheScreenSaysSo() throws Exception {
        SettingsRun.signIn(SettingsRun.TEACHER);
        // Starting the screen with no extras gives a parameter-error toast, yet the list still
        // shows its five slots.
        Activity family = AppRunner.start(new Intent(org.robolectric.RuntimeEnvironment.getApplication(), SettingFamilyActivity.class));
        assertEquals("参数错误", ShadowToast.getTextOfLatestToast());
        assertEquals(5, ((ListView) family.findViewById(R.id.list_view)).getAdapter().getCount());
    }

    @Test
    public void backClosesTheScreen() throws Exception {
        Activity family = familyNumbers();
        // The title bar's left button closes the screen.
        family.findViewById(R.id.image_btn_left).performClick();
        assertTrue(family.isFinishing());
    }
}
