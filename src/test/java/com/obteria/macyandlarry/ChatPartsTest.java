/*
 * Runs, under Robolectric, checks on the main screen's tabs and tip marks, the push services
 * started at sign-in and stopped at sign-out, attachment upload ahead of a following observable,
 * and the account ParentAccountResolver returns. Each test signs in through ChatTest.signIn
 * against StandInServer, and reads service and activity starts back from Robolectric's shadow
 * queues. Broadcasts reach their receivers only after the main looper is idled, so each broadcast
 * is followed by ShadowLooper.idleMainLooper before its effect is asserted.
 */
package com.obteria.macyandlarry;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.view.View;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import com.obteria.macyandlarry.activity.FriendsActivity;
import com.obteria.macyandlarry.activity.MainActivity;
import com.obteria.macyandlarry.activity.base.AppManager;
import com.obteria.macyandlarry.business.AttachmentUploader;
import com.obteria.macyandlarry.business.ParentAccountResolver;
import com.obteria.macyandlarry.business.event.AttachmentProgress;
import com.obteria.macyandlarry.database.MessageDao;
import com.obteria.macyandlarry.entity.AttachDescription;
import com.obteria.macyandlarry.entity.Message;
import com.obteria.macyandlarry.service.MsgPushService;
import com.obteria.macyandlarry.service.StartMsgPushService;
import com.obteria.macyandlarry.util.TabTipSender;
import com.zhijiao.lingwu.R;

import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.util.*;

import de.greenrobot.event.EventBus;
import rx.Observable;
import standin.StandInServer;

import static com.obteria.macyandlarry.ChatTest.photo;
import static com.obteria.macyandlarry.ChatTest.signIn;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** The main screen's tabs and tips, the push services' start and stop, attachment upload, the parent account. */
@RunWith(RobolectricTestRunner.class)
public class ChatPartsTest {
    /**
     * The Robolectric application, shared by setUp, the tests and tearDown.
     */
    private Application app;

    @Before
    public void setUp() {
        StandInServer.start();
        // Resetting after starting gives every test the same server data, whatever an earlier test
        // sent or saved there.
        StandInServer.reset();
        app = RuntimeEnvironment.getApplication();
        // Signing out and clearing the database leaves no session or saved messages from an
        // earlier test.
        AppManager.getInstance().logoutAccount(app);
        AppManager.getInstance().clearDatabase(app);
    }

    @After
    public void tearDown() {
        // Runs after each test whether it passed or failed, so no account stays signed in.
        AppManager.getInstance().logoutAccount(app);
    }

