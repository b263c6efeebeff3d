/*
 * Each test restarts the test server with fresh data, signs out, clears the local database and
 * signs in the teacher account, using the helpers statically imported from ChatTest (signIn,
 * openChat, shown, allSent, type, holdToTalk, photo). Messages either go straight into the
 * database through stored or come from driving the chat screen's views. Robolectric shadows stand
 * in for permissions, the media player, toasts, dialogs and started activities, and the tests act
 * on what those shadows record. Loads and sends finish asynchronously, so assertions poll with
 * AppRunner.waitUntil on the list returned by shown.
 */
package com.obteria.macyandlarry;

import android.Manifest;
import android.app.Activity;
import android.content.*;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.view.*;
import android.widget.*;

import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.obteria.macyandlarry.activity.*;
import com.obteria.macyandlarry.activity.base.AppManager;
import com.obteria.macyandlarry.config.SendStatus;
import com.obteria.macyandlarry.database.MessageDao;
import com.obteria.macyandlarry.entity.Message;
import com.zhijiao.lingwu.R;

import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.shadows.*;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.List;

import standin.StandInServer;

import static com.obteria.macyandlarry.ChatTest.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** The chat screen's jobs, for the teacher 张伟 (t001) chatting with 王小红 (s003) or the class group. */
@RunWith(RobolectricTestRunner.class)
public class ChatDetailTest {
    /**
     * The application Context, used for the database, the clipboard and sign-out.
     */
    private Context app;
    /**
     * The screen reached after signing in; each chat is opened from it.
     */
    private Activity main;

    @Before
    public void setUp() throws Exception {
        StandInServer.start();
        StandInServer.reset();
        app = RuntimeEnvironment.getApplication();
        // Signing out and clearing the database before signing in means no messages or drafts from
        // an earlier test reach this one.
        AppManager.getInstance().logoutAccount(app);
        AppManager.getInstance().clearDatabase(app);
        main = signIn("zhangwei", "teacher123");
    }

    @After
    public void tearDown() {
        // Sign-out here keeps this account's session from carrying into the next test.
        AppManager.getInstance().logoutAccount(app);
    }

    /** A message stored on this device: from s003 when incoming, else to s003 (or to the group). */
    private Message stored(String id, String content, boolean incoming, Integer state) {
        Message m = new Message();
        m.message_id = id;
        m.sender_id = incoming ? "s003" : "t001";
        m.receiver_id = incoming ? "t001" : "s003";
        // Receiver type 1 matches the 1 passed to getUnreadCount and the "1" passed to
        // queryMessages below.
        m.receiver_type = 1;
        m.message_type = 1;
        m.is_come = incoming ? 1 : 0;
        m.send_state = state;
        m.content = content;
        // The minute comes from the id's last two characters, so id "1015" gives minute 15 and ids
        // stored in order also sort by time. Ids need at least two characters.
        m.created_at = "2026-12-01 08:" + id.substring(id.length() - 2) + ":00";
        // Saved directly into the database; the server never sees these messages.
        new MessageDao().saveMessage(app, m);
        return m;
    }

    private static View row(Activity chat, int i) {
        ListView list = ((PullToRefreshListView) chat.findViewById(R.id.msg_list)).getRefreshableView();
        // Asks the adapter for a new view of row i with nothing to recycle, so no layout pass is
        // needed; clicks on it rely on getView attaching the handlers.
        return list.getAdapter().getView(i, null, list);
    }

    /** Long-presses the text of row i and picks {@code label} from the menu. */
    private static void menu(Activity chat, int i, String label) {
        row(chat, i).findViewById(R.id.tv_content).performLongClick();
        // The long press opens a dialog whose content's first child holds the choices as its last
        // child.
        ViewGroup menu = (ViewGroup) ((ViewGroup) ShadowDialog.getLatestDialog().findViewById(android.R.id.content)).getChildAt(0);
        ListView items = (ListView) menu.getChildAt(menu.getChildCount() - 1);
        for (int k = 0; k < items.getCount(); k++) {
            if (label.equals(items.getItemAtPosition(k).toString())) {
                // Clicks every item whose text equals the label; a label not on the menu does
                // nothing and does not fail.
                items.performItemClick(null, k, k);
            }
        }
    }

