/*
 * Runs one chat round trip under Robolectric: a first account sends a text, a held voice note and
 * an album photo from the chat screen, and a second account receives them by running the push
 * services directly. Between the two accounts the test signs out and clears the database, so the
 * receiver's list holds only what the server delivers. Static helpers drive the real screens
 * (sign-in, contacts, chat input, album result) and are reused by ChatPartsTest. Results that
 * arrive later are polled with AppRunner.waitUntil instead of being asserted at once.
 */
package com.obteria.macyandlarry;

import android.Manifest;
import android.app.*;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Environment;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RadioButton;

import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.obteria.macyandlarry.activity.ChatDetailActivity;
import com.obteria.macyandlarry.activity.MainActivity;
import com.obteria.macyandlarry.activity.base.AppManager;
import com.obteria.macyandlarry.config.SendStatus;
import com.obteria.macyandlarry.entity.Message;
import com.obteria.macyandlarry.service.MsgPushService;
import com.obteria.macyandlarry.service.StartMsgPushService;
import com.obteria.macyandlarry.util.PrefsUtil;
import com.zhijiao.lingwu.R;

import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.shadows.*;

import java.io.File;
import java.io.FileOutputStream;
import java.util.concurrent.TimeUnit;

import java.util.ArrayList;
import java.util.List;

import standin.StandInServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Chat between two users of the stand-in server: the sender's chat screen and the receiver's push. */
@RunWith(RobolectricTestRunner.class)
public class ChatTest {
    /**
     * The Robolectric application, shared by setUp, the tests and tearDown.
     */
    private Context app;

    @Before
    public void setUp() {
        StandInServer.start();
        StandInServer.reset();
        app = RuntimeEnvironment.getApplication();
        AppManager.getInstance().logoutAccount(app);
        AppManager.getInstance().clearDatabase(app);
    }

