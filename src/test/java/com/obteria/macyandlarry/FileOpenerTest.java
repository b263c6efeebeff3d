/*
 * Runs FileOpener's static helpers from a web page opened on StandInServer: open-or-download
 * prompts for media, document downloads with a progress dialog, the messages shown when no viewer
 * app exists, and the screens and tab broadcasts it starts. Before each test the server is reset
 * and the resource directory emptied, so a file downloaded earlier cannot make a later open skip
 * its download. started polls until the page has started an activity and then takes it; click
 * presses a button of the latest alert and idles the looper.
 */
package com.obteria.macyandlarry;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;

import com.obteria.macyandlarry.activity.ImageViewPagerActivity;
import com.obteria.macyandlarry.activity.RecommendDetail;
import com.obteria.macyandlarry.activity.base.FileOpener;
import com.obteria.macyandlarry.activity.messages.GalleryActivity;
import com.obteria.macyandlarry.activity.messages.GifActivity;
import com.obteria.macyandlarry.entity.Message;
import com.obteria.macyandlarry.util.FileUtil;
import com.zhijiao.lingwu.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.*;

import java.io.File;
import java.util.List;

import io.vov.vitamio.activity.VideoPlayerActivity;
import standin.StandInServer;

import static android.content.DialogInterface.*;
import static com.obteria.macyandlarry.WebPages.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** FileOpener's jobs, run from an open web page as its bridge and downloads run them. */
@RunWith(RobolectricTestRunner.class)
public class FileOpenerTest {
    private Activity page;

    @Before
    public void openPage() throws Exception {
        StandInServer.start();
        StandInServer.reset();
        FileUtil.clearDirectory(FileUtil.getResourceDir());
        page = open(url("/points/index"));
    }

    private Intent started() throws Exception {
        // peek leaves the intent in the queue; only the following get takes it.
        AppRunner.waitUntil(() -> shadowOf(page).peekNextStartedActivity() != null);
        return shadowOf(page).getNextStartedActivity();
    }

    private void click(int button) {
        alert().getButton(button).performClick();
        ShadowLooper.idleMainLooper();
    }

    @Test
    public void mediaIsStreamedOrDownloadedThenOpened() throws Exception {
        String clip = url("/download/files/clip.mp4");
        FileOpener.openMediaOrPrompt(page, clip);
        click(BUTTON_POSITIVE); // 打开, in the system's player
        Intent view = started();
        assertEquals(clip, view.getDataString());
        assertEquals("video/mp4", view.getType());
        FileOpener.openWithPrompt(page, clip, "第一课.mp4");
        click(BUTTON_NEGATIVE); // 下载, under the caller's name
        // The download is saved in the resource directory under the name passed in, then opened
        // through a file uri.
        assertEquals("file://" + FileUtil.getResourceDir() + "第一课.mp4", started().getDataString());
        assertTrue(new File(FileUtil.getResourceDir(), "第一课.mp4").length() > 0);

        FileOpener.openMediaOrPrompt(page, clip);
        click(BUTTON_NEGATIVE); // 下载, under the url's name
        // Without a name, the file is saved at the url's cached path.
        assertEquals("file://" + FileUtil.getCachedPath(clip), started().getDataString());
        FileOpener.openMediaOrPrompt(page, clip);
        // Once that cached file exists, openMediaOrPrompt opens it at once, with no prompt.
        assertEquals("a cached file opens at once", "file://" + FileUtil.getCachedPath(clip), started().getDataString());
        FileOpener.openVideoPlayer(page, "录像", "/sdcard/a.3gp");
        assertEquals(VideoPlayerActivity.class.getName(), started().getComponent().getClassName());
    }

    @Test
    public void documentDownloadsUnderTheCallersNameOrFailsWithAToast() throws Exception {
        FileOpener.openCachedOrDownload(page, url("/download/files/lesson1.txt"), "第一课.txt");
        // A progress dialog shows while downloading and is no longer showing once the file is
        // opened.
        assertTrue(ShadowDialog.getLatestDialog() instanceof ProgressDialog);
        Intent view = started();
        assertEquals(new File(FileUtil.getResourceDir(), "第一课.txt").getPath(), view.getData().getPath());
        assertEquals("text/plain", view.getType());
        assertFalse(ShadowDialog.getLatestDialog().isShowing());

        String missing = url("/download/files/missing.pdf");
        // A missing file ends in a failure toast, and no file is left at its cached path.
        FileOpener.downloadAndOpen(page, missing);
        AppRunner.waitUntil(() -> "资源打开失败，请您重试或联系客服400-1234567".equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(new File(FileUtil.getCachedPath(missing)).exists());
    }

    @Test
    public void withoutAViewerAppTheUserIsToldToInstallOne() {
        // With checkActivities on, starting an intent that no activity resolves throws
        // ActivityNotFoundException, so each helper falls back to an install prompt.
        shadowOf(page.getApplication()).checkActivities(true);
        FileOpener.openMediaFile(page, "file:///sdcard/a.mp3");
        assertEquals("请安装多媒体软件", message(alert()));
        FileOpener.openFile(page, new File("/sdcard/a.doc"), "doc");
        assertEquals("请安装Office软件", message(alert()));
    }

    @Test
    public void opensTheAppsOtherScreensAndSendsTheTabBroadcasts() throws Exception {
        Message msg = new Message();
        msg.source_image_url = url("/download/files/a.jpg");
        FileOpener.openImageViewer(page, 0, msg, 0);
        Intent viewer = started();
        assertEquals(ImageViewPagerActivity.class.getName(), viewer.getComponent().getClassName());
        // The viewer receives the message's image url as the first entry of its image_data list.
        assertEquals(msg.source_image_url, ((List<com.obteria.macyandlarry.entity.ImageDetailEntity>)
                viewer.getSerializableExtra("image_data")).get(0).url);
        FileOpener.openGallery(page);
        assertEquals(GalleryActivity.class.getName(), started().getComponent().getClassName());
        FileOpener.openGifViewer(page);
        assertEquals(GifActivity.class.getName(), started().getComponent().getClassName());
        msg.detail = new Message.Detail();
        FileOpener.openRecommendDetail(page, msg);
        Intent detail = started();
        assertEquals(RecommendDetail.class.getName(), detail.getComponent().getClassName());
        // The detail screen gets the message itself as forward_msg.
        assertEquals(msg.source_image_url, ((Message) detail.getSerializableExtra("forward_msg")).source_image_url);
        FileOpener.installApk(page, new File("/sdcard/u.apk"));
        assertEquals("application/vnd.android.package-archive", started().getType());

        FileOpener.setContactsTabVisible(page, true);
        FileOpener.notifyChatTab(page);
        FileOpener.notifyTabChecked(page, R.id.main_tab_chat);
        FileOpener.refreshChatList(page, 2);
        List<Intent> sent = shadowOf(page.getApplication()).getBroadcastIntents();
        // The last four broadcasts, in the order of the four calls above.
        sent = sent.subList(sent.size() - 4, sent.size());
        assertEquals("1", sent.get(0).getStringExtra("isshow"));
        assertEquals("main_tab_chat", sent.get(1).getStringExtra("info"));
        assertEquals(R.id.main_tab_chat, sent.get(2).getIntExtra("checkedId", 0));
        assertEquals(2, sent.get(3).getIntExtra("pageNum", 0));
        // The extension match ignores case: "教案.PDF" gets the pdf icon, and an empty name gets -1.
        assertEquals(R.drawable.ico_pdf, FileOpener.getFileIconRes("教案.PDF"));
        assertEquals(-1, FileOpener.getFileIconRes(""));
    }
}
