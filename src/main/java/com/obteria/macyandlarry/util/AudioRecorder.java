/*
 * Turns press-and-hold gestures on a view into voice recordings and delivers each finished clip to
 * a RecordCallback as an attachment description. The touch listener checks record permissions on
 * touch-down, then posts messages to a Handler, and that Handler is the only place where recording
 * starts, ticks, stops or reaches its time limit. Because of this, a stop posted before the
 * delayed start message fires simply removes that start. recorderType picks the recorder singleton
 * and file format: 0 is AMR, 1 is WAV through PcmRecorder, 2 is MP3 through AmrRecorder. audioFile
 * and hasSent carry state from a start to the following stop so that a clip is sent once.
 */
package com.obteria.macyandlarry.util;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Toast;

import com.obteria.macyandlarry.activity.base.FileOpener;
import com.obteria.macyandlarry.config.PermissionConfig;
import com.obteria.macyandlarry.entity.AttachDescription;
import com.obteria.macyandlarry.util.audio.AmrRecorder;
import com.obteria.macyandlarry.util.audio.PcmRecorder;
import com.vcom.common.permission.RxPermissions;
import com.vcom.common.utils.LogUtil;
import com.zhijiao.lingwu.R;

import java.io.File;

/**
 * 
 * @Title: AudioRecorder.java
 */
public class AudioRecorder {
    private static final long startDelayMs = 300;
    /**
     * Used as the delay between touch-down and the start message, so recording begins 500 ms after
     * the finger goes down.
     */
    private static final long stopDelayMs = 500;
    /**
     * Clips measured shorter than this 1000 ms are rejected as too short.
     */
    private static final long minDurationMs = 1 * 1000;
    /**
     * Gap between onRecordTick calls while recording.
     */
    private static final long pollIntervalMs = 100;
    private static final int maxAttachments = 3;

    private Context context;
    private View touchView;
    private GestureListener gestureListener;
    private RecordCallback callback;
    /**
     * Default limit is 180 000 ms; setMaxDuration(60) makes it 60 000. When the limit elapses, the
     * clip is finished and sent without waiting for release.
     */
    public long maxDurationMs = 180 * 1000;
    private boolean recording;
    private long lastTouchTime;
    /**
     * Set when the time limit sends a clip, so the stop that follows on finger release neither
     * reports nor sends anything again.
     */
    private boolean hasSent = false;
    /**
     * Created by startRecording and cleared in finishRecording's finally block; null at stop time
     * means recording never began.
     */
    private File audioFile;
    private int recorderType = 0;
    private int bitrate = 0;
    /**
     * Message codes for handler: msgStop carries a Boolean cancel flag, and msgMaxAttach carries a
     * Boolean that decides whether its toast is shown.
     */
    private final int msgStart = 0;
    private final int msgPoll = 1;
    private final int msgStop = 2;
    private final int msgMaxDuration = 3;
    private final int msgMaxAttach = 9;
    private final int msgLimit = 5;

    public AudioRecorder(Context context, View touchView) {
        this.context = context;
        this.touchView = touchView;
        if (this.touchView != null) {
            touchView.setOnTouchListener(new RecordTouchListener());
        }
    }

    public void setRecorderType(int recorderType) {
        this.recorderType = recorderType;
    }

    public void setMaxDuration(long maxDurationSecond) {
        this.maxDurationMs = 1000 * maxDurationSecond;
    }

