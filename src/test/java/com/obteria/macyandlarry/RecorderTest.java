/*
 * Attaches an AudioRecorder to a bare button in a Robolectric activity and drives it with
 * synthetic touch events, advancing the main looper to represent time held. The callback and the
 * gesture listener only record what arrives: status codes in order, gesture names, and the last
 * clip delivered. pressAndRecord presses, lets 600 ms pass, takes the newest file in the audio
 * folder and registers a playback duration for it with ShadowMediaPlayer, which the delivered
 * duration is expected to follow. The tests cover refused permission, AMR, WAV and MP3 output,
 * presses that are too short, sliding up, and reaching the maximum length.
 */
package com.obteria.macyandlarry;

import android.Manifest;
import android.app.Activity;
import android.os.Environment;
import android.view.MotionEvent;
import android.widget.Button;
import com.obteria.macyandlarry.entity.AttachDescription;
import com.obteria.macyandlarry.util.AudioRecorder;
import com.obteria.macyandlarry.util.audio.AmrRecorder;
import com.zhijiao.lingwu.R;
import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.shadows.*;
import org.robolectric.shadows.util.DataSource;
import java.io.File;
import java.util.*;
import java.util.concurrent.TimeUnit;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.*;

/** Hold-to-talk on a button, as the chat screen and the web recording popup use it. */
@RunWith(RobolectricTestRunner.class)
public class RecorderTest {
    private Activity activity;
    private Button button;
    private AudioRecorder recorder;
    private final List<Integer> statuses = new ArrayList<Integer>();
    /**
     * Each name is appended with a trailing space, so a sequence reads like "up release ".
     */
    private String gesture = "";
    private AttachDescription finished;

    @Before
    public void setUp() {
        // Marks external storage as mounted so the recorder can create files under the external
        // storage directory, where pressAndRecord looks for them.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        button = new Button(activity);
        activity.setContentView(button);
        recorder = new AudioRecorder(activity, button, new AudioRecorder.RecordCallback() {
            public void onRecordStart() { }
            public void onRecordStop() { }
            public void onRecordTick() { }
            public void onRecordFinished(AttachDescription a) { finished = a; }
            public void onRecordStatus(int status) { statuses.add(status); }
        });
        recorder.setGestureListener(new AudioRecorder.GestureListener() {
            public void onSlideUp() { gesture += "up "; }
            public void onSlideDown() { gesture += "down "; }
            public void onRelease() { gesture += "release "; }
        });
    }

