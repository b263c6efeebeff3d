/*
 * Records voice clips through AudioRecorder and hands the result to a RecordListener, in one of
 * two modes. In single mode, show opens a bottom dialog with a running timer, and confirm or
 * cancel closes it. In multi mode no dialog is shown; each finished clip is appended to a queue
 * and merged into one AMR file. Recorder callbacks and the timer Runnable share elapsedSeconds,
 * attachment and the views bound from the dialog window.
 */
package com.obteria.macyandlarry.util;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.os.Handler;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.TextView;

import com.obteria.macyandlarry.entity.AttachDescription;
import com.obteria.macyandlarry.util.audio.AmrRecorder;
import com.obteria.macyandlarry.util.audio.AudioMerger;
import com.zhijiao.lingwu.R;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class VoiceRecordPopup implements View.OnClickListener, AudioRecorder.RecordCallback, AudioRecorder.GestureListener {
    private Context context;
    private AlertDialog dialog;
    private RecordListener listener;
    /**
     * Seconds shown by the timer; reset to 0 whenever single-mode recording stops, finishes or is
     * cancelled.
     */
    private int elapsedSeconds = 0;
    private TextView timeView;
    private TextView bottomTipView;
    private VoicePlayer voicePlayer;
    private AudioRecorder voiceRecorder;
    private AttachDescription attachment;
    private ImageButton recordButton;
    private TextView cancelView;
    private TextView tipView;
    /**
     * Passed unchanged to AudioRecorder.setRecorderType on each startRecorder.
     */
    private int recordMode = 0;
    private boolean multiMode = false; // 单条语音。
    /**
     * Multi mode only: paths of clips waiting to be merged; after a good merge it holds just the
     * merged file.
     */
    private List<String> sourceUrls;
    private int sampleRate = 0; // 录音音频采样率。
    /**
     * In seconds. Multi mode sets it to 1800 and nothing sets it back.
     */
    private int maxDuration = 180; // 录音最大时长

    /**
     * Leaves context and dialog null; dismiss and isShowing check for a null dialog.
     */
    public VoiceRecordPopup() {
    }

    public VoiceRecordPopup(Context context) {
        this.context = context;
        dialog = new AlertDialog.Builder(context).create();
    }

    public VoiceRecordPopup(Context context, RecordListener listener) {
        this.context = context;
        this.listener = listener;
        dialog = new AlertDialog.Builder(context).create();
    }

    /**
     * Must run after the layout is set on the window, since the views are looked up in it.
     */
    private void bindViews(Window window) {
        cancelView = (TextView) window.findViewById(R.id.tv_record_cancel);
        TextView confirmView = (TextView) window.findViewById(R.id.tv_record_confirm);
        timeView = (TextView) window.findViewById(R.id.tv_record_time);
        tipView = (TextView) window.findViewById(R.id.tv_record_tip);
        bottomTipView = (TextView) window.findViewById(R.id.tv_record_bottom_tip);
        recordButton = (ImageButton) window.findViewById(R.id.ib_voice_record);
        cancelView.setOnClickListener(this);
        confirmView.setOnClickListener(this);
    }

    /**
     * Does nothing until startRecorder has created a recorder.
     */
    private void prepareRecording() {
        if (voiceRecorder != null) {
            voiceRecorder.prepareRecording();
        }
    }

    private void startRecorder() {
        // A new recorder is built on each call, tied to recordButton.
        voiceRecorder = new AudioRecorder(context, recordButton);
        if (voiceRecorder.isRecording()) {
            // Stops the shared AmrRecorder instance if the new recorder reports that recording is
            // still going.
            AmrRecorder.getInstance().stopRecording();
        }
        voiceRecorder.setRecorderType(recordMode);
        voiceRecorder.setCallback(this);
        voiceRecorder.setGestureListener(this);
        if (sampleRate > 0) // 设置采样率。
            voiceRecorder.setBitrate(sampleRate);
        if (multiMode) {
            maxDuration = 60 * 30; // 设置录音总的最大时长。
            voiceRecorder.setMaxDuration(maxDuration); // 每次录音最大时长。
            if (sourceUrls == null) { // 录音资源队列。
                sourceUrls = new ArrayList<>();
            }
        } else {
            // Single mode starts each session empty; multi mode keeps the queue so clips add up.
            reset();
        }

    }

    /**
     * Clears the queue but keeps its list object.
     */
    public void reset() {
        elapsedSeconds = 0;
        attachment = null;
        if (sourceUrls != null) sourceUrls.clear();
    }

    @Override
    public void onRecordFinished(AttachDescription attachment) {
        if (!multiMode) {
            // Stops the timer, as onRecordStop does, in case the recording ended without that
            // call.
            handler.removeCallbacks(timerTask);
            elapsedSeconds = 0;
        }
        if (attachment != null) {
            this.attachment = attachment;
            Log.e("RecordPopupWindowUtil", attachment.getDuration());
            if (multiMode) { // 多条语音。
                // Appends the new clip and merges the whole queue. If the merge works, the queue
                // becomes just the merged file, so the next clip is merged onto it, and the
                // attachment takes the merged file's length in seconds (no timer runs in this mode).
                // If the merge fails, the queue keeps every clip and the attachment keeps this
                // clip's path and length.
                sourceUrls.add(this.attachment.source_url);
                File file = AudioMerger.mergeAmrFiles(context, sourceUrls);
                if (file != null && file.exists()) {
                    this.attachment.source_url = file.getAbsolutePath();
                    this.attachment.duration = Long.toString(Math.round(
                            AudioUtil.getAudioDurationMs(context, file.getAbsolutePath()) / 1000.0));
                    sourceUrls.clear();
                    sourceUrls.add(file.getAbsolutePath());
                }
                // listener is called without a null check, so multi mode needs one set.
                listener.onVolumeChanged(0); // 重置显示语音总时长。
            }
        }
    }

    public void setListener(RecordListener listener) {
        this.listener = listener;
    }

    public void setMultiMode(Boolean mode) {
        multiMode = mode;
    }

    @Override
    public void onRecordStatus(int status) {
        // Passes the recorder's status straight to the listener as a volume value.
        listener.onVolumeChanged(status);
    }

    public void stopRecorder() {
        if (voiceRecorder != null) {
            voiceRecorder.stopRecording();
        }

    }

    public void setRecordMode(int recordMode) {
        this.recordMode = recordMode;
    }

    @Override
    public void onRecordStart() {
        if (voicePlayer == null) {
            voicePlayer = new VoicePlayer(context);
        }
        // Stops any playback before the recording starts.
        voicePlayer.stop();
        if (!multiMode) {
            recordButton.setBackgroundResource(R.drawable.record_press);
            bottomTipView.setVisibility(View.VISIBLE);
            bottomTipView.setText("松开结束");
            // Posting starts the first tick at once, so the display shows 00:00:00 right away.
            handler.post(timerTask);
        }
    }

    public void setSampleRate(int sampleRate) {
        this.sampleRate = sampleRate;
    }


    @Override
    public void onRecordStop() {
        if (!multiMode) {
            bottomTipView.setVisibility(View.INVISIBLE);
            handler.removeCallbacks(timerTask);
            elapsedSeconds = 0;
        }
    }

    @Override
    public void onRecordTick() {

    }

    @Override
    public void onSlideUp() {
    }

    @Override
    public void onSlideDown() {
    }

    @Override
    public void onRelease() {
        // Uses views set only by bindViews, which runs in single mode.
        recordButton.setBackgroundResource(R.drawable.record_over);
        tipView.setText("按住说话");
    }

    public String getSourceUrl() {
        // Null once confirm, cancel or reset has cleared the attachment.
        return attachment != null ? attachment.source_url : null;
    }

    public void show() {
        if (multiMode) {
            // Multi mode records without showing the dialog.
            dialog.hide();
            startRecorder();
            prepareRecording();
        } else {
            // The dialog is shown before its window gets content, since the layout and window
            // settings go onto the window of the dialog as shown.
            dialog.show();
            Window w = dialog.getWindow();
            if (w != null) {
                w.setContentView(R.layout.bottom_record_popwindow);
                w.setGravity(Gravity.BOTTOM);
                w.setWindowAnimations(R.style.DialogStyle);
                w.setBackgroundDrawable(new ColorDrawable(0));
                WindowManager.LayoutParams lp = w.getAttributes();
                lp.width = FrameLayout.LayoutParams.MATCH_PARENT;
                // Assignment replaces all window flags with dim-behind only.
                lp.flags = WindowManager.LayoutParams.FLAG_DIM_BEHIND;
                lp.dimAmount = 0.5f;
                w.setAttributes(lp);
                bindViews(w);
                startRecorder();
                // This replaces the listener set in bindViews. Cancel then drops the recorded clip
                // and closes the dialog, without the rest of the cancel branch of onClick.
                cancelView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        attachment = null;
                        dismiss();
                    }
                });
            }
        }
    }

    /**
     * dismiss() takes the dialog's window away, so none is left with a finished screen; the dialog
     * object stays, so show can show it again.
     */
    public void dismiss() {
        if (dialog != null && dialog.isShowing()) {
            dialog.dismiss();
        }
    }

    public boolean isShowing() {
        return dialog != null && dialog.isShowing();
    }

    @Override
    public void onClick(View v) {
        // Both branches end in the dialog.dismiss below.
        switch (v.getId()) {
            case R.id.tv_record_confirm: {
                // The attachment may be null if nothing was recorded; the listener gets it as it
                // is.
                listener.onRecordComplete(attachment);
                attachment = null;
                break;
            }
            case R.id.tv_record_cancel: {
                voiceRecorder.stopRecording();
                handler.removeCallbacks(timerTask);
                elapsedSeconds = 0;
                attachment = null;
                break;
            }
            default:
                break;
        }
        dialog.dismiss();
    }

    public interface RecordListener {

        void onRecordComplete(AttachDescription attach);

        void onVolumeChanged(int db);
    }

    /**
     * new Handler() binds to the looper of the thread that builds this object, so the timer runs
     * on that thread.
     */
    private Handler handler = new Handler();
    private Runnable timerTask = new Runnable() {
        @SuppressLint("SetTextI18n")
        @Override
        public void run() {
            // Stops ticking once past maxDuration. At 180 it shows 00:03:00, moves to 181, and the
            // next run posts nothing, so the display stays there. Example: 75 seconds gives "00:0"
            // + 1 + ":" + "15" = "00:01:15"; 5 seconds gives "00:00:05".
            if (elapsedSeconds <= maxDuration) {
                String text = "00:0"
                        + (elapsedSeconds / 60)
                        + ":"
                        + (elapsedSeconds % 60 >= 10 ? "" + elapsedSeconds % 60
                        : "0" + elapsedSeconds % 60);
                timeView.setText(text);
                ++elapsedSeconds;
                handler.postDelayed(timerTask, 1000L);
            }
        }
    };

}