    /**
     * Bound to the looper of the thread that builds the recorder, so start, ticks, stop and the
     * time limit run one at a time in posting order.
     */
    @SuppressLint("HandlerLeak")
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message message) {
            switch (message.what) {
                case msgStart:
                    startRecording();
                    break;
                case msgPoll:
                    pollRecording();
                    break;
                case msgStop:
                    // A stop always finishes with autoSend false; only the time-limit case below
                    // passes true.
                    finishRecording((Boolean) message.obj, false);
                    break;
                case msgMaxDuration:
                    showToast("最大录音时间到");
                    finishRecording(false, true);
                    break;
                case msgMaxAttach:
                    handler.removeMessages(msgMaxAttach);
                    if ((Boolean) message.obj) {
                        Logger.debug("最大附件数量");
                        showToast("最多3个附件");
                    }
                    break;
                default:
                    break;
            }
        }
    };

    /**
     * Remembers where the finger went down and whether it has since slid far enough up to cancel.
     */
    private class RecordTouchListener implements View.OnTouchListener {
        private float startY;
        private boolean cancelled;

        @Override
        @SuppressLint("ClickableViewAccessibility")
        public boolean onTouch(View v, MotionEvent event) {
            return handleTouch(event);
        }

        /**
         * recording is reset on every event and only the permission result sets it true, so on the
         * dispatch path onTouch returns false. When a permission is missing, only ACTION_DOWN is
         * held back; later moves and the up still reach dispatchGesture, and that stop then finds
         * no audioFile.
         */
        private boolean handleTouch(MotionEvent event) {
            recording = false;
            boolean havePermission = true;
            RxPermissions rxPermissions = RxPermissions.getInstance(context);
            for(String p: PermissionConfig.RECORD_PERMISSIONS) {
                if(! rxPermissions.hasPermission_(p)) {
                    havePermission = false;
                }
            }
            if(havePermission||event.getAction()!=MotionEvent.ACTION_DOWN) {
                dispatchGesture(event);
            } else {
                // 跟之前获取权限的时间的间隔小于800毫秒，就不检测权限。因为短时间频繁的系统弹窗会导致系统崩溃。暂时无法解决
                if (isTooSoon()) { return recording; }
                // Stamped before the request so that a second touch-down within 800 ms skips
                // requesting again (see isTooSoon).
                lastTouchTime = System.currentTimeMillis();
                requestPermissions();
            }

            return recording;
        }

        /**
         * On denial, shows a toast and reports status -2; the granted flag is stored in recording,
         * which the touch handler returns.
         */
        private void requestPermissions(){
                RxPermissions.getInstance(context)
                        .request(PermissionConfig.RECORD_PERMISSIONS)
                        .subscribe(new rx.functions.Action1<Boolean>() {
                            @Override
                            public void call(Boolean granted) {
                                if (granted) {//授权处理
                                    LogUtil.d("所有权限允许");
                                } else {
                                    LogUtil.e("部分权限拒绝");
                                    showToastRes(R.string.permission_record_refuse_for_send);
                                    if (callback != null) {
                                        callback.onRecordStatus(-2);
                                    }
                                }
                                recording = granted;
                            }
                        });
        }

        /**
         * gestureListener is called without a null check on cancel, up and move, so
         * setGestureListener must run before the first such event. Returns false for every action.
         */
        private boolean dispatchGesture(MotionEvent event) {
            switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    cancelled = false;
                    hasSent = false;
                    startY = event.getY();
                    prepareRecording();
                    break;
                case MotionEvent.ACTION_CANCEL:
                    // A system cancel always discards the clip, whatever the finger position.
                    handler.obtainMessage(AudioRecorder.this.msgStop, true).sendToTarget();
                    gestureListener.onRelease();
                    break;
                case MotionEvent.ACTION_UP:
                    handler.obtainMessage(AudioRecorder.this.msgStop, cancelled).sendToTarget();
                    gestureListener.onRelease();
                    break;
                case MotionEvent.ACTION_MOVE:
                    float dY = event.getY() - startY;
                    // Y grows downwards, so dY <= -60 means the finger is at least 60 px above
                    // where it went down. Down at y=500 and now at y=430 gives -70 and marks the
                    // clip as cancelled; moving back to y=480 clears the mark.
                    if (dY <= -60) {
                        gestureListener.onSlideUp();
                        cancelled = true;
                    } else {
                        gestureListener.onSlideDown();
                        cancelled = false;
                    }
                    break;
            }
            return false;
        }
    }

    public void setCallback(RecordCallback callback) {
        this.callback = callback;
    }

    public void setGestureListener(GestureListener gestureListener) {
        this.gestureListener = gestureListener;
    }

    public AudioRecorder(Context context, View touchView, RecordCallback callback) {
        this.context = context;
        this.touchView = touchView;
        this.callback = callback;
        if (this.touchView != null) {
            touchView.setOnTouchListener(new RecordTouchListener());
        }
    }

    protected void showToast(String msg) {
        Toast.makeText(context, msg, Toast.LENGTH_SHORT).show();
    }

    /**
     * Asks the singleton that matches recorderType; a type other than 0, 1 or 2 reports false.
     */
    public boolean isRecording() {
        boolean flag = false;
        switch (recorderType) {
            case 0:
            case 2:
                flag = AmrRecorder.getInstance().isRecording();
                break;
            case 1:
                flag = PcmRecorder.getInstance().isRecording();
                break;
        }
        return flag;
    }

    /**
     * Posts a non-cancelling stop, so a clip that is long enough is delivered just as on finger
     * release.
     */
    public void stopRecording() {
        if (handler != null) {
            handler.obtainMessage(msgStop, false).sendToTarget();
        }
    }

    public void setBitrate(int bitrate) {
        this.bitrate = bitrate;
    }

    /**
     * onRecordStart fires at once, but the start message is posted with the 500 ms stopDelayMs
     * delay. A release before then removes it in finishRecording, so no file is ever created.
     */
    public void prepareRecording() {
        if (callback != null) {
            callback.onRecordStart();
        }
        if (handler != null) {
            handler.sendEmptyMessageDelayed(msgStart, stopDelayMs);
        }
    }

    private void startRecording() {
        try {
            // Reports -1 and returns without scheduling ticks or the time limit when external
            // storage is not mounted. The vibration call casts context to Activity, so the
            // recorder needs an Activity context; any exception is caught below and can leave
            // audioFile null.
            if (!Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
                showToastRes(R.string.no_sdcard);
                callback.onRecordStatus(-1);
                return;
            }
            FileOpener.vibrate((Activity) context, 300);
            switch (recorderType) {
                case 0:
                    // The file is named by the current time in milliseconds under /unxin/audio/.
                    // Types 0 and 2 share AmrRecorder and differ only in output mode and
                    // extension. bitrate is passed as the sample rate only when it is positive.
                    audioFile = FileUtil.createFile("/unxin/audio/", System.currentTimeMillis() + ".amr");
                    if (bitrate > 0) {
                        AmrRecorder.getInstance().setSampleRate(bitrate);
                    }
                    AmrRecorder.getInstance().setOutputMode(recorderType);
                    AmrRecorder.getInstance().startRecording(audioFile.getAbsolutePath());
                    break;
                case 1:
                    audioFile = FileUtil.createFile("/unxin/audio/", System.currentTimeMillis() + ".wav");
                    if (bitrate > 0) {
                        PcmRecorder.getInstance().setSampleRate(bitrate);
                    }
                    PcmRecorder.getInstance().startRecording(audioFile.getAbsolutePath());
                    break;
                case 2:
                    audioFile = FileUtil.createFile("/unxin/audio/", System.currentTimeMillis() + ".mp3");
                    if (bitrate > 0) {
                        AmrRecorder.getInstance().setSampleRate(bitrate);
                    }
                    AmrRecorder.getInstance().setOutputMode(recorderType);
                    AmrRecorder.getInstance().startRecording(audioFile.getAbsolutePath());
                    break;
            }
            showToastRes(R.string.record_begin);
            // The time limit and first tick are scheduled only after a successful start;
            // finishRecording removes both.
            handler.sendEmptyMessageDelayed(msgMaxDuration, maxDurationMs);
            handler.sendEmptyMessageDelayed(msgPoll, pollIntervalMs);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    protected void showToastRes(int stringResId) {
        Toast.makeText(context, context.getString(stringResId), Toast.LENGTH_SHORT).show();
    }

    private void finishRecording(boolean cancel, boolean autoSend) {
        try {
            // Removing pending messages first means a stop during the 500 ms start delay cancels
            // the start, ends the tick loop and clears the time limit. callback must be non-null
            // here, since onRecordStop is called directly.
            handler.removeMessages(msgStart);
            handler.removeMessages(msgPoll);
            handler.removeMessages(msgStop);
            handler.removeMessages(msgMaxDuration);

            callback.onRecordStop();

            switch (recorderType) {
                case 0:
                case 2:
                    AmrRecorder.getInstance().stopRecording();
                    break;
                case 1:
                    PcmRecorder.getInstance().stopRecording();
                    break;
            }
            // A cancelled clip returns right after the recorder stops, and the finally block
            // forgets the file; nothing is reported.
            if (cancel) {
                return;
            }
            // Trace: the finger goes down and comes up after 300 ms. msgStart is removed,
            // audioFile is still null, and status -3 is reported unless the time limit already
            // sent a clip.
            if (audioFile == null) {
                if (!hasSent) {
                    if (callback != null) {
                        callback.onRecordStatus(-3);
                    }
                }
                Logger.info("audioFile_ == null");
                return;
            }
            int duration = AudioUtil.getAudioDurationMs(context, audioFile.getAbsolutePath());
            Log.e("MediaRecorderUtil", "duration:" + duration);
            boolean tooShort = duration < minDurationMs;
            // A zero length, which getAudioDurationMs also returns when the file cannot be opened,
            // is treated as recording without permission: a dialog is shown and status -2 is
            // reported. This is checked before tooShort, so 0 ms never reaches the too-short
            // branch, while 800 ms gives status -3.
            if(duration == 0) {
                // 尝试弹出打开权限对话框
                 try{
                     DialogFactory.showDialog(context,context.getString(R.string.record_no_permission_title),context.getString(R.string.record_no_permission));
                 }catch (Exception e){
                     Logger.error(e.getMessage());
                 }
                if (callback != null) {
                    callback.onRecordStatus(-2);
                }
            } else if (tooShort) {
                showToastRes(R.string.record_time_too_short);
                if (callback != null) {
                    callback.onRecordStatus(-3);
                }
            } else if (autoSend) {
                hasSent = true;
                AttachDescription attachDescription = new AttachDescription();
                attachDescription.type = "1002";
                attachDescription.source_url = audioFile.getAbsolutePath();
                attachDescription.duration = AudioUtil.formatSeconds(duration);
                callback.onRecordFinished(attachDescription);
                callback.onRecordStatus(-4);
            } else if (!cancel && !hasSent) {
                hasSent = false;
                AttachDescription attachDescription = new AttachDescription();
                attachDescription.type = "1002";
                attachDescription.source_url = audioFile.getAbsolutePath();
                attachDescription.duration = AudioUtil.formatSeconds(duration);
                callback.onRecordFinished(attachDescription);
            }
        } catch (Exception e) {
            // Any failure shows a failure toast and reports -99.
            e.printStackTrace();
            showToastRes(R.string.record_failure);
            if (callback != null) {
                callback.onRecordStatus(-99);
            }
        } finally {
            // Cleared on every exit, so each stop pairs with at most one started file.
            audioFile = null;
        }
    }

    /**
     * Each tick schedules the next one, so the loop runs until finishRecording removes msgPoll.
     */
    private void pollRecording() {
        callback.onRecordTick();
        handler.sendEmptyMessageDelayed(msgPoll, pollIntervalMs);
    }

    /**
     * Status codes this class passes to onRecordStatus: -1 storage missing, -2 permission denied
     * or zero length, -3 no file or too short, -4 sent at the time limit, -99 failure.
     */
    public interface RecordCallback {
        public void onRecordStart();

        public void onRecordStop();

        public void onRecordTick();

        public void onRecordFinished(AttachDescription attachDescription);

        void onRecordStatus(int status);
    }

    public static interface GestureListener {
        public void onSlideUp();

        public void onSlideDown();

        public void onRelease();
    }

    /**
     * True only when the last permission request began less than 800 ms ago. A clock that went
     * backwards gives a non-positive delta and returns false. lastTouchTime starts at 0, so the
     * first touch is never too soon.
     */
    public boolean isTooSoon() {
        long delta = System.currentTimeMillis() - lastTouchTime;
        if (0l < delta && delta < 800) { return true; }
        return false;
    }
}