    @Test
    public void openingAChatShowsTheFriendsNameAndMarksTheConversationRead() throws Exception {
        stored("1001", "老师好", true, SendStatus.SENT);
        ChatDetailActivity chat = openChat(main, "王小红");
        assertEquals("s003", chat.getIntent().getStringExtra("receiver_id"));
        // The chat remembers which tab it was opened from.
        assertEquals(R.id.main_tab_contacts, chat.getIntent().getIntExtra("checkedId", 0));
        assertEquals("王小红", ((TextView) chat.findViewById(R.id.title)).getText().toString());
        // The one stored message must be loaded before the unread count is checked.
        AppRunner.waitUntil(() -> shown(chat).size() == 1);
        // Opening the chat clears the unread count for receiver type 1.
        assertEquals(0, new MessageDao().getUnreadCount(1));
    }

    @Test
    public void pullingDownLoadsTheNextTenOlderMessages() throws Exception {
        for (int i = 10; i < 22; i++) {
            // Stores twelve messages, ids 1010 to 1021 with contents m10 to m21; even numbers are
            // incoming.
            stored("10" + i, "m" + i, i % 2 == 0, SendStatus.SENT);
        }
        ChatDetailActivity chat = openChat(main, "王小红");
        AppRunner.waitUntil(() -> shown(chat).size() == 10);
        // The first load shows only the newest ten, m12 to m21.
        assertEquals("m12", shown(chat).get(0).content);
        View pull = chat.findViewById(R.id.msg_list);
        ListView list = ((PullToRefreshListView) pull).getRefreshableView();
        // Scrolls to the top with auto-scroll off, because the list only starts a pull when it is
        // at its first row.
        list.setTranscriptMode(ListView.TRANSCRIPT_MODE_DISABLED);
        list.setSelection(0);
        View root = chat.getWindow().getDecorView();
        // Gives every view a real size; without a measure and layout the touch events below would
        // not start a pull.
        root.measure(View.MeasureSpec.makeMeasureSpec(720, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1280, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 720, 1280);
        pull.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 100, 300, 0));
        // A 400 pixel drag down from y 300 to y 700, then release, triggers the refresh.
        pull.dispatchTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_MOVE, 100, 700, 0));
        pull.dispatchTouchEvent(MotionEvent.obtain(0, 20, MotionEvent.ACTION_UP, 100, 700, 0));
        // Only the two oldest messages remain, so the list grows to twelve with m10 first and m21
        // last.
        AppRunner.waitUntil(() -> shown(chat).size() == 12);
        assertEquals("m10", shown(chat).get(0).content);
        assertEquals("m21", shown(chat).get(11).content);
    }

    @Test
    public void textThatIsEmptyOrTooLongIsRefused() throws Exception {
        ChatDetailActivity chat = openChat(main, "王小红");
        EditText input = chat.findViewById(R.id.et_msg);
        // Whitespace alone counts as empty.
        input.setText("   ");
        chat.findViewById(R.id.btn_send).performClick();
        assertEquals("消息不能为空", ShadowToast.getTextOfLatestToast());
        input.setText("");
        // Appends 501 characters at once; the field keeps 500 and shows the limit toast.
        input.getText().append(new String(new char[501]).replace('\0', '字'));
        assertEquals("最多输入500个字", ShadowToast.getTextOfLatestToast());
        assertEquals(500, input.getText().length());
        assertTrue(shown(chat).isEmpty());
    }

    /** Microphone and storage granted; every recorded clip measures {@code clipMs}. */
    private static void recordingAllowed(int clipMs) {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO,
                Manifest.permission.WRITE_EXTERNAL_STORAGE);
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // Every media source reports a duration of clipMs, so each recorded clip measures that
        // length.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(clipMs, 0));
    }

    @Test
    public void aTextTheServerRefusesIsMarkedFailedAndResendDeliversItWithoutAnEarlierVoiceClip() throws Exception {
        recordingAllowed(2500);
        ChatDetailActivity chat = openChat(main, "王小红");
        // Sends a voice clip first, so the later text can be checked for carrying no audio path
        // from it.
        holdToTalk(chat, 3000, 0);
        AppRunner.waitUntil(() -> allSent(chat, 1));
        // With the server down the text send fails.
        StandInServer.stop();
        ChatTest.type(chat, "在吗");
        chat.findViewById(R.id.btn_send).performClick();
        // The failed text is the second row and is marked FAILED.
        AppRunner.waitUntil(() -> shown(chat).size() == 2 && SendStatus.FAILED.equals(shown(chat).get(1).send_state));
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith(chat.getString(R.string.send_failure_tip) + ":"));
        StandInServer.start();
        // Resending from the menu once the server is back sends the failed text again.
        menu(chat, 1, "重发");
        AppRunner.waitUntil(() -> allSent(chat, 2));
        // A delivered message's id no longer begins with "-".
        assertFalse(shown(chat).get(1).message_id.startsWith("-"));
        assertTrue(TextUtils.isEmpty(shown(chat).get(1).audio_path));
        // queryMessages returns newest first, so index 0 is the resent text as stored.
        assertTrue(TextUtils.isEmpty(new MessageDao().queryMessages(app, "s003", "1", 0, 10).get(0).audio_path)); // newest first
    }

    @Test
    public void aVoiceClipSlidUpOrTooShortIsNotSent() throws Exception {
        // Every clip measures 800 ms.
        recordingAllowed(800);
        ChatDetailActivity chat = openChat(main, "王小红");
        // The test name says this hold slides up; the chat must show no message afterwards.
        holdToTalk(chat, 3000, 80);
        assertTrue(shown(chat).isEmpty());
        holdToTalk(chat, 1200, 0);
        // A second hold must show the too-short toast and still add no message.
        assertEquals(chat.getString(R.string.record_time_too_short), ShadowToast.getTextOfLatestToast());
        assertTrue(shown(chat).isEmpty());
    }

    @Test
    public void refusingStorageToTheAlbumIsToldAndSendsNothing() throws Exception {
        ChatDetailActivity chat = openChat(main, "王小红");
        chat.findViewById(R.id.btn_more).performClick();
        chat.findViewById(R.id.photo).performClick();
        ShadowLooper.idleMainLooper();
        // Tapping the album asks for permissions through an activity started for a result.
        Intent ask = shadowOf(chat).getNextStartedActivityForResult().intent;
        shadowOf(chat).receiveResult(ask, Activity.RESULT_OK, new Intent()
                .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES", ask.getStringArrayExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES"))
                .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_RESULTS", new int[]{-1, -1}));
        assertEquals(chat.getString(R.string.permission_store_refuse_for_send), ShadowToast.getTextOfLatestToast());
        assertTrue(shown(chat).isEmpty());
    }

    /** The device's media store, which hands a camera's output file back as its file address. */
    public static class MediaStoreStandIn extends WebPages.MediaStoreStandIn {
        @Override
        public Bundle call(String method, String arg, Bundle extras) {
            Bundle out = new Bundle();
            // Returns a file address for whatever path arrives as arg.
            out.putParcelable(Intent.EXTRA_STREAM, Uri.fromFile(new File(arg)));
            return out;
        }
    }

    @Test
    public void aCameraPhotoIsSent() throws Exception {
        // Registered under the media store authority, so the app's media store calls reach this
        // provider.
        Robolectric.buildContentProvider(MediaStoreStandIn.class).create(MediaStore.AUTHORITY);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA,
                Manifest.permission.WRITE_EXTERNAL_STORAGE);
        ChatDetailActivity chat = openChat(main, "王小红");
        chat.findViewById(R.id.camera).performClick();
        ShadowLooper.idleMainLooper();
        Intent capture = shadowOf(chat).getNextStartedActivityForResult().intent;
        Uri out = capture.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        // Writes an 800×600 picture where the capture intent asked for output, as a camera would.
        Files.copy(ChatTest.photo("camera.jpg", 800, 600).toPath(), new File(out.getPath()).toPath(),
                StandardCopyOption.REPLACE_EXISTING);
        // A null result Intent: the screen must take the photo from the output file it asked for.
        shadowOf(chat).receiveResult(capture, Activity.RESULT_OK, null);
        AppRunner.waitUntil(() -> allSent(chat, 1));
        // Type 2 is the image type, the same one used for the image row in the tapping test.
        assertEquals(2, shown(chat).get(0).message_type);
    }

    @Test
    public void aSharedPhotoIsSentOnceTheChatOpens() throws Exception {
        Message share = new Message();
        share.thumb_image_url = ChatTest.photo("t.jpg", 100, 100).getAbsolutePath();
        share.source_image_url = ChatTest.photo("s.jpg", 800, 800).getAbsolutePath();
        // Started directly with the shared message in "photo_share_msg"; the send happens when the
        // chat opens, with no tap.
        Activity chat = AppRunner.start(new Intent(app, ChatDetailActivity.class).putExtra("receiver_id", "s003")
                .putExtra("photo_share_msg", share));
        AppRunner.waitUntil(() -> allSent(chat, 1));
        assertEquals(2, shown(chat).get(0).message_type);
    }

    @Test
    public void theMenuCopiesDeletesAndForwardsAMessage() throws Exception {
        stored("1001", "作业已交", true, SendStatus.SENT);
        stored("1002", "收到", false, SendStatus.SENT);
        ChatDetailActivity chat = openChat(main, "王小红");
        AppRunner.waitUntil(() -> shown(chat).size() == 2);
        // Row 0 is the incoming message and row 1 is the reply.
        menu(chat, 0, "复制");
        assertEquals("复制成功", ShadowToast.getTextOfLatestToast());
        assertEquals("作业已交", ((ClipboardManager) app.getSystemService(Context.CLIPBOARD_SERVICE))
                .getPrimaryClip().getItemAt(0).getText().toString());
        menu(chat, 1, "删除");
        assertEquals("删除成功", ShadowToast.getTextOfLatestToast());
        // Deleting row 1 also removes it from the database, which leaves one stored message.
        assertEquals(1, new MessageDao().queryMessages(app, "s003", "1", 0, 10).size());
        menu(chat, 0, "转发");
        Intent forward = shadowOf(chat).getNextStartedActivity();
        assertEquals(GroupTreeActivity.class.getName(), forward.getComponent().getClassName());
        assertEquals("作业已交", ((Message) forward.getSerializableExtra("forward_msg")).content);
        // The forwarded copy keeps the content and is marked with message source "1".
        assertEquals("1", ((Message) forward.getSerializableExtra("forward_msg")).message_source);
    }

    @Test
    public void tappingAnAvatarAnImageOrAVoiceClipOpensOrPlaysIt() throws Exception {
        Message voice = stored("1001", null, true, SendStatus.SENT);
        // stored already saved these rows as text; saving again with the same id must update them,
        // since two rows are shown below, not four.
        voice.message_type = 3;
        voice.audio_path = "/files/1_clip.amr";
        new MessageDao().saveMessage(app, voice);
        Message image = stored("1002", null, true, SendStatus.SENT);
        image.message_type = 2;
        image.source_image_url = "/files/2_photo.jpg";
        new MessageDao().saveMessage(app, image);
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(2500, 0));
        List<ShadowMediaPlayer> players = new ArrayList<ShadowMediaPlayer>();
        // Collects every player created, so the last one in the list is the one the tap started.
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(shadow));
        ChatDetailActivity chat = openChat(main, "王小红");
        AppRunner.waitUntil(() -> shown(chat).size() == 2);
        row(chat, 0).findViewById(R.id.iv_avatar).performClick();
        Intent profile = shadowOf(chat).getNextStartedActivity();
        assertEquals(FriendProfileActivity.class.getName(), profile.getComponent().getClassName());
        assertEquals("s003", profile.getStringExtra("person_id"));
        row(chat, 0).findViewById(R.id.btn_voice_play).performClick();
        // The clip plays from the server's download address joined to the stored audio path.
        assertEquals(DataSource.toDataSource("http://127.0.0.1:8765/download/files/1_clip.amr"),
                players.get(players.size() - 1).getDataSource());
        row(chat, 1).findViewById(R.id.iv_image).performClick();
        assertEquals(ImageViewPagerActivity.class.getName(), shadowOf(chat).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void aGroupChatIsTitledWithItsNameAndTheInfoButtonOpensFriendOrGroupInfoWhichMayRenameOrCloseIt() throws Exception {
        ChatDetailActivity chat = openChat(main, "王小红");
        chat.findViewById(R.id.image_btn_right).performClick();
        Intent info = shadowOf(chat).getNextStartedActivity();
        assertEquals(FriendProfileChatInfoActivity.class.getName(), info.getComponent().getClassName());
        assertEquals("王小红", info.getStringExtra("person_name"));
        ChatDetailActivity group = openChat(main, "三年级(2)班");
        // Opening a chat by the group's name passes its group id instead of a receiver id.
        assertEquals("302", group.getIntent().getStringExtra("group_id"));
        assertEquals("三年级(2)班", ((TextView) group.findViewById(R.id.title)).getText().toString());
        group.findViewById(R.id.image_btn_right).performClick();
        Intent groupInfo = shadowOf(group).getNextStartedActivity();
        assertEquals(GroupProfileChatInfoActivity.class.getName(), groupInfo.getComponent().getClassName());
        // A result carrying "new_name" retitles the open chat.
        shadowOf(group).receiveResult(groupInfo, Activity.RESULT_OK, new Intent().putExtra("new_name", "三(2)班家长群"));
        assertEquals("三(2)班家长群", ((TextView) group.findViewById(R.id.title)).getText().toString());
        group.findViewById(R.id.image_btn_right).performClick();
        // RESULT_FINISH from the info screen closes the chat itself.
        shadowOf(group).receiveResult(shadowOf(group).getNextStartedActivity(), ChatDetailActivity.RESULT_FINISH, null);
        assertTrue(group.isFinishing());
    }

    @Test
    public void typingAtInAGroupPicksPeopleWhoseNamesReplaceItThenTheTextGoesToTheGroup() throws Exception {
        ChatDetailActivity chat = openChat(main, "三年级(2)班");
        EditText input = chat.findViewById(R.id.et_msg);
        input.setText("请");
        input.setSelection(1);
        // Typing "@" after "请" in a group chat opens the person picker for group 302.
        input.getText().insert(1, "@");
        Intent at = shadowOf(chat).getNextStartedActivity();
        assertEquals(AtPersonActivity.class.getName(), at.getComponent().getClassName());
        assertEquals("302", at.getStringExtra("Group_id"));
        shadowOf(chat).receiveResult(at, Activity.RESULT_OK, new Intent().putExtra("cid", "s001 ").putExtra("name", "李小明 "));
        // The picked name, trailing space and all, replaces the "@".
        assertEquals("请李小明 ", input.getText().toString());
        chat.findViewById(R.id.btn_send).performClick();
        AppRunner.waitUntil(() -> allSent(chat, 1));
        // The text goes to the group id, not to a person.
        assertEquals("302", shown(chat).get(0).receiver_id);
    }

    /** Leaves the chat with 返回; the system then pauses it. */
    private static void leave(Activity chat) {
        chat.findViewById(R.id.image_btn_left).performClick();
        assertTrue(chat.isFinishing());
        // Finishing is not followed by lifecycle calls here, so pause is called explicitly; the
        // draft checks in the next test depend on what happens at pause.
        new android.app.Instrumentation().callActivityOnPause(chat);
    }

    private static String input(Activity chat) {
        return ((EditText) chat.findViewById(R.id.et_msg)).getText().toString();
    }

    @Test
    public void aTypedDraftIsKeptOnLeavingAndShownOnReopeningAndANewIntentRestartsTheChat() throws Exception {
        ChatDetailActivity chat = openChat(main, "王小红");
        type(chat, "没写完的话");
        leave(chat);
        ChatDetailActivity again = openChat(main, "王小红");
        // The unsent text comes back when the chat is reopened.
        assertEquals("没写完的话", input(again));
        type(again, "");
        leave(again);
        ChatDetailActivity emptied = openChat(main, "王小红");
        assertEquals("", input(emptied));
        // Leaving with an empty field clears the stored draft as well as the field.
        assertTrue(android.text.TextUtils.isEmpty(new MessageDao().getDraft(app, "s003", null)));

        new android.app.Instrumentation().callActivityOnNewIntent(emptied,
                new Intent(app, ChatDetailActivity.class).putExtra("group_id", "302"));
        // A new intent for another chat finishes this screen and starts a fresh one.
        assertTrue(emptied.isFinishing());
        // Runs the intent the finished screen started, which must open the group chat.
        Activity group = AppRunner.start(shadowOf(emptied).getNextStartedActivity());
        assertEquals("三年级(2)班", ((TextView) group.findViewById(R.id.title)).getText().toString());
    }
}
