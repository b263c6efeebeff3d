/*
 * Robolectric tests of the AudioJsBridge object a web page reaches as UXinJSInterfaceSpeech. They
 * cover the hold-to-talk dialog and its upload, pausable recording in takes, clip download,
 * caching and playback, the bottom popups of openAudioView, scoring and sharing. Two shadows make
 * this checkable. Page records every javascript: URL the app loads into the web view, so tests
 * read the page's callbacks from Page.calls. Microphone writes AMR frames for as long as a
 * MediaRecorder ran, so lengthMs can measure any recorded, uploaded or served clip, and played
 * tells ShadowMediaPlayer how long each source lasts. Time moves through idle, which advances the
 * main looper clock.
 */
package com.obteria.macyandlarry;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ContextWrapper;
import android.content.Intent;
import android.media.MediaRecorder;
import android.os.Environment;
import android.os.Handler;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.GridView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.obteria.macyandlarry.activity.UXinPublicWebActivity;
import com.obteria.macyandlarry.entity.AttachDescription;
import com.obteria.macyandlarry.entity.Domain;
import com.obteria.macyandlarry.util.CacheCleaner;
import com.obteria.macyandlarry.util.audio.AmrRecorder;
import com.obteria.macyandlarry.util.download.AudioDownloader;
import com.obteria.macyandlarry.webview.AudioJsBridge;
import com.obteria.macyandlarry.widget.DownloadProgressDialog;
import com.vcom.register.manager.DomainManager;
import com.zhijiao.lingwu.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaRecorder;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import static com.obteria.macyandlarry.WebPages.url;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The UXinJSInterfaceSpeech bridge of an open web page, called as the page calls it; the microphone and player are the device's. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {SpeechBridgeTest.Microphone.class, SpeechBridgeTest.Page.class})
public class SpeechBridgeTest {
    private static final String READING1 = url("/download/files/reading1.amr"), READING2 = url("/download/files/reading2.amr");
    // LIST is the JSON clip list passed to cacheAudioFiles and openAudioView. One test replaces
    // reading2 in it to point at a file the server lacks.
    private static final String LIST = "[{\"url\":\"" + READING1 + "\",\"name\":\"r1\",\"format\":\"amr\",\"size\":\"106\"},"
            + "{\"url\":\"" + READING2 + "\",\"name\":\"r2\",\"format\":\"amr\",\"size\":\"56\"}]";
    private Activity page;
    private WebView webView;
    private AudioJsBridge speech;
    // Filled by the create listener set in clean, with one shadow per MediaPlayer the app creates,
    // in creation order. lastPlayer reads the newest.
    private final List<ShadowMediaPlayer> players = new ArrayList<ShadowMediaPlayer>();