    @Test
    public void theMainScreenStartsPushOpensTabsAndShowsTipsAndSigningOutStopsPush() throws Exception {
        Activity main = signIn("zhangwei", "teacher123");
        assertEquals(MainActivity.class, main.getClass());
        // The next started service is StartMsgPushService; getNextStartedService also removes that
        // entry from the queue.
        assertEquals(StartMsgPushService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
        RadioButton chatTab = main.findViewById(R.id.main_tab_chat);
        Message unread = new Message(); // a received text, not yet read
        unread.message_id = "9001";
        unread.message_type = 1;
        unread.sender_id = "s003";
        unread.receiver_id = "t001";
        unread.is_come = 1;
        new MessageDao().saveMessage(app, unread);
        // The saved message has is_come = 1 and is unread, so the tip sent here marks the chat
        // tab: index 2 of getCompoundDrawables is the right-hand drawable, and it is non-null only
        // while marked.
        TabTipSender.getInstance().sendChatTip(app);
        ShadowLooper.idleMainLooper();
        assertNotNull(chatTab.getCompoundDrawables()[2]);
        // A showtabtip broadcast that carries checkedId selects that button in main_tab_group.
        app.sendBroadcast(new Intent("showtabtip").putExtra("checkedId", R.id.main_tab_zy));
        ShadowLooper.idleMainLooper();
        assertEquals(R.id.main_tab_zy, ((RadioGroup) main.findViewById(R.id.main_tab_group)).getCheckedRadioButtonId());
        // With info naming the contacts tab and isshow "0", the contacts tab is set to GONE.
        app.sendBroadcast(new Intent("showtabtip").putExtra("info", "main_tab_contacts_show").putExtra("isshow", "0"));
        ShadowLooper.idleMainLooper();
        assertEquals(View.GONE, main.findViewById(R.id.main_tab_contacts).getVisibility());
        main.findViewById(R.id.main_tab_settings).performClick();
        // The settings screen is checked by its class name as a string.
        assertEquals("com.obteria.macyandlarry.activity.SettingActivity",
                shadowOf(main).getNextStartedActivity().getComponent().getClassName());
        // A chat notification's intent: the chat tab, whose list of friends and groups leads to the chats.
        Intent fromNotification = new Intent(app, MainActivity.class).putExtra("checkedId", R.id.main_tab_chat)
                .putExtra("sessionId", "1").putExtra("message_type", 1);
        // A second MainActivity started from the notification's intent passes checkedId on to the
        // FriendsActivity it opens.
        Activity second = AppRunner.start(fromNotification);
        Intent tab = shadowOf(second).getNextStartedActivity();
        assertEquals(FriendsActivity.class.getName(), tab.getComponent().getClassName());
        assertEquals(R.id.main_tab_chat, tab.getIntExtra("checkedId", 0));
        chatTab.performClick();
        assertEquals(FriendsActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
        // After the chat tab is clicked, the right-hand drawable is gone again.
        assertEquals(null, chatTab.getCompoundDrawables()[2]);
        AppManager.getInstance().logoutAccount(app);
        List<String> stopped = new ArrayList<String>();
        // Draining the stopped-service queue collects every stop, and containsAll accepts both
        // stops in any order, alongside other stops.
        for (Intent i = shadowOf(app).getNextStoppedService(); i != null; i = shadowOf(app).getNextStoppedService()) {
            stopped.add(i.getComponent().getClassName());
        }
        assertTrue(stopped.containsAll(Arrays.asList(MsgPushService.class.getName(), StartMsgPushService.class.getName())));
    }

    /**
     * EventBus subscriber that records the current value of each AttachmentProgress in arrival
     * order; EventBus finds the handler by its onEvent name.
     */
    public static class ProgressLog {
        final List<Integer> current = new ArrayList<Integer>();

        public void onEvent(AttachmentProgress p) {
            current.add(p.current);
        }
    }

    @Test
    public void localAttachmentsAreUploadedBeforeWhatFollows() throws Exception {
        signIn("zhangwei", "teacher123");
        AttachDescription pic = new AttachDescription();
        pic.type = AttachDescription.TYPE_PIC;
        pic.thumb_url = photo("t.jpg", 50, 50).getAbsolutePath();
        pic.source_url = photo("s.jpg", 500, 500).getAbsolutePath();
        AttachDescription net = new AttachDescription();
        net.source_url = "http://127.0.0.1:8765/download/files/lesson1.txt";
        ProgressLog log = new ProgressLog();
        EventBus.getDefault().register(log);
        final List<Object> done = new ArrayList<Object>();
        // done takes either the emitted value or the error, so the wait below also ends on failure
        // and the first assertion then shows what arrived.
        new AttachmentUploader().withUploadedAttachments(Arrays.asList(pic, net), Observable.just("sent"))
                .subscribe(o -> done.add(o), e -> done.add(e));
        AppRunner.waitUntil(() -> !done.isEmpty());
        // Unregistering before the assertions keeps the log off the default bus even when an
        // assertion fails.
        EventBus.getDefault().unregister(log);
        assertEquals("sent", done.get(0));
        // The local picture's thumb and source paths are replaced by server paths under /files/,
        // while local_url keeps the original source file; the http attachment's url is left as it
        // was.
        assertTrue(pic.thumb_url.startsWith("/files/"));
        assertTrue(pic.source_url.startsWith("/files/"));
        assertTrue(pic.local_url.endsWith("s.jpg"));
        assertEquals("http://127.0.0.1:8765/download/files/lesson1.txt", net.source_url);
        // Exactly one progress event was posted, with current 0.
        assertEquals(Arrays.asList(0), log.current);
    }

    @Test
    public void aStudentsParentAccountIsTheirParentsOthersTheirOwn() throws Exception {
        signIn("zhangwei", "teacher123");
        // For this account the resolver returns the account's own name.
        assertEquals("zhangwei", new ParentAccountResolver(app).getParentAccount());
        // Clearing the database and signing out keeps the first account's saved data from reaching
        // the resolver for the second sign-in.
        AppManager.getInstance().clearDatabase(app);
        AppManager.getInstance().logoutAccount(app);
        signIn("lixiaoming", "parent123");
        assertEquals("liqiang", new ParentAccountResolver(app).getParentAccount());
    }
}