    private void grant() {
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO, Manifest.permission.WRITE_EXTERNAL_STORAGE);
    }

    private void touch(int action, float y) {
        // Every event has time 0 and x 10; only the action and y vary, and a y below 500 is read
        // as a slide up. Idling afterwards runs the work the touch posted.
        button.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, 10, y, 0));
        ShadowLooper.idleMainLooper();
    }

    private static void hold(long ms) {
        // Advances the main looper clock by ms and runs every task due in that span, which plays
        // the part of holding the press that long.
        ShadowLooper.idleMainLooper(ms, TimeUnit.MILLISECONDS);
    }

    /** Presses, waits for the recording to start and makes the clip play for durationMs; returns its file. */
    private File pressAndRecord(int durationMs) {
        touch(MotionEvent.ACTION_DOWN, 500);
        hold(600);
        File[] files = new File(Environment.getExternalStorageDirectory(), "unxin/audio").listFiles();
        Arrays.sort(files); // named by the start time
        File clip = files[files.length - 1];
        // ShadowMediaPlayer knows a data source's duration only once it is registered here; later,
        // 2300 ms comes back as a duration of "2".
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(clip.getPath()), new ShadowMediaPlayer.MediaInfo(durationMs, 0));
        return clip;
    }

    @Test
    public void refusedMicrophoneGivesStatusMinus2AndItsToast() {
        touch(MotionEvent.ACTION_DOWN, 500);
        // No permissions were granted, so the press starts a permission request for a result;
        // answering RESULT_CANCELED refuses it.
        shadowOf(activity).receiveResult(shadowOf(activity).getNextStartedActivityForResult().intent, Activity.RESULT_CANCELED, null);
        ShadowLooper.idleMainLooper();

        assertEquals(activity.getString(R.string.permission_record_refuse_for_send), ShadowToast.getTextOfLatestToast());
        assertEquals(List.of(-2), statuses);
        assertNull(finished);
    }

    @Test
    public void holdAndReleaseDeliversTheAmrClipWithItsSeconds() {
        grant();
        File clip = pressAndRecord(2300);
        assertTrue(clip.getName().endsWith(".amr"));
        assertEquals(activity.getString(R.string.record_begin), ShadowToast.getTextOfLatestToast());
        assertTrue(AmrRecorder.getInstance().isRecording());
        hold(2000);
        touch(MotionEvent.ACTION_UP, 500);

        assertFalse(AmrRecorder.getInstance().isRecording());
        assertEquals("1002 " + clip.getPath() + " 2", finished.type + " " + finished.source_url + " " + finished.duration);
        // A successful send reports no status at all.
        assertTrue(statuses.isEmpty());
    }

    @Test
    public void wavAndMp3RecordersWriteTheirOwnFiles() throws Exception {
        grant();
        ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
            public int readInByteArray(byte[] data, int offset, int size, boolean blocking) {
                // Each read blocks for 5 ms (5,000,000 ns) and returns at most 320 bytes, so the
                // recording thread receives audio at a steady rate.
                java.util.concurrent.locks.LockSupport.parkNanos(5000000);
                return Math.min(size, 320);
            }
        });
        recorder.setRecorderType(1);
        File wav = pressAndRecord(1500);
        // Lets the recording thread finish several 5 ms reads, so the file grows past the 44-byte
        // header checked below.
        Thread.sleep(50);
        touch(MotionEvent.ACTION_UP, 500);
        assertTrue(wav.getName().endsWith(".wav") && wav.length() > 44);
        assertTrue(new String(java.nio.file.Files.readAllBytes(wav.toPath()), "ISO-8859-1").startsWith("RIFF"));
        assertEquals(wav.getPath(), finished.source_url);

        recorder.setRecorderType(2);
        File mp3 = pressAndRecord(1500);
        touch(MotionEvent.ACTION_UP, 500);
        assertTrue(mp3.getName().endsWith(".mp3"));
        assertEquals(mp3.getPath(), finished.source_url);
    }

    @Test
    public void tooShortAQuickTapAndASlideUpDeliverNothing() {
        grant();
        // A 600 ms clip is released and rejected as too short, and so is a bare 200 ms tap; each
        // gives status -3.
        pressAndRecord(600);
        touch(MotionEvent.ACTION_UP, 500);
        assertEquals(activity.getString(R.string.record_time_too_short), ShadowToast.getTextOfLatestToast());

        touch(MotionEvent.ACTION_DOWN, 500);
        hold(200);
        touch(MotionEvent.ACTION_UP, 500);
        assertEquals(List.of(-3, -3), statuses);

        pressAndRecord(3000);
        // Moving to y 430 is a slide up; releasing there cancels the 3000 ms clip with no status
        // and nothing delivered.
        touch(MotionEvent.ACTION_MOVE, 430);
        touch(MotionEvent.ACTION_UP, 430);
        assertFalse(AmrRecorder.getInstance().isRecording());
        assertEquals(List.of(-3, -3), statuses);
        assertNull(finished);
        assertTrue(gesture.contains("up release"));
    }

    @Test
    public void reachingTheMaximumSendsTheClipWithStatusMinus4() {
        grant();
        // With the maximum set to 2, the held clip reaches it and is sent without a release, with
        // duration "2" and status -4; the later release adds no status.
        recorder.setMaxDuration(2);
        pressAndRecord(2000);
        hold(2000);

        assertEquals("最大录音时间到", ShadowToast.getTextOfLatestToast());
        assertEquals("2", finished.duration);
        assertEquals(List.of(-4), statuses);
        touch(MotionEvent.ACTION_UP, 500);
        assertEquals(List.of(-4), statuses);
    }
}
