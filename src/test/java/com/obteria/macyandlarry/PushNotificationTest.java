/*
 * Drives NotificationHelper.showNotification with Gson-parsed messages and reads back what the
 * shadow NotificationManager holds under the id equal to each message's message_type. setUp signs
 * in an account of type "2", saves one friend whose name titles messages from that sender, and
 * zeroes the static UxinApplication.lastNotifyTime so a test's first notification falls outside
 * the two-second rest. check compares the title, the text, the component the content intent opens
 * and its extras. The other tests vary the account type, preferences, elapsed time and the top
 * running activity.
 */
package com.obteria.macyandlarry;

import android.app.*;
import android.content.*;
import android.os.PowerManager;
import com.google.gson.Gson;
import com.obteria.macyandlarry.activity.*;
import com.obteria.macyandlarry.activity.leave.LeaveHistoryActivity;
import com.obteria.macyandlarry.activity.messages.*;
import com.obteria.macyandlarry.activity.notice.NoticeHistoryActivity;
import com.obteria.macyandlarry.database.FriendDao;
import com.obteria.macyandlarry.entity.*;
import com.obteria.macyandlarry.util.*;
import com.zhijiao.lingwu.R;
import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.*;
import java.util.Collections;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.*;

/** What the push service does with each new message: NotificationHelper.showNotification. */
@RunWith(RobolectricTestRunner.class)
public class PushNotificationTest {
    private Application app;
    private NotificationManager manager;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // Makes the shadow PowerManager report the screen as on, the state every test here runs
        // in.
        shadowOf((PowerManager) app.getSystemService(Context.POWER_SERVICE)).setIsScreenOn(true);
        signIn("2");
        // lastNotifyTime is static, so it is zeroed here and again in tearDown to keep one test's
        // timing out of the next.
        UxinApplication.lastNotifyTime = 0;
        // Friend t1 is the sender of the chat messages, and its real_name becomes their title.
        new FriendDao().saveFriends(app, Collections.singletonList(
                new Gson().fromJson("{\"user_id\":\"t1\",\"real_name\":\"王老师\"}", Friend.class)));
    }

    @After
    public void tearDown() {
        AccountHelper.reset(app);
        UxinApplication.lastNotifyTime = 0;
    }

    private void signIn(String type) {
        AccountHelper.saveUser(app, new Gson().fromJson("{\"user_id\":\"p1\",\"type\":\"" + type + "\"}", User.class));
    }

    private Notification push(String json) {
        Message m = new Gson().fromJson(json, Message.class);
        new NotificationHelper().showNotification(app, m);
        // Looks up by message_type, so a repeated type returns the latest notification of that
        // type, and null means nothing is held under that id.
        return shadowOf(manager).getNotification(m.message_type);
    }

    /** Asserts the notification's title, text and the screen that its tap opens, with its extras. */
    private void check(Notification n, String title, String text, Class<?> target, int tab) {
        assertEquals(title, shadowOf(n).getContentTitle().toString());
        assertEquals(text, shadowOf(n).getContentText().toString());
        Intent open = shadowOf(n.contentIntent).getSavedIntent();
        assertEquals(target.getName(), open.getComponent().getClassName());
        assertEquals(tab, open.getIntExtra("checkedId", 0));
        // sessionId must be the message_type as a string, for example "6" for a notice; a missing
        // message_type extra would make this compare against "0".
        assertEquals(open.getIntExtra("message_type", 0) + "", open.getStringExtra("sessionId"));
    }

    @Test
    public void eachMessageTypeOpensItsScreenUnderItsTab() {
        // Type 1 prefixes the sender's name to the content, while type 2 below shows the content
        // alone.
        check(push("{\"message_type\":1,\"sender_id\":\"t1\",\"content\":\"明天带尺子\"}"),
                "王老师", "王老师:明天带尺子", MainActivity.class, R.id.main_tab_chat);
        check(push("{\"message_type\":2,\"sender_id\":\"t1\",\"content\":\"全班注意\"}"),
                "王老师", "全班注意", MainActivity.class, R.id.main_tab_chat);
        check(push("{\"message_type\":5,\"content\":\"好文\"}"), "每日推荐", "好文", ExpertRecommend.class, R.id.main_tab_edu_app);
        check(push("{\"message_type\":6,\"content\":\"放假\"}"), "通知", "放假", NoticesActivity.class, R.id.main_tab_chat);
        check(push("{\"message_type\":8,\"content\":\"已批\"}"), "请假", "已批", LeaveHistoryActivity.class, R.id.main_tab_zy);
        check(push("{\"message_type\":9,\"content\":\"作业一\"}"), "作业", "作业一", MainActivity.class, R.id.main_tab_zy);
        check(push("{\"message_type\":14,\"content\":\"已到校\"}"), "学生考勤", "已到校", MainActivity.class, R.id.main_tab_zy);
        check(push("{\"message_type\":17,\"id\":0,\"message_source\":\"实验小学\",\"content\":\"开学\"}"),
                "实验小学", "开学", SchoolNoAttentionListActivity.class, R.id.main_tab_chat);
        // The content is JSON nested twice: its json_text field is a JSON string whose content
        // field, 表现好, is what the notification shows.
        check(push("{\"message_type\":20,\"content\":\"{\\\"json_text\\\":\\\"{\\\\\\\"content\\\\\\\":\\\\\\\"表现好\\\\\\\"}\\\"}\"}"),
                "评价", "表现好", AssessmentActivity.class, R.id.main_tab_zy);
        assertEquals("作业", shadowOf(push("{\"message_type\":9,\"content\":\"x\"}").contentIntent).getSavedIntent().getStringExtra("title"));

        assertNull(push("{\"message_type\":15,\"content\":\"?\"}"));
        signIn("3");
        // Without cancelAll the earlier type-5 notification would still sit under id 5, and the
        // null check below would fail even if nothing new were posted.
        manager.cancelAll();
        assertNull(push("{\"message_type\":5,\"content\":\"只给家长\"}"));
    }

    @Test
    public void anAssessmentWhoseTextIsNotJsonIsShownAsItCame() {
        check(push("{\"message_type\":20,\"content\":\"表现好\"}"), "评价", "表现好", AssessmentActivity.class, R.id.main_tab_zy);
        check(push("{\"message_type\":20,\"content\":\"{\\\"score\\\":5}\"}"), "评价", "{\"score\":5}", AssessmentActivity.class, R.id.main_tab_zy);
    }

    @Test
    public void soundAndVibrationFollowThePrefsAndRestWithinTwoSeconds() {
        // The first push after the reset gets sound and vibration; the next one, posted at once,
        // falls within the two-second rest and gets neither.
        assertEquals(Notification.DEFAULT_SOUND | Notification.DEFAULT_VIBRATE, push("{\"message_type\":6,\"content\":\"a\"}").defaults);
        assertEquals(0, push("{\"message_type\":7,\"content\":\"b\"}").defaults);

        PrefsUtil.putBoolean(app, "push_ring_swith", false);
        // Moving the last notification time back puts the next push past the rest, so its defaults
        // reflect only the preference change.
        UxinApplication.lastNotifyTime -= 2100; // 2.1 s pass
        assertEquals(Notification.DEFAULT_VIBRATE, push("{\"message_type\":8,\"content\":\"c\"}").defaults);
        PrefsUtil.putBoolean(app, "push_vibration_swith", false);
        UxinApplication.lastNotifyTime -= 2100;
        assertEquals(0, push("{\"message_type\":9,\"content\":\"d\"}").defaults);
    }

    @Test
    public void noNotificationForTheScreenThatIsOpenOnTop() throws Exception {
        Notification first = push("{\"message_type\":6,\"content\":\"第一条\"}");
        // Opens the notice screen the first notification points at and makes the shadow
        // ActivityManager report it as the top of the only running task.
        Activity open = AppRunner.start(shadowOf(first.contentIntent).getSavedIntent());
        ActivityManager.RunningTaskInfo top = new ActivityManager.RunningTaskInfo();
        top.topActivity = new ComponentName(app, open.getClass());
        shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setTasks(Collections.singletonList(top));
        manager.cancelAll();
        // A second notice is dropped while its screen is on top, but a type 12 message is still
        // shown with its own title.
        assertNull(push("{\"message_type\":6,\"content\":\"第二条\"}"));
        assertEquals("公告", shadowOf(push("{\"message_type\":12,\"content\":\"别的\"}")).getContentTitle().toString());
    }
}