    @Before
    public void clean() {
        SettingsRun.clean();
        CacheCleaner.clearCache();
        // Mounted storage and the granted recording and storage permissions let the bridge's
        // storage and microphone checks pass.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO,
                Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // Every data source the app hands a player is measured by Microphone.played. A clip plays
        // for its AMR length, and an unreadable or non-AMR source gets no media info.
        ShadowMediaPlayer.setMediaInfoProvider(Microphone::played);
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(shadow));
        // calls is static and so shared across tests, so it is emptied before each one.
        Page.calls.clear();
    }

    /** Opens a web page (after the teacher signs in, when asked) and finds its speech bridge. */
    private void open(boolean signIn) throws Exception {
        if (signIn) {
            WebPages.signIn(SettingsRun.TEACHER, "teacher123");
        }
        page = WebPages.open(url("/cms/ads/1"), "mType", 4121);
        webView = WebPages.web(page);
        // The bridge is the object the page registered under that name, so tests call the same
        // instance the page would.
        speech = (AudioJsBridge) shadowOf(webView).getJavascriptInterface("UXinJSInterfaceSpeech");
    }

    private Domain domain() {
        return DomainManager.getInstance().getDomain(page);
    }

    /** The page's last call from the app. */
    private static String last() {
        // Returns "" rather than throwing when nothing has been called, so assertEquals reports
        // the mismatch instead.
        return Page.calls.isEmpty() ? "" : Page.calls.get(Page.calls.size() - 1);
    }

    /** The page's last call from the app that starts with start, or null. */
    private static String heard(String start) {
        // Searches from the newest call backwards, so a callback heard more than once yields its
        // latest form.
        for (int i = Page.calls.size() - 1; i >= 0; i--) {
            if (Page.calls.get(i).startsWith(start)) {
                return Page.calls.get(i);
            }
        }
        return null;
    }

    private void waitForJs(String call) throws Exception {
        AppRunner.waitUntil(() -> heard(call) != null);
    }

    /** Like AppRunner.waitUntil, but the clock moves on as well, so delayed steps run too. */
    private static void waitFor(BooleanSupplier done) throws InterruptedException {
        // The limit is 10 s. Each round sleeps 20 ms of real time for background threads and
        // advances the looper 20 ms, so posted delayed work runs as well.
        long end = System.currentTimeMillis() + 10000;
        while (!done.getAsBoolean()) {
            assertTrue("timed out waiting", System.currentTimeMillis() < end);
            Thread.sleep(20);
            idle(20);
        }
    }

    /** The first quoted argument of the page's last getVoicePath call. */
    private static String arg() {
        String js = heard("getVoicePath(");
        // For a call getVoicePath('X', '2'), from points just past "('" and the substring ends at
        // the next quote, giving X. This throws if no getVoicePath call was heard, because heard
        // returns null.
        int from = js.indexOf("('") + 2;
        return js.substring(from, js.indexOf("'", from));
    }

    /** Lets ms pass on the device (the wall clock, which names the recordings, moves a little too). */
    private static void idle(long ms) throws InterruptedException {
        ShadowLooper.idleMainLooper(ms, TimeUnit.MILLISECONDS);
        Thread.sleep(2);
    }

    private static void touch(View v, int action) throws InterruptedException {
        long now = SystemClock.uptimeMillis();
        // Down time and event time are both now, at (10, 10) inside the view. The looper is idled
        // so handlers posted by the touch run before the caller goes on.
        v.dispatchTouchEvent(MotionEvent.obtain(now, now, action, 10, 10, 0));
        ShadowLooper.idleMainLooper();
    }

    /** Holds a hold-to-talk button for ms, then lets go. */
    private static void hold(View button, long ms) throws InterruptedException {
        // The recorder's start and stop read SystemClock.uptimeMillis, which idle advances, so the
        // recorded length follows ms.
        touch(button, MotionEvent.ACTION_DOWN);
        idle(ms);
        touch(button, MotionEvent.ACTION_UP);
    }

    private static View popup(int id) {
        return SettingsRun.popup(id);
    }

    private static String text(View v) {
        return ((TextView) v).getText().toString();
    }

    /** How long the clip that the server holds at url plays. */
    private static long served(String url) throws IOException {
        return Microphone.lengthMs(Microphone.read(url));
    }

    private static void assertAbout(long expectedMs, long ms) {
        // Allows 100 ms either way, which is five 20 ms frames.
        assertTrue("length " + ms, Math.abs(ms - expectedMs) <= 100);
    }

    private ShadowMediaPlayer lastPlayer() {
        return players.get(players.size() - 1);
    }

    private static String source(ShadowMediaPlayer player) {
        // The DataSource keeps the path or URL string the player was given in its private
        // dataSource field.
        return ReflectionHelpers.getField(player.getDataSource(), "dataSource");
    }

    // ---- recording in the hold-to-talk dialog, then the upload

    @Test
    public void startRecordVoiceRecordsInTheDialogAndUploadsTheClip() throws Exception {
        open(true);
        speech.startRecordVoice();
        Dialog dialog = ShadowDialog.getLatestDialog();
        hold(dialog.findViewById(R.id.ib_voice_record), 2500);
        // The timer shows whole seconds, so a 2500 ms hold reads 00:00:02.
        assertEquals("00:00:02", text(dialog.findViewById(R.id.tv_record_time)));
        dialog.findViewById(R.id.tv_record_confirm).performClick();
        assertFalse(dialog.isShowing());
        waitForJs("getVoicePath(");
        // The uploaded clip's address comes back through getVoicePath under the domain's download
        // URL. served fetches it back to measure it.
        assertTrue(arg().startsWith(domain().getDownload_url() + "/files/"));
        assertAbout(2000, served(arg()));
    }

    @Test
    public void startRecordVoiceWithUxinFileManUploadsToTheClassSpaceFiles() throws Exception {
        open(true);
        speech.startRecordVoiceWithUxinFileMan("a01");
        hold(ShadowDialog.getLatestDialog().findViewById(R.id.ib_voice_record), 1500);
        ShadowDialog.getLatestDialog().findViewById(R.id.tv_record_confirm).performClick();
        waitForJs("getVoicePath(");
        // The address ends in "?area=" followed by the area argument passed to the bridge, here
        // a01.
        assertTrue(arg(), arg().matches(domain().getUpload_url() + "/files/[^/]+\\.amr\\?area=a01"));
        assertAbout(1000, served(arg()));
    }

    @Test
    public void startRecordWithCustomerServerUploadsToThatServer() throws Exception {
        open(true);
        speech.startRecordWithCustomerServer(domain().getApi_url() + "/voice/upload");
        hold(ShadowDialog.getLatestDialog().findViewById(R.id.ib_voice_record), 1500);
        ShadowDialog.getLatestDialog().findViewById(R.id.tv_record_confirm).performClick();
        waitForJs("getVoicePath(");
        assertTrue(arg(), arg().startsWith(domain().getDownload_url() + "/files/"));
        assertAbout(1000, served(arg()));
    }

    @Test
    public void aFailedUploadIsToldInAToast() throws Exception {
        open(true);
        // An upload URL under the api that the server does not serve makes the upload fail.
        speech.startRecordWithCustomerServer(domain().getApi_url() + "/nowhere");
        hold(ShadowDialog.getLatestDialog().findViewById(R.id.ib_voice_record), 1500);
        ShadowDialog.getLatestDialog().findViewById(R.id.tv_record_confirm).performClick();
        waitFor(() -> "上传失败".equals(ShadowToast.getTextOfLatestToast()));
        assertNull(heard("getVoicePath("));
    }

    @Test
    public void aClipUnderASecondIsRefusedAndNothingIsUploaded() throws Exception {
        open(false);
        speech.startRecordVoice();
        hold(ShadowDialog.getLatestDialog().findViewById(R.id.ib_voice_record), 1000);
        // A 1000 ms hold is refused at once with status -3. Confirming afterwards and idling a
        // second sends nothing new to the page.
        assertEquals("onRecordStatus('-3')", last());
        ShadowDialog.getLatestDialog().findViewById(R.id.tv_record_confirm).performClick();
        idle(1000);
        assertEquals("onRecordStatus('-3')", last());
    }

    @Test
    public void cancelHidesTheDialogAndTheClipIsNeverSent() throws Exception {
        open(false);
        speech.startRecordVoice();
        Dialog dialog = ShadowDialog.getLatestDialog();
        hold(dialog.findViewById(R.id.ib_voice_record), 1500);
        dialog.findViewById(R.id.tv_record_cancel).performClick();
        assertFalse(dialog.isShowing());
        // The dialog is shown again after the cancel. Confirming now must not send the cancelled
        // clip, so no ProgressDialog appears and no getVoicePath is heard.
        speech.startRecordVoice();
        dialog.findViewById(R.id.tv_record_confirm).performClick();
        assertFalse(ShadowDialog.getLatestDialog() instanceof ProgressDialog);
        assertNull(heard("getVoicePath("));
    }

    // ---- the hidden recording in takes

    @Test
    public void pausableRecordingMergesItsTakesAndUploadsThem() throws Exception {
        open(true);
        speech.audioRecordWithPause();
        idle(1500);
        speech.pauseAudioRecord();
        idle(100);
        // The first pause reports onRecordStatus('0'). The second pause reports getRecordPath with
        // the merged recording's name and leaves no dialog showing.
        assertEquals("onRecordStatus('0')", last());
        speech.audioRecordWithPause();
        idle(2500);
        speech.pauseAudioRecord();
        idle(100);
        assertTrue(ShadowDialog.getLatestDialog() == null || !ShadowDialog.getLatestDialog().isShowing());
        // The recorder's attachment is reached by reflection; with takes of 1500 and 2500 ms its
        // duration reads "3", and the served clip about 3000 ms.
        assertEquals("3", ((AttachDescription) ReflectionHelpers.getField(ReflectionHelpers.getField(speech, "recorder"), "attachment")).duration);
        String name = speech.getRecordName();
        assertEquals("getRecordPath('" + name + "')", last());
        speech.uploadAudioRecord(name);
        waitForJs("getVoicePath(");
        assertAbout(3000, served(arg()));
    }

    @Test
    public void recordResetForgetsTheEarlierTakes() throws Exception {
        open(false);
        speech.audioRecordWithPause();
        idle(2500);
        speech.pauseAudioRecord();
        idle(100);
        // After the reset only the second take counts. Its playback ends between 900 and 1100 ms,
        // so it lasts about one second rather than the combined length.
        speech.recordReset();
        speech.audioRecordWithPause();
        idle(1500);
        speech.pauseAudioRecord();
        idle(100);
        speech.playAudio(speech.getRecordName());
        idle(900);
        assertNull(heard("onAudioPlayStatus("));
        idle(200);
        assertEquals("onAudioPlayStatus('0')", last());
    }

    @Test
    public void startRecordVoiceAfterAPausableRecordingShowsItsDialogAgain() throws Exception {
        open(false);
        speech.audioRecordWithPause();
        idle(1500);
        speech.pauseAudioRecord();
        idle(100);
        speech.startRecordVoice();
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
    }

    // ---- audio files and playback

    @Test
    public void downLoadAudioFileFetchesTheClipAndPlaysIt() throws Exception {
        open(false);
        speech.DownLoadAudioFile("r1", READING1);
        Dialog loading = ShadowDialog.getLatestDialog();
        assertEquals("正在加载...", shadowOf((ProgressDialog) loading).getMessage().toString());
        waitFor(() -> !players.isEmpty());
        assertFalse(loading.isShowing());
        idle(10);
        assertEquals(ShadowMediaPlayer.State.STARTED, lastPlayer().getState());
        assertTrue(source(lastPlayer()).endsWith("/reading1.amr"));
        // The player was given the downloaded local file, and its bytes measure about 2000 ms.
        assertAbout(2000, Microphone.lengthMs(Files.readAllBytes(new File(source(lastPlayer())).toPath())));
    }

    @Test
    public void cacheAudioFilesKeepsTheListForPlayingOffline() throws Exception {
        open(false);
        speech.cacheAudioFiles(LIST);
        assertTrue(ShadowDialog.getLatestDialog() instanceof DownloadProgressDialog);
        waitFor(() -> heard("onCacheAudioStatus(") != null);
        assertEquals("onCacheAudioStatus('0')", last());
        assertEquals("下载完成", ShadowToast.getTextOfLatestToast());
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        speech.playAudio(READING2);
        idle(10);
        // After caching, playAudio with the remote URL plays a local path starting with "/", and
        // it still ends after about a second.
        assertTrue(source(lastPlayer()).startsWith("/"));
        idle(1000);
        assertEquals("onAudioPlayStatus('0')", last());
    }

    @Test
    public void cacheAudioFilesReportsAFileTheServerDoesNotHave() throws Exception {
        open(false);
        // The second entry now names a file the server lacks, so the whole batch reports -1 and
        // the progress dialog is closed.
        speech.cacheAudioFiles(LIST.replace("reading2", "missing"));
        waitFor(() -> heard("onCacheAudioStatus(") != null);
        assertEquals("onCacheAudioStatus('-1')", last());
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        speech.DownLoadAudioFile("m", url("/download/files/missing.amr"));
        waitFor(() -> "下载失败".equals(ShadowToast.getTextOfLatestToast()));
    }

    @Test
    public void theSharedDownloaderShowsItsDialogOnTheScreenThatAsks() {
        String list = "[{\"url\":\"" + url("/download/files/missing.amr") + "\"}]";
        ActivityController<Activity> first = Robolectric.buildActivity(Activity.class).setup();
        // AudioDownloader is shared. The first screen is destroyed after starting a download, and
        // a second start must show its dialog on the second screen. The dialog's context wraps the
        // activity, so its base context is compared.
        AudioDownloader.getInstance().startDownload(first.get(), list, null);
        first.destroy();
        Activity second = Robolectric.buildActivity(Activity.class).setup().get();
        AudioDownloader.getInstance().startDownload(second, list, null);
        AudioDownloader.getInstance().cancel();
        assertSame(second, ((ContextWrapper) ShadowDialog.getLatestDialog().getContext()).getBaseContext());
    }

    @Test
    public void cancellingTheDownloaderBeforeAnyDownloadDoesNothing() {
        // Passes when cancel on a downloader that never started throws nothing.
        new AudioDownloader().cancel();
        ShadowLooper.idleMainLooper();
    }

    @Test
    public void playAudioAtTimeStartsPartWayIn() throws Exception {
        open(false);
        speech.playAudioAtTime(READING1, "1");
        waitForJs("AudioHavePlayAtTime(");
        // Starting at "1", the page hears AudioHavePlayAtTime(2). The end comes 900 to 1100 ms
        // later, so about one second of the 2000 ms clip was left to play.
        assertEquals("AudioHavePlayAtTime(2)", last());
        idle(900);
        assertNull(heard("onAudioPlayStatus("));
        idle(200);
        assertEquals("onAudioPlayStatus('0')", last());
    }

    @Test
    public void stopPauseAndResumeControlTheClipThatPlays() throws Exception {
        open(false);
        // A 3000 ms narrow-band clip under unxin/audio lets playAudio find it by the bare name
        // "lesson". A stop at 1 s gives no end callback. A pause at 1 s holds, and a resume ends
        // 1900 to 2100 ms later with the remaining two seconds.
        Microphone.write(new File(Environment.getExternalStorageDirectory(), "unxin/audio/lesson.amr"), 3000, false);
        speech.playAudio("lesson");
        idle(1000);
        speech.stopAudio();
        idle(4000);
        assertNull(heard("onAudioPlayStatus("));
        speech.playAudio("lesson");
        idle(1000);
        speech.pauseAudio();
        idle(4000);
        assertNull(heard("onAudioPlayStatus("));
        speech.resumeAudio();
        idle(1900);
        assertNull(heard("onAudioPlayStatus("));
        idle(200);
        assertEquals("onAudioPlayStatus('0')", last());
    }

    @Test
    public void playAudioOfAClipThatIsNowhereReportsTheFailure() throws Exception {
        open(false);
        speech.playAudio("nothing");
        idle(100);
        // A bare name with no such file there is reported to the page with -1.
        assertEquals("onAudioPlayStatus('-1')", last());
    }

    // ---- the bottom popups of openAudioView

    @Test
    public void openAudioViewPlaysTheListShowsTheRankAndOpensTheRanking() throws Exception {
        open(false);
        speech.openAudioView(1, LIST, 1, url("/cms/ranking"), 3, 500);
        idle(100);
        assertTrue(heard("getWidgetHeight(").matches("getWidgetHeight\\('[1-9]\\d*'\\)"));
        // The widget height is sent exactly once, as a positive whole number.
        assertEquals(1, Page.calls.stream().filter(c -> c.startsWith("getWidgetHeight(")).count());
        assertEquals("3", text(popup(R.id.tv_list_number)));
        // "1/2" is the first of the two clips in LIST.
        assertEquals("1/2", text(popup(R.id.tv_progress_text)));
        popup(R.id.ib_play_action).performClick();
        idle(1000);
        SeekBar bar = (SeekBar) popup(R.id.pb_progress_time);
        assertTrue(bar.isEnabled());
        // The seek bar's maximum equals the first clip's 2000 ms.
        assertEquals(2000, bar.getMax());
        idle(1100);
        // The progress text moves to 2/2 before the next player is created, and 500 ms later the
        // newest player is on READING2.
        assertEquals("2/2", text(popup(R.id.tv_progress_text)));
        assertEquals(READING1, source(lastPlayer()));
        idle(500);
        assertEquals(READING2, source(lastPlayer()));
        popup(R.id.ib_list_action).performClick();
        idle(100);
        Intent ranking = shadowOf(page).getNextStartedActivity();
        assertEquals(UXinPublicWebActivity.class.getName(), ranking.getComponent().getClassName());
        assertEquals(url("/cms/ranking"), ranking.getStringExtra("url"));
        assertFalse(ranking.getBooleanExtra("webTitle", true));
    }

    @Test
    public void aRecitationRecordedInThePopupIsUploaded() throws Exception {
        open(true);
        speech.openAudioView(1, LIST, 0, "", 0);
        idle(100);
        popup(R.id.ib_record_action).performClick();
        popup(R.id.tv_beisong_action).performClick();
        // Choosing the recitation mode sends blurToggle('1', '2') and starting the take sends
        // blurToggle('1', '1'). The other mode in the next test sends '2' as the first argument.
        assertEquals("blurToggle('1', '2')", last());
        popup(R.id.ib_record_action).performClick();
        assertEquals("blurToggle('1', '1')", last());
        idle(2500);
        assertEquals("00:00:02", text(popup(R.id.tv_progress_text)));
        popup(R.id.ib_record_action).performClick();
        idle(100);
        popup(R.id.ib_record_confirm).performClick();
        popup(R.id.ib_record_play_action).performClick();
        assertTrue(source(lastPlayer()).matches("/.*\\.amr"));
        popup(R.id.btn_upload_action).performClick();
        waitForJs("getVoicePath(");
        // The upload callback's last argument '1' is the popup type given to openAudioView. The
        // listen popup, type 2, gets '2'.
        assertTrue(heard("getVoicePath(").endsWith("', '1')"));
        assertAbout(2000, served(arg()));
        // After the upload the popup is back on its play controls.
        assertTrue(popup(R.id.ib_play_action).isShown());
    }

    @Test
    public void closingTheRecordPopupAsksFirstThenGoesBackToTheList() throws Exception {
        open(false);
        speech.openAudioView(1, LIST, 0, "", 0);
        idle(100);
        popup(R.id.ib_record_action).performClick();
        popup(R.id.tv_langdu_action).performClick();
        assertEquals("blurToggle('2', '2')", last());
        popup(R.id.ib_record_action).performClick();
        idle(1500);
        popup(R.id.ib_record_action).performClick();
        idle(100);
        popup(R.id.ib_close_action).performClick();
        AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("关闭后录音文件将被删除，请确认是否关闭？", shadowOf(confirm).getTitle().toString());
        confirm.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle(100);
        // Confirming the close removes the record controls, and the list controls show again.
        assertNull(popup(R.id.ib_close_action));
        assertTrue(popup(R.id.ib_play_action).isShown());
        popup(R.id.ib_list_action).performClick();
        // With an empty ranking URL the list button shows a toast instead of opening a page.
        assertEquals("地址为空", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void hideVoiceViewWhileATakeRecordsStopsTheRecorderAndItsClock() throws Exception {
        open(false);
        speech.openAudioView(1, LIST, 0, "", 0);
        idle(100);
        popup(R.id.ib_record_action).performClick();
        popup(R.id.tv_langdu_action).performClick();
        popup(R.id.ib_record_action).performClick();
        idle(1500);
        // Hiding the view in the middle of a take must stop AmrRecorder and remove the record
        // ticker from the helper's handler, so no tick runs after the popup is gone.
        speech.hideVoiceView(1);
        idle(100);
        assertNull(popup(R.id.ib_record_action));
        assertFalse(AmrRecorder.getInstance().isRecording());
        Object helper = ReflectionHelpers.getField(speech, "scoreDialog");
        Handler clock = ReflectionHelpers.getField(helper, "handler");
        assertFalse(clock.hasCallbacks(ReflectionHelpers.getField(helper, "recordTicker")));
    }

    @Test
    public void theListenPopupRecordsEachTakeUploadsItAndShowsTheScore() throws Exception {
        open(true);
        speech.openAudioView(2, "[{\"url\":\"" + READING1 + "\"}]", 0, "", 0);
        idle(100);
        assertEquals("按住录音", text(popup(R.id.tv_progress_style1)));
        popup(R.id.ib_listen_record).performClick();
        idle(10);
        assertEquals(READING1, source(lastPlayer()));
        // Holding the button records and uploads a take of about 2000 ms with no separate confirm
        // step.
        hold(popup(R.id.ib_read_word), 2500);
        waitForJs("getVoicePath(");
        assertTrue(heard("getVoicePath(").endsWith("', '2')"));
        assertAbout(2000, served(arg()));
        popup(R.id.ib_my_record).performClick();
        assertTrue(source(lastPlayer()).matches("/.*\\.amr"));
        speech.sendScoreResult(85.5f);
        // A score of 85.5 is shown as "85".
        assertEquals("85", text(popup(R.id.tv_score_content)));
        speech.hideVoiceView(2);
        idle(100);
        assertNull(popup(R.id.ib_read_word));
    }

    @Test
    public void theScoreIsColouredByItsBand() throws Exception {
        open(false);
        speech.openAudioView(2, "[{\"url\":\"" + READING1 + "\"}]", 0, "", 0);
        idle(100);
        // Each score is paired with its expected drawable. The change from blue to green lies
        // between 89.9 and 95, and the change from red to yellow between 59.9 and 60.
        float[] scores = {95, 89.9f, 70, 60, 59.9f};
        int[] colours = {R.drawable.triangle_shape_green, R.drawable.triangle_shape_blue,
                R.drawable.triangle_shape_shallow_yellow, R.drawable.triangle_shape_yellow, R.drawable.triangle_shape_red};
        for (int i = 0; i < scores.length; i++) {
            speech.sendScoreResult(scores[i]);
            assertEquals("score " + scores[i], colours[i],
                    shadowOf(popup(R.id.v_bg_triangle).getBackground()).getCreatedFromResId());
        }
    }

    // ---- sharing

    @Test
    public void webShareOffersWeChatWhichIsNotInstalled() throws Exception {
        open(false);
        // An empty link is refused with a toast. The four-argument call then opens the share grid
        // with two entries.
        speech.webShare("", "", "");
        assertEquals("分享链接为空，无法分享", ShadowToast.getTextOfLatestToast());
        speech.webShare("春天来了", "第一课", url("/download/files/lesson1.html"), "");
        GridView grid = (GridView) popup(R.id.gv_share_list);
        assertEquals(2, grid.getAdapter().getCount());
        View friend = grid.getAdapter().getView(0, null, grid);
        assertEquals("微信好友", text(friend.findViewById(R.id.share_name)));
        grid.performItemClick(friend, 0, 0);
        // The first entry's app is not on the test device, so clicking it reports the failure and
        // closes the grid.
        assertEquals("分享失败", ShadowToast.getTextOfLatestToast());
        assertNull(popup(R.id.gv_share_list));
    }

    /** The page in the web view: it hears every javascript: call that the app makes on it. */
    @Implements(WebView.class)
    public static class Page extends ShadowWebView {
        /**
         * Static, so tests read the calls without holding the web view's shadow. It is cleared in
         * clean.
         */
        static final List<String> calls = new ArrayList<String>();

        @Implementation
        @Override
        protected void loadUrl(String url) {
            super.loadUrl(url);
            // Only javascript: URLs are kept, with the scheme stripped, e.g.
            // "javascript:onRecordStatus('0')" is kept as "onRecordStatus('0')".
            if (url.startsWith("javascript:")) {
                calls.add(url.substring("javascript:".length()));
            }
        }
    }

    /** The device's microphone: what it records for a MediaRecorder lands in the output file as AMR frames. */
    @Implements(MediaRecorder.class)
    public static class Microphone extends ShadowMediaRecorder {
        /**
         * Set in start. The clip's length is the uptime between start and stop, which idle
         * advances.
         */
        private long startedAt;

        @Implementation
        @Override
        protected void start() {
            super.start();
            startedAt = SystemClock.uptimeMillis();
        }

        @Implementation
        @Override
        protected void stop() {
            super.stop();
            try {
                // The band follows the recorder's output format: AMR_WB writes the wide-band
                // header and frames, and any other format writes narrow band.
                write(new File(getOutputPath()), SystemClock.uptimeMillis() - startedAt,
                        getOutputFormat() == MediaRecorder.OutputFormat.AMR_WB);
            } catch (IOException e) {
                throw new RuntimeException(e);
            }
        }

        /** Writes an AMR clip of the given length (20 ms frames: 12.2 kbit/s narrow or 23.85 kbit/s wide band). */
        static void write(File file, long ms, boolean wide) throws IOException {
            file.getParentFile().mkdirs();
            FileOutputStream out = new FileOutputStream(file);
            out.write((wide ? "#!AMR-WB\n" : "#!AMR\n").getBytes());
            byte[] frame = new byte[wide ? 61 : 32];
            frame[0] = (byte) (wide ? 0x44 : 0x3c);
            // One frame per full 20 ms: ms = 2010 writes 100 frames (t = 20 to 2000), and ms below
            // 20 writes only the header.
            for (long t = 20; t <= ms; t += 20) {
                out.write(frame);
            }
            out.close();
        }

        /** The length of an AMR clip (every frame is 20 ms), or -1 when it is not AMR. */
        static long lengthMs(byte[] amr) {
            // Math.min keeps arrays shorter than a header from throwing.
            boolean wide = new String(amr, 0, Math.min(9, amr.length)).equals("#!AMR-WB\n");
            // at is the offset of the first frame, or -1 when neither header matches.
            int at = wide ? 9 : new String(amr, 0, Math.min(6, amr.length)).equals("#!AMR\n") ? 6 : -1;
            int[] nb = {13, 14, 16, 18, 20, 21, 27, 32, 6, 1, 1, 1, 1, 1, 1, 1};
            int[] wb = {18, 24, 33, 37, 41, 47, 51, 59, 61, 6, 1, 1, 1, 1, 1, 1};
            long ms = at < 0 ? -1 : 0;
            while (at >= 0 && at < amr.length) {
                // Bits 3 to 6 of each frame's first byte pick an entry in the band's table, and
                // that entry moves at to the next frame. Every step adds 20 ms, so a header with
                // no frames gives 0.
                at += (wide ? wb : nb)[(amr[at] >> 3) & 15];
                ms += 20;
            }
            return ms;
        }

        /** A file's or a served url's bytes. */
        static byte[] read(String path) throws IOException {
            // Anything that does not start with "http" is read as a local file path.
            if (!path.startsWith("http")) {
                return Files.readAllBytes(new File(path).toPath());
            }
            InputStream in = new URL(path).openStream();
            try {
                return in.readAllBytes();
            } finally {
                in.close();
            }
        }

        /** How the device's player sees a file or stream: an AMR clip plays for its length; nothing else plays. */
        static ShadowMediaPlayer.MediaInfo played(DataSource source) {
            try {
                long ms = lengthMs(read((String) ReflectionHelpers.getField(source, "dataSource")));
                // Non-AMR sources get null instead of a MediaInfo, so they do not play. AMR clips
                // get their length in ms with no preparation delay.
                return ms < 0 ? null : new ShadowMediaPlayer.MediaInfo((int) ms, 0);
            } catch (IOException e) {
                return null;
            }
        }
    }
}