    /** Signs in through the sign-in screen and returns the main screen. */
    static Activity signIn(String name, String password) throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        // Both first-use flags are set to false before the sign-in screen launches, whichever role
        // then signs in.
        PrefsUtil.setBoolean(app, "is_frist_teacher_use", false);
        PrefsUtil.setBoolean(app, "is_frist_parent_use", false);
        Activity signIn = AppRunner.launch();
        ((EditText) signIn.findViewById(R.id.uname)).setText(name);
        ((EditText) signIn.findViewById(R.id.pword)).setText(password);
        signIn.findViewById(R.id.submit).performClick();
        // Sign-in is complete once the sign-in screen is finishing; follow then starts the
        // activity it launched, which is the main screen.
        AppRunner.waitUntil(signIn::isFinishing);
        return AppRunner.follow(signIn);
    }

    /** From the main screen: the contacts tab, then the row named {@code name}. */
    static ChatDetailActivity openChat(Activity main, String name) throws Exception {
        main.findViewById(R.id.main_tab_contacts).performClick();
        // Started activities are not run on their own in Robolectric, so each one is taken from
        // the shadow queue and started through AppRunner.
        Activity friends = AppRunner.start(shadowOf(main).getNextStartedActivity());
        ListView list = friends.findViewById(R.id.list);
        // Each item is compared to name with equals, and every matching row is clicked, so the
        // final started activity belongs to the last match.
        for (int i = 0; i < list.getCount(); i++) {
            if (name.equals(list.getItemAtPosition(i))) {
                list.performItemClick(null, i, i);
            }
        }
        return (ChatDetailActivity) AppRunner.start(shadowOf(friends).getNextStartedActivity());
    }

    static List<Message> shown(Activity chat) {
        // The messages come from the adapter of the list inside the pull-to-refresh wrapper, in
        // display order.
        ListView list = ((PullToRefreshListView) chat.findViewById(R.id.msg_list)).getRefreshableView();
        List<Message> out = new ArrayList<Message>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            out.add((Message) list.getAdapter().getItem(i));
        }
        return out;
    }

    static void type(Activity chat, String text) {
        ((EditText) chat.findViewById(R.id.et_msg)).setText(text);
    }

    /** Runs the push services that the main screen started: StartMsgPushService, then MsgPushService. */
    static void pushFetch() {
        ShadowApplication shadow = shadowOf(RuntimeEnvironment.getApplication());
        Intent start = shadow.getNextStartedService();
        // Services queued before StartMsgPushService are skipped and dropped; if it was never
        // started, start ends as null.
        while (start != null && !StartMsgPushService.class.getName().equals(start.getComponent().getClassName())) {
            start = shadow.getNextStartedService();
        }
        // create followed by startCommand(flags 0, startId 1) runs the service's start
        // synchronously; the service it starts next is then taken from the queue as
        // MsgPushService.
        Robolectric.buildService(StartMsgPushService.class, start).create().startCommand(0, 1);
        Robolectric.buildService(MsgPushService.class, shadow.getNextStartedService()).create().startCommand(0, 1);
    }

    /** Presses the voice button, holds it for {@code ms} (sliding up by {@code slide} px), and lets go. */
    static void holdToTalk(Activity chat, long ms, float slide) {
        chat.findViewById(R.id.btn_voice).performClick();
        View button = chat.findViewById(R.id.img_btn_voice);
        // The press goes down at y = 500 and the looper is advanced by ms so it lasts that long;
        // move and up then land at 500 - slide. For example, holdToTalk(chat, 3000, 0) gives a
        // 3000 ms press released where it began.
        button.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10, 500, 0));
        ShadowLooper.idleMainLooper(ms, TimeUnit.MILLISECONDS);
        button.dispatchTouchEvent(MotionEvent.obtain(0, ms, MotionEvent.ACTION_MOVE, 10, 500 - slide, 0));
        button.dispatchTouchEvent(MotionEvent.obtain(0, ms, MotionEvent.ACTION_UP, 10, 500 - slide, 0));
        // Idling runs whatever the release posted to the main looper.
        ShadowLooper.idleMainLooper();
    }

    /** A picture file of w x h pixels. */
    static File photo(String name, int w, int h) throws Exception {
        File file = new File(RuntimeEnvironment.getApplication().getCacheDir(), name);
        FileOutputStream out = new FileOutputStream(file);
        // Writes a blank ARGB_8888 bitmap as JPEG at quality 90 into the cache directory,
        // replacing any earlier file of the same name.
        Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        out.close();
        return file;
    }

    /** The album (through the more panel) hands back {@code picked}. */
    static void pickFromAlbum(Activity chat, File picked) {
        chat.findViewById(R.id.btn_more).performClick();
        chat.findViewById(R.id.photo).performClick();
        ShadowLooper.idleMainLooper();
        // The album is opened for result, and the picked file's Uri comes back as the result's
        // data.
        Intent pick = shadowOf(chat).getNextStartedActivityForResult().intent;
        shadowOf(chat).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picked)));
    }

    static boolean allSent(Activity chat, int n) {
        List<Message> list = shown(chat);
        int sent = 0;
        for (Message m : list) {
            // Counts messages whose send_state equals SENT; the result is true only for exactly n.
            sent += SendStatus.SENT.equals(m.send_state) ? 1 : 0;
        }
        return sent == n;
    }

    @Test
    public void textVoiceAndPhotoReachTheOtherUsersOpenChatAndNotification() throws Exception {
        // Grants recording and storage permissions and mounts storage; the media player reports a
        // 2500 ms duration for every source, so the voice note has a length.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO,
                Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(2500, 0));
        ChatDetailActivity chat = openChat(signIn("zhangwei", "teacher123"), "王小红");
        type(chat, "明天家长会");
        chat.findViewById(R.id.btn_send).performClick();
        // The waits count sent messages cumulatively: 1 after the text, 2 after the voice note, 3
        // after the photo.
        AppRunner.waitUntil(() -> allSent(chat, 1));
        holdToTalk(chat, 3000, 0);
        AppRunner.waitUntil(() -> allSent(chat, 2));
        pickFromAlbum(chat, photo("class.jpg", 1600, 1200));
        AppRunner.waitUntil(() -> allSent(chat, 3));

        AppManager.getInstance().logoutAccount(app);
        AppManager.getInstance().clearDatabase(app);
        ChatDetailActivity other = openChat(signIn("wangxiaohong", "student123"), "张伟");
        // Before the fetch, the receiver's chat with the sender is empty.
        assertTrue(shown(other).isEmpty());
        pushFetch();
        AppRunner.waitUntil(() -> shown(other).size() == 3);
        assertEquals("明天家长会", shown(other).get(0).content);
        assertTrue(shown(other).get(1).audio_path.startsWith("/files/"));
        assertTrue(shown(other).get(2).source_image_url.startsWith("/files/"));
        // Three notifications are expected, one per message; the first one's text is the sender's
        // name, a colon, then the content.
        List<Notification> notes = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE))
                .getAllNotifications();
        assertEquals(3, notes.size());
        assertEquals("张伟:明天家长会", shadowOf(notes.get(0)).getContentText().toString());
        Intent tap = shadowOf(notes.get(0).contentIntent).getSavedIntent();
        assertEquals(MainActivity.class.getName(), tap.getComponent().getClassName());
        assertEquals(R.id.main_tab_chat, tap.getIntExtra("checkedId", 0));
        // The sync marker saved in prefs equals the id of the last shown message, the third one.
        assertEquals(shown(other).get(2).message_id, PrefsUtil.getString(app, "p2p_message_sync_at", ""));
    }

    static boolean chatTabMarked(Activity main) {
        // Right-hand drawable, index 2, is the tab's tip mark.
        return ((RadioButton) main.findViewById(R.id.main_tab_chat)).getCompoundDrawables()[2] != null;
    }

    @Test
    public void theChatTabIsMarkedOnlyWhileAReceivedMessageIsUnread() throws Exception {
        Activity main = signIn("zhangwei", "teacher123");
        ChatDetailActivity chat = openChat(main, "王小红");
        assertFalse(chatTabMarked(main));
        type(chat, "明天家长会");
        chat.findViewById(R.id.btn_send).performClick();
        AppRunner.waitUntil(() -> allSent(chat, 1));

        AppManager.getInstance().logoutAccount(app);
        AppManager.getInstance().clearDatabase(app);
        Activity other = signIn("wangxiaohong", "student123");
        pushFetch();
        // The mark appears once the fetched message is saved as unread.
        AppRunner.waitUntil(() -> chatTabMarked(other));
        ChatDetailActivity read = openChat(other, "张伟");
        AppRunner.waitUntil(() -> shown(read).size() == 1);
        openChat(other, "李小明");
        // After the sender's chat has shown its one message and another chat has been opened, the
        // mark is gone.
        assertFalse(chatTabMarked(other));
    }

    @After
    public void tearDown() {
        AppManager.getInstance().logoutAccount(app);
    }
}
