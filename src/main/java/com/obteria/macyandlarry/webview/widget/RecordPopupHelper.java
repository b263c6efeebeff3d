/*
 * Builds and drives bottom-of-screen popups that play a list of audio clips, record the user's
 * voice and upload the recording. show() parses the clip URL list, resets player and recorder,
 * then builds or reuses the main popup for the requested state. Taps move between popups: the play
 * state's record button opens a type chooser, a choice opens the recording popup, and confirming
 * opens the prepared popup whose upload returns to the play state. All popups share one
 * VoicePlayer, one AudioRecorder, the mode field and a Handler whose per-second runnables update
 * progress and the recording timer. Events go out through WidgetEventListener, and the player
 * reports clip completion back through the DownloadCallback methods.
 */
package com.obteria.macyandlarry.webview.widget;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.drawable.ColorDrawable;
import android.os.Handler;
import android.support.v4.util.ArrayMap;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.obteria.macyandlarry.activity.base.BaseActivity;
import com.obteria.macyandlarry.entity.AttachDescription;
import com.obteria.macyandlarry.entity.UploadResultEntity;
import com.obteria.macyandlarry.net.upload.MultipartUploader;
import com.obteria.macyandlarry.parser.UploadResultParser;
import com.obteria.macyandlarry.pojo.ResFileEntity;
import com.obteria.macyandlarry.util.AudioRecorder;
import com.obteria.macyandlarry.util.Logger;
import com.obteria.macyandlarry.util.StringUtil;
import com.obteria.macyandlarry.util.VoicePlayer;
import com.obteria.macyandlarry.util.audio.AudioMerger;
import com.obteria.macyandlarry.util.download.AudioDownloader;
import com.obteria.macyandlarry.util.download.DownloadCallback;
import com.obteria.macyandlarry.webview.entity.WidgetEvent;
import com.zhijiao.lingwu.R;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;

/**
 * 音频播放、录音及上传的弹出层
 */
public class RecordPopupHelper implements DownloadCallback {
    /**
     * Mode values: PLAYING (0) and LISTEN (2) use the main popup, while RECORDING (11) and
     * RECORD_PREPARED (13) use recordPopup.
     */
    private static final int WIDGET_STATE_PLAYING = 0;
    /**
     * Threshold in show(): a main popup built while mode is below 10 (PLAYING or LISTEN) is
     * rebuilt when the requested state differs, so a popup is never rebuilt on the strength of a
     * recording-state mode of 11 or 13.
     */
    private static final int WIDGET_MAX_Q = 10;
    /**
     * Recording limit in seconds used when segments are merged (segmentMode); 1800 s is 30
     * minutes.
     */
    private static final int MAX_READ_PERIOD = 1800;//秒
    /**
     * Starting recording limit, 180 s; only setupRecorder in segment mode replaces it, with
     * MAX_READ_PERIOD.
     */
    private static final int DEFULT_RECORD_TIME = 3 * 60;//秒
    private static final int WIDGET_STATE_LISTEN = 2;
    private static final int WIDGET_STATE_RECORDING = 11;
    /**
     * Built with the no-argument constructor, so it posts to the looper of the thread that created
     * this helper; every ticker and delayed playback below runs there.
     */
    Handler handler = new Handler();
    private PopupWindow mainPopup;//播放弹出层
    private PopupWindow recordPopup;//录音弹出层
    private PopupWindow typePopup;//背诵和朗读选择弹出层
    private Context context;//activity上下文
    private WidgetEventListener listener;
    //录音控制
    private AudioRecorder recorder;
    /**
     * Last finished recording reported by the recorder; getRecordPath() reads its source_url, so a
     * null here means the confirm and play-my-recording buttons report a missing file.
     */
    private AttachDescription attachment;
    /**
     * Segment paths to merge in segment mode; after each merge it holds only the merged file, so
     * the next segment is appended to it.
     */
    private List<String> sourcePaths;//录音源文件，只存路径
    /**
     * Seconds shown by recordTicker; in segment mode it is not cleared between segments, so it
     * counts the total across all of them.
     */
    private int elapsedSeconds = 0;
    private int maxSeconds = DEFULT_RECORD_TIME;
    /**
     * Runs once per second while recording, showing the elapsed time and then reposting itself; it
     * stops on its own once elapsedSeconds passes maxSeconds, e.g. at 181 when the limit is 180,
     * and is otherwise removed with removeCallbacks.
     */
    Runnable recordTicker = new Runnable() {
        @Override
        public void run() {
            if (elapsedSeconds > maxSeconds) {
                return;
            }
            String timeText = StringUtil.formatDuration(elapsedSeconds);
            setHintText(timeText);
            elapsedSeconds++;
            // Self-reposting keeps the one-second cadence; every path that ends recording must
            // remove this callback or the hint text keeps counting.
            handler.postDelayed(recordTicker, 1000);
        }
    };
    //播放控制
    private boolean playing = false;
    /**
     * Last positive position in milliseconds reported by the player; togglePlay treats a value
     * above zero as a paused clip that can resume.
     */
    private int playPosition = 0;
    /**
     * Clips parsed from sourceUrl; currentIndex indexes into it and the play button is enabled
     * only when it is non-empty.
     */
    private List<ResFileEntity> resFiles = new ArrayList<ResFileEntity>();
    //播放器
    private VoicePlayer player;
    /**
     * Refreshes the seek bar and time text every second until cancelTimers removes it.
     */
    Runnable progressTicker = new Runnable() {
        @Override
        public void run() {
            updateProgress();
            handler.postDelayed(progressTicker, 1000);
        }
    };
    //auto play
    private int currentIndex = 0;
    /**
     * Pause between clips in auto-play; zero or negative plays the next clip at once.
     */
    private long delayMillis = 0;//下一音频自动播放延时
    /**
     * Posted by playCurrentDelayed; the playing check skips the clip when the user paused or the
     * player was reset during the delay.
     */
    Runnable autoPlayRunnable = new Runnable() {
        @Override
        public void run() {
            if (playing) {
                String path = resFiles.get(currentIndex).url;
                startPlayback(path, null);
            }
        }
    };
    //VIEW
    private ImageButton playButton;
    private ImageButton recordActionButton;
    private ImageButton recordConfirmButton;//录音确认按钮
    private ImageButton recordPlayButton;//录音播放按钮
    private ImageButton listenButton, myRecordButton, readWordButton;//跟读模式下的按钮
    private TextView progressText;
    private TextView listNumberView;
    private TextView hintText;
    private SeekBar progressBar;
    private LinearLayout progressLayout;
    //显示得分
    private RelativeLayout scoreLayout;
    private TextView scoreText;
    private View triangleView;
    /**
     * Kept so that re-showing the play state after a chooser or recording popup closes can reload
     * the same clips.
     */
    private String sourceUrl;//音频地址
    private int listNumber = 0;//排行榜名次
    /**
     * True in the play state and false in LISTEN; setupRecorder reads it to choose between merging
     * segments and uploading each recording directly.
     */
    private boolean segmentMode = true;

    public RecordPopupHelper(Context context, WidgetEventListener listener) {
        this.context = context;
        this.listener = listener;
    }

    /**
     * state picks the popup (one of the WIDGET_STATE values), mode is a progress flag where any
     * non-zero value shows the progress bar, url is the clip list and number the rank shown on the
     * rank label.
     */
    public void show(View parent, int state, int mode, String url,
                       int number) {
        // An open recording popup is closed first so only one bottom popup is visible.
        if (recordPopup != null && recordPopup.isShowing()) {
            recordPopup.dismiss();
            recordPopup = null;
        }
        // With an existing popup of the same state the views are kept and only refilled below.
        if (mainPopup == null) {
            mainPopup = createPopup(context, parent, state);
        } else {
            // 同一级要复用
            if (state != this.mode && this.mode < WIDGET_MAX_Q) {
                mainPopup.dismiss();
                mainPopup = createPopup(context, parent, state);
            }
        }
        // Player and recording are cleared before reset() loads the new clip list, and
        // refreshState() must follow reset() because it reads resFiles, singleFile and
        // showProgress.
        resetPlayer(true);
        // 重置recorder
        resetRecording();
        reset(state, mode, url, number);
        refreshState();
        // Once the content is measured, its height goes to the listener as WDGE_GET_DIALOGSIZE.
        reportHeightOnDraw(mainPopup.getContentView());
    }

    /**
     * Stops audio for whatever popup is current and puts its buttons back to the play icon; the
     * recording state has no case, so nothing happens there.
     */
    public void stopPlayback() {
        switch (mode) {
            // Goes through togglePlay so the position is kept and the next tap on play resumes
            // rather than restarts.
            case WIDGET_STATE_PLAYING:
                togglePlay(true);
                break;
            case WIDGET_STATE_LISTEN:
                if (player != null) {
                    player.stop();
                }
                if (listenButton != null) {
                    listenButton
                            .setImageResource(R.drawable.selecter_listen_action);
                }
                if (myRecordButton != null) {
                    myRecordButton
                            .setImageResource(R.drawable.selecter_play_small_action);
                }
                break;
            case WIDGET_STATE_RECORD_PREPARED:
                if (player != null) {
                    player.stop();
                }
                if (recordPlayButton != null) {
                    recordPlayButton.setImageResource(R.drawable.selecter_play_action);
                }
                break;
            default:
                break;
        }
    }

    // renew state
    private void reset(final int state, final int mode, String url, final int number) {
        // The incoming state becomes the current mode and the progress flag is derived from the
        // mode argument; for example show(parent, 0, 1, url, 3) sets mode 0 and showProgress true.
        this.mode = state;
        this.showProgress = mode != 0;
        if (!TextUtils.isEmpty(url)) {
            this.sourceUrl = url;
            AudioDownloader downloader = new AudioDownloader();
            // The downloader splits the URL string into clip entries; a null result becomes an
            // empty list so later size() checks stay valid.
            resFiles = downloader.parseAudioUrls(url);
            if (resFiles == null) {
                resFiles = new ArrayList<ResFileEntity>();
            }
            currentIndex = 0;
        } else {
            sourceUrl = null;
            resFiles.clear();
        }
        // Zero or one clip counts as single: the text then shows time as "mm:ss/mm:ss" instead of
        // the clip index "i/N".
        singleFile = resFiles.size() > 1 ? false : true;
        listNumber = number;
    }

    private void refreshState() {
        switch (mode) {
            case WIDGET_STATE_PLAYING:
                segmentMode = true;
                // A rank of zero or less hides the label but keeps its space (INVISIBLE, not
                // GONE).
                if (listNumber > 0) {
                    listNumberView.setText(String.valueOf(listNumber));
                    listNumberView.setVisibility(View.VISIBLE);
                } else {
                    listNumberView.setVisibility(View.INVISIBLE);
                }
                // With no clips the play button is disabled, which keeps togglePlay from indexing
                // an empty list.
                playButton.setEnabled(resFiles != null && resFiles.size() > 0 ? true : false);
                if (!showProgress) {
                    progressLayout.setVisibility(View.GONE);
                } else {
                    if (!singleFile) {
                        progressText.setText("1/" + resFiles.size());
                    }
                    // Seeking stays disabled until togglePlay starts playback.
                    setSeekEnabled(false);
                    // The seeking flag set here keeps updateProgress from moving the thumb while
                    // the user drags it; the jump happens only on release.
                    progressBar
                            .setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

                                @Override
                                public void onStopTrackingTouch(SeekBar seekBar) {
                                    player.seekTo(seekBar.getProgress());
                                    seeking = false;
                                }

                                @Override
                                public void onStartTrackingTouch(SeekBar seekBar) {
                                    seeking = true;
                                }

                                @Override
                                public void onProgressChanged(SeekBar seekBar, int progress,
                                                               boolean fromUser) {
                                }
                            });
                }

                break;
            case WIDGET_STATE_LISTEN:
                if (myRecordButton != null) {
                    myRecordButton
                            .setEnabled(TextUtils.isEmpty(getRecordPath()) ? false
                                    : true);
                }
                // LISTEN records without merging, so each finished recording is uploaded on its
                // own.
                segmentMode = false;
                listenButton.setImageResource(R.drawable.selecter_listen_action);
                hintText.setText(R.string.wgt_press_record);
                myRecordButton
                        .setImageResource(R.drawable.selecter_play_small_action);
                myRecordButton.setEnabled(false);
                // Clears any recording left from an earlier popup so the play-my-recording button
                // has nothing to play.
                resetRecording();
                break;
            default:
                break;
        }
    }

    /**
     * Replaces any open chooser with a new one of the given style.
     */
    private void showControlPopup(final View parent, final int style) {
        if (typePopup != null) {
            typePopup.dismiss();
            typePopup = null;
        }
        typePopup = createPopup(context, parent, style);
    }

    /**
     * Builds the content for the style, then sizes and places the window; with a null parent
     * nothing is built and null is returned.
     */
    private PopupWindow createPopup(final Context context, final View parent,
                                    final int style) {
        PopupWindow popup = null;
        if(parent != null) {
            popup = new PopupWindow();
            View view = createPopupView(context, parent, style);
            popup.setContentView(view);
            popup.setTouchable(true);
            // A transparent ColorDrawable gives the window a background without any visible
            // colour.
            popup.setBackgroundDrawable(new ColorDrawable(0));
            // The four state popups fill the screen width at the bottom and leave focus with the
            // page, so touches outside do not close them.
            switch (style) {
                case WIDGET_STATE_PLAYING:
                case WIDGET_STATE_LISTEN:
                case WIDGET_STATE_RECORDING:
                case WIDGET_STATE_RECORD_PREPARED:
                    popup.setWidth(ViewGroup.LayoutParams.MATCH_PARENT);
                    popup.setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
                    popup.setFocusable(false);
                    popup.setOutsideTouchable(false);
                    popup.showAtLocation(parent, Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0, 0);
                    break;
                // Style 14, the one showControlPopup uses for typePopup, is a small focusable
                // window that closes on an outside touch and dims the activity while open.
                case 14:
                    popup.setWidth(ViewGroup.LayoutParams.WRAP_CONTENT);
                    popup.setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
                    popup.setFocusable(true);
                    popup.setOutsideTouchable(true);
                    popup.setOnDismissListener(new PopupWindow.OnDismissListener() {

                        @Override
                        public void onDismiss() {
                            setWindowAlpha(1.0f);
                            // A plain dismiss (outside touch) returns to the play state with the
                            // same clips and rank; the two choice buttons set suppressDismiss
                            // first so moving on to recording does not bring the main popup back.
                            if (!suppressDismiss) {
                                int prog = showProgress ? 1 : 0;
                                show(parent, WIDGET_STATE_PLAYING, prog, sourceUrl, listNumber);
                            }
                            // Cleared after every dismiss so the next chooser starts in the
                            // plain-dismiss behaviour.
                            suppressDismiss = false;
                        }
                    });
                    setWindowAlpha(0.5f);
                    // Anchored 20 px from the left and 300 px up from the bottom of the parent's
                    // window.
                    popup.showAtLocation(parent, Gravity.BOTTOM | Gravity.LEFT, 20, 300);
                    break;
                default:
                    break;
            }
        }
        return popup;
    }

    /**
     * Inflates the layout for the state and wires its buttons; the view fields filled here are
     * what refreshState, onComplete and the tickers update later.
     */
    private View createPopupView(final Context context, final View parent,
                                 final int state) {
        View view = null;
        switch (state) {
            case WIDGET_STATE_PLAYING:// 当做排行榜
                view = LayoutInflater.from(context).inflate(
                        R.layout.widget_record_play_layout, null);
                // Opens the style-14 chooser on top of the play popup.
                view.findViewById(R.id.ib_record_action).setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        showControlPopup(parent, 14);
                    }
                });
                // Stops playback before handing control to the listener with WDGE_PAIHANGBANG.
                view.findViewById(R.id.ib_list_action).setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        resetPlayer(false);
                        dispatchEvent(WidgetEvent.WDGE_PAIHANGBANG, null);
                    }
                });
                listNumberView = (TextView) view.findViewById(R.id.tv_list_number);
                playButton = (ImageButton) view.findViewById(R.id.ib_play_action);
                playButton.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        // Passing the current playing flag as the stop argument makes the button a
                        // toggle: true pauses, false starts or resumes.
                        togglePlay(playing);
                    }
                });

                progressLayout = (LinearLayout) view.findViewById(R.id.rl_progress_style2);
                progressText = (TextView) view.findViewById(R.id.tv_progress_text);
                progressBar = (SeekBar) view.findViewById(R.id.pb_progress_time);
                break;
            // The same layout as the prepared state, with the confirm area hidden and the timer
            // and record controls shown.
            case WIDGET_STATE_RECORDING:// 录音按钮
                view = LayoutInflater.from(context).inflate(
                        R.layout.widget_recording_layout, null);
                view.findViewById(R.id.ll_record_ok).setVisibility(View.GONE);
                view.findViewById(R.id.rl_progress_style1).setVisibility(
                        View.VISIBLE);
                view.findViewById(R.id.ll_record_action).setVisibility(
                        View.VISIBLE);
                recordActionButton = (ImageButton) view.findViewById(R.id.ib_record_action);
                recordActionButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (recorder != null) {
                            // One button both starts and stops; confirm is disabled while
                            // recording and enabled after, so an unfinished take cannot be
                            // confirmed.
                            if (recorder.isRecording()) {//停止录制
                                recordActionButton.setImageResource(R.drawable.selecter_record_big_action);
                                recorder.stopRecording();
                                // In recite mode the listener hears WDGE_BEISONG with 1 when
                                // recording starts and 2 when it stops.
                                if (TYPE_RECITE == readMode) {
                                    dispatchEvent(WidgetEvent.WDGE_BEISONG, 2);
                                }
                                recordConfirmButton.setEnabled(true);
                            } else {//开始录制
                                recordActionButton.setImageResource(R.drawable.selecter_pause_action);
                                recorder.prepareRecording();
                                if (TYPE_RECITE == readMode) {
                                    dispatchEvent(WidgetEvent.WDGE_BEISONG, 1);
                                }
                                recordConfirmButton.setEnabled(false);
                            }
                        } else {
                            Logger.error("record isn't prepared!");
                        }
                    }
                });
                // Closing drops the recording, so it goes through a confirmation dialog first.
                view.findViewById(R.id.ib_close_action).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        showCloseConfirm(context, new ConfirmCallback() {
                            @Override
                            public void onConfirm() {
                                if (recorder != null) {
                                    recorder.stopRecording();
                                }
                                handler.removeCallbacks(recordTicker);
                                elapsedSeconds = 0;
                                // Dropping the attachment means getRecordPath() returns null from
                                // here on.
                                attachment = null;
                                // Does nothing unless recordPopup is non-null; otherwise it
                                // re-shows the play state.
                                reopenRecordPopup(parent, WIDGET_STATE_PLAYING);
                                if (TYPE_RECITE == readMode) {
                                    dispatchEvent(WidgetEvent.WDGE_BEISONG, 2);
                                }
                            }
                        });
                    }
                });
                // Needs a finished recording (attachment set by onRecordFinished) before moving to
                // the prepared popup.
                recordConfirmButton = (ImageButton) view.findViewById(R.id.ib_record_confirm);
                recordConfirmButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (!TextUtils.isEmpty(getRecordPath())) {
                            if (TYPE_RECITE == readMode) {
                                dispatchEvent(WidgetEvent.WDGE_BEISONG, 2);
                            }
                            showRecordPopup(parent, WIDGET_STATE_RECORD_PREPARED);
                        } else {
                            Toast.makeText(context, "缺少录音文件", Toast.LENGTH_LONG).show();
                        }
                    }
                });
                // Starts disabled; it is enabled by stopping, by onRecordStop, by onRecordStatus
                // and by a finished recording.
                recordConfirmButton.setEnabled(false);
                hintText = (TextView) view.findViewById(R.id.tv_progress_text);
                // A new recorder is made each time this view is built; segmentMode at this moment
                // decides merging, and from the play state it is true.
                setupRecorder(parent, null);
                break;
            case WIDGET_STATE_LISTEN:
                view = LayoutInflater.from(context).inflate(
                        R.layout.widget_score_layout, null);
                readWordButton = (ImageButton) view.findViewById(R.id.ib_read_word);
                hintText = (TextView) view.findViewById(R.id.tv_progress_style1);
                // The same read-word button is also passed to the recorder as its second
                // constructor argument.
                View tip = view.findViewById(R.id.ib_read_word);
                listenButton = (ImageButton) view.findViewById(R.id.ib_listen_record);
                // Plays or stops the source clip; if the recording is playing instead, that is
                // stopped first and its icon reset, so one player serves both buttons.
                listenButton.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        // getSourcePath returns a URL only in LISTEN, giving the first parsed
                        // clip.
                        if (!TextUtils.isEmpty(getSourcePath(state))) {
                            //不是当前播放文件
                            if (!getSourcePath(state).equals(player
                                    .getCurrentSource())
                                    && player.isPlaying()) {
                                // After this stop isPlaying() is false, so the next check starts
                                // the source clip rather than stopping again.
                                player.stop();
                                myRecordButton
                                        .setImageResource(R.drawable.selecter_play_small_action);
                            }
                            if (player.isPlaying()) {
                                player.stop();
                                listenButton
                                        .setImageResource(R.drawable.selecter_listen_action);
                            } else {
                                startPlayback(getSourcePath(state), null);
                                listenButton
                                        .setImageResource(R.drawable.selecter_pause_small_action);
                                // clipType records which button started playback so onComplete
                                // resets the right icon.
                                clipType = 0;
                            }
                        } else {
                            Toast.makeText(RecordPopupHelper.this.context, "未找到音频文件", Toast.LENGTH_SHORT).show();
                        }
                    }
                });
                myRecordButton = (ImageButton) view.findViewById(R.id.ib_my_record);
                // Mirror of the source button for the user's own recording, with clipType 1.
                myRecordButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (!TextUtils.isEmpty(getRecordPath())) {
                            if (!getRecordPath().equals(
                                    player.getCurrentSource())
                                    && player.isPlaying()) {
                                player.stop();
                                listenButton
                                        .setImageResource(R.drawable.selecter_listen_action);
                            }
                            if (player.isPlaying()) {
                                player.stop();
                                myRecordButton
                                        .setImageResource(R.drawable.selecter_play_small_action);
                            } else {
                                startPlayback(getRecordPath(), null);
                                myRecordButton
                                        .setImageResource(R.drawable.selecter_pause_small_action);
                                // 1 marks the user's recording as the clip in the player.
                                clipType = 1;
                            }
                        } else {
                            Toast.makeText(RecordPopupHelper.this.context, "未找到录音文件",
                                    Toast.LENGTH_SHORT).show();
                        }

                    }
                });
                // Built after the two buttons so the recorder callbacks can change their icons.
                setupRecorder(parent, tip);
                scoreLayout = (RelativeLayout) view
                        .findViewById(R.id.rl_score_layout);
                triangleView = view.findViewById(R.id.v_bg_triangle);
                scoreText = (TextView) view.findViewById(R.id.tv_score_content);
                break;
            // Shows the confirm area only: play the take, upload it, or close.
            case WIDGET_STATE_RECORD_PREPARED:
                view = LayoutInflater.from(context).inflate(
                        R.layout.widget_recording_layout, null);
                view.findViewById(R.id.ll_record_ok).setVisibility(View.VISIBLE);
                view.findViewById(R.id.rl_progress_style1).setVisibility(View.GONE);
                view.findViewById(R.id.ll_record_action).setVisibility(View.GONE);
                // Uploads the single (possibly merged) file that attachment points to.
                view.findViewById(R.id.btn_upload_action).setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        uploadRecording(parent, getRecordPath());
                    }
                });
                recordPlayButton = (ImageButton) view.findViewById(R.id.ib_record_play_action);
                recordPlayButton.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        // Toggles on whatever the shared player is doing; onComplete restores the
                        // play icon in this state.
                        if (player.isPlaying()) {
                            player.stop();
                            recordPlayButton
                                    .setImageResource(R.drawable.selecter_play_action);
                        }else {
                            startPlayback(getRecordPath(),null);
                            recordPlayButton
                                    .setImageResource(R.drawable.selecter_pause_action);
                        }
                    }
                });
                view.findViewById(R.id.tv_close_widget).setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        // Unlike closing while recording, this returns to the play state without a
                        // confirmation dialog.
                        reopenRecordPopup(parent, WIDGET_STATE_PLAYING);
                    }
                });
                break;
            case 14:
                view = LayoutInflater.from(context).inflate(
                        R.layout.widget_recordtype_layout, null);
                // Each new chooser starts from a plain-dismiss state.
                suppressDismiss = false;
                view.findViewById(R.id.tv_beisong_action).setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        // Set before dismiss because dismissing runs the dismiss listener, which
                        // would otherwise re-show the main popup.
                        suppressDismiss = true;
                        typePopup.dismiss();
                        // Recite mode makes the recording popup send WDGE_BEISONG start and stop
                        // events.
                        readMode = TYPE_RECITE;
                        resetState();
                        dispatchEvent(WidgetEvent.WDGE_BEISONG, 2);
                        showRecordPopup(parent, WIDGET_STATE_RECORDING);
                    }
                });
                view.findViewById(R.id.tv_langdu_action).setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        // Same order as the recite choice: flag, dismiss, then switch to the
                        // recording popup.
                        suppressDismiss = true;
                        typePopup.dismiss();
                        // Read mode sends no start or stop events while recording.
                        readMode = TYPE_READ;
                        resetState();
                        dispatchEvent(WidgetEvent.WDGE_LANGDU, 2);
                        showRecordPopup(parent, WIDGET_STATE_RECORDING);
                    }
                });
                break;
            default:
                break;
        }
        return view;
    }

    /**
     * Requires the context to be an Activity; used to dim (0.5) and restore (1.0) the whole window
     * around the chooser.
     */
    private void setWindowAlpha(float value) {
        WindowManager.LayoutParams params = ((Activity) context).getWindow()
                .getAttributes();
        params.alpha = value;
        ((Activity) context).getWindow().setAttributes(params);
    }

    /**
     * Switches to one of the recording popups: both other popups are closed and the player reset
     * so nothing keeps playing underneath.
     */
    private void showRecordPopup(View parent, int style) {
        // mode changes before the popup is built so recorder callbacks and onComplete act on the
        // new state.
        mode = style;
        if (recordPopup != null) {
            recordPopup.dismiss();
            recordPopup = null;
        }
        if (mainPopup != null) {
            mainPopup.dismiss();
            mainPopup = null;
        }
        resetPlayer(true);
        recordPopup = createPopup(context, parent, style);
    }

    private void setSeekEnabled(boolean enabled) {
        if (progressBar != null) {
            progressBar.setEnabled(enabled);
        }
    }

    //得到播放文件路径
    private String getSourcePath(int state) {
        // Only LISTEN has a source clip to compare with; in any other state this returns null.
        String path = null;
        if (WIDGET_STATE_LISTEN == state) {
            path = resFiles != null && resFiles.size() > 0 ? resFiles.get(0).url : null;
        }
        return path;
    }

    // 重新绘制录音弹框
    private void reopenRecordPopup(View parent, int state) {
        // Only acts when a recording popup exists; with none open the call does nothing.
        if (recordPopup != null) {
            recordPopup.dismiss();
            recordPopup = null;
            // mode is set to the target state first. show then sees the same state and keeps a
            // main popup if one still exists.
            mode = state;
            // Any non-zero progress flag passed to show() means visible, so 1 or 0 reproduces the
            // earlier setting.
            int prog = showProgress ? 1 : 0;
            show(parent, mode, prog, sourceUrl, listNumber);
        }
    }

    /**
     * The dialog is kept in confirmDialog so its cancel button and dismissAll can close it.
     */
    private void showCloseConfirm(Context context,
                                  final ConfirmCallback callback) {
        confirmDialog = new AlertDialog.Builder(context, AlertDialog.THEME_HOLO_LIGHT)
                .setTitle("关闭后录音文件将被删除，请确认是否关闭？")
                .setPositiveButton(R.string.alert_dialog_ok,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                callback.onConfirm();
                            }
                        })
                .setNegativeButton(R.string.alert_dialog_cancel,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Cancel only closes the dialog; the recording and popup stay as
                                // they are.
                                confirmDialog.dismiss();
                            }
                        }).create();
        confirmDialog.show();
    }

    /**
     * Clears counters and segments but, unlike resetRecording, neither stops the recorder nor
     * removes the ticker.
     */
    public void resetState() {
        elapsedSeconds = 0;
        attachment = null;
        if (sourcePaths != null) {
            sourcePaths.clear();
        }
    }

    private void setHintText(String text) {
        if (hintText != null) {
            hintText.setText(text);
        }
    }

    /**
     * One-shot listener: it removes itself before reporting, so the height is sent once per show
     * even though pre-draw runs on every frame.
     */
    private void reportHeightOnDraw(final View view) {
        view.getViewTreeObserver().addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {
            @Override
            public boolean onPreDraw() {
                view.getViewTreeObserver().removeOnPreDrawListener(this);
                int h = view.getMeasuredHeight();
                Logger.verbose("Dialog height: " + h);
                dispatchEvent(WidgetEvent.WDGE_GET_DIALOGSIZE, h);
                // Returning true lets this frame draw as usual.
                return true;
            }
        });
    }

    /**
     * Without a listener, events are dropped.
     */
    private void dispatchEvent(WidgetEvent filter, Object param) {
        if (listener != null) {
            listener.onWidgetEvent(filter, param);
        }
    }

    /**
     * Creates the recorder and wires its callbacks; with segmentMode true it raises the limit to
     * 1800 s and starts an empty segment list, otherwise it clears recording state.
     */
    private void setupRecorder(final View parent, View tip) {
        recorder = new AudioRecorder(context, tip);
        recorder.setRecorderType(0);
        recorder.setCallback(new AudioRecorder.RecordCallback() {

            @Override
            public void onRecordTick() {
            }

            @Override
            public void onRecordStop() {
                // In segment mode the counter is kept so the next segment continues from the
                // current total.
                if (!segmentMode) {
                    elapsedSeconds = 0;
                }
                handler.removeCallbacks(recordTicker);
                if (recordConfirmButton != null) {
                    recordConfirmButton.setEnabled(true);
                }
            }

            @Override
            public void onRecordStart() {
                // Starting a recording stops any playback so the microphone does not pick up the
                // player.
                if (player != null) {
                    player.stop();
                }
                if (listenButton != null) {
                    listenButton
                            .setImageResource(R.drawable.selecter_listen_action);
                }
                // post rather than postDelayed shows 0 at once and then counts each second.
                handler.post(recordTicker);
            }

            @Override
            public void onRecordStatus(int type) {
                // Only the recording popup has these buttons; in other modes this callback changes
                // nothing.
                if (WIDGET_STATE_RECORDING == mode) {
                    if (recordActionButton != null && recordConfirmButton != null) {
                        recordActionButton.setImageResource(R.drawable.selecter_record_big_action);
                        recordConfirmButton.setEnabled(true);
                    }
                }
            }

            @Override
            public void onRecordFinished(AttachDescription entity) {
                // The ticker is removed before the result is handled so the shown time stops at
                // the recording length.
                handler.removeCallbacks(recordTicker);
                if (!segmentMode) {
                    elapsedSeconds = 0;
                }
                if (entity != null) {
                    attachment = entity;
                    Log.e("RecordPopupWindowUtil", attachment.getDuration());
                    // Segment mode appends the new file and merges all segments, e.g. paths [M1,
                    // B] give a file M2; the attachment then points at M2 with the running total
                    // as duration, and the list becomes [M2].
                    if (segmentMode) {
                        sourcePaths.add(attachment.source_url);
                        // If the merge returns null or a missing file, the attachment keeps the
                        // latest segment alone and the list still holds every segment.
                        File file = AudioMerger.mergeAmrFiles(context, sourcePaths);
                        if (file != null && file.exists()) {
                            attachment.source_url = file.getAbsolutePath();
                            // elapsedSeconds is the total across all segments because segment mode
                            // never clears it between takes.
                            attachment.duration = Long.toString(elapsedSeconds);
                            sourcePaths.clear();
                            sourcePaths.add(file.getAbsolutePath());
                        }
                    } else {
                        //直接上传
                        uploadRecording(parent, attachment.source_url);
                    }
                    if (myRecordButton != null) {
                        myRecordButton.setImageResource(R.drawable.selecter_play_small_action);
                        myRecordButton.setEnabled(true);
                    }
                    if (recordConfirmButton != null) {
                        recordConfirmButton.setEnabled(true);
                    }
                }
            }
        });
        // Gesture callbacks are set but none of them act.
        recorder.setGestureListener(new AudioRecorder.GestureListener() {

            @Override
            public void onSlideUp() {
            }
            @Override
            public void onSlideDown() {
            }
            @Override
            public void onRelease() {
            }
        });
        // Reads segmentMode as set by the most recent refreshState.
        if (segmentMode) {//音频录制
            // Once raised to 1800 s here, maxSeconds stays at that value for the rest of this
            // helper's life.
            maxSeconds = MAX_READ_PERIOD;
            recorder.setMaxDuration(maxSeconds);
            if (sourcePaths == null) {
                sourcePaths = new ArrayList<String>();
            } else {
                sourcePaths.clear();
            }
        } else {
            // Without merging, counters and the attachment start empty for each new recorder.
            resetState();
        }
    }

    //获取录音路径
    public String getRecordPath() {
        // Null until a recording finishes, and again after any reset.
        return attachment != null ? attachment.source_url : null;
    }

    /**
     * Uploads one file as a multipart field named "filename" behind a loading indicator; context
     * must be a BaseActivity.
     */
    private void uploadRecording(final View parent, String filePath) {
        ((BaseActivity) context).showLoading("正在上传...");
        try {
            // A null path makes new File throw, which lands in the catch below and dismisses the
            // loading indicator.
            File file = new File(filePath);
            Map<String, File> fileParams = new ArrayMap<String, File>();
            fileParams.put("filename", file);
            MultipartUploader.upload(null, null, fileParams,
                    new Response.Listener<String>() {

                        @Override
                        public void onResponse(String s) {
                            ((BaseActivity) context).dismissLoading();
                            UploadResultParser parser = new UploadResultParser();
                            UploadResultEntity result = parser.parse(s);
                            // Only an issuc value of 1 counts as success; the listener gets the
                            // server file name and the popup returns to the play state.
                            if (result != null && result.issuc == 1) {
                                dispatchEvent(WidgetEvent.WDGE_UPLOAD_OK, result.filename);
                                reopenRecordPopup(parent, WIDGET_STATE_PLAYING);
                            } else {
                                // 原生上传失败
                                String warning = result != null ? result.getMsg() : "上传失败";
                                // Shows the server's message, or a fixed text when the response
                                // could not be parsed.
                                Toast.makeText(context, warning, Toast.LENGTH_SHORT).show();
                            }
                        }
                    }, new Response.ErrorListener() {

                        @Override
                        public void onErrorResponse(VolleyError volleyError) {
                            // 原生上传失败
                            ((BaseActivity) context).dismissLoading();
                            // Network or server error: the recording popup stays open so the
                            // upload can be tried again.
                            Toast.makeText(context, "上传失败", Toast.LENGTH_SHORT).show();
                        }
                    });

        } catch (Exception exe) {
            exe.printStackTrace();
            ((BaseActivity) context).dismissLoading();
            // Wrapping the exception gives a VolleyError whose message comes from the caught
            // exception.
            VolleyError volleyError = new VolleyError(exe);
            Toast.makeText(context, volleyError.getMessage(), Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * readMode values: recite mode sends WDGE_BEISONG events while recording, read mode sends no
     * start or stop events.
     */
    private static final int TYPE_RECITE = 0;
    private static final int TYPE_READ = 1;
    /**
     * Prepared state: a finished take that can be played back or uploaded.
     */
    private static final int WIDGET_STATE_RECORD_PREPARED = 13;
    /**
     * Set from show()'s mode argument and passed back to show() as 1 or 0 when the play state is
     * re-shown.
     */
    private boolean showProgress = false;//是否显示底部进度条
    /**
     * True while the user drags the seek bar, so updateProgress leaves the bar alone.
     */
    private boolean seeking = false;
    /**
     * Current popup state; it picks the branch in stopPlayback, onComplete and onRecordStatus.
     */
    private int mode = WIDGET_STATE_PLAYING;//当前显示的层次
    private int readMode = TYPE_RECITE;
    /**
     * 0 when LISTEN is playing the source clip, 1 when it is playing the user's recording.
     */
    private int clipType = 0;
    /**
     * Set in reset(): true for zero or one clip, which switches the text between time and clip
     * index.
     */
    private boolean singleFile = true;
    private AlertDialog confirmDialog;
    /**
     * True while a chooser choice is closing the chooser, so its dismiss listener skips re-showing
     * the play state.
     */
    private boolean suppressDismiss = false;

    //显示当前播放序号
    private void setProgressText(int state, String text) {
        // The clip index is written only in the play state, the only state whose popup has
        // progressText.
        if (state == WIDGET_STATE_PLAYING) {
            if (progressText == null) {
                Logger.error("ui components is null.");
            } else {
                progressText.setText(text);
            }
        }
    }

    /**
     * Called every second by progressTicker; a position of zero or less is ignored, so the bar
     * holds still until playback has really begun.
     */
    private void updateProgress() {
        try {
            if (player != null) {
                int curentTime = player.getCurrentPosition();
                Logger.verbose("curentTime: " + curentTime);
                if (curentTime > 0) {
                    playPosition = curentTime;
                    // The bar's range is the clip duration in milliseconds; it is updated only
                    // while the user is not dragging and once the duration is known.
                    if (progressBar != null && !seeking) {
                        if (player.getDuration() > 0) {
                            progressBar.setMax(player.getDuration());
                            progressBar.setProgress(curentTime);
                        }
                    }

                    // Multi-clip lists keep their "i/N" text, so only a single clip shows time,
                    // e.g. 65000 ms of 180000 ms gives "01:05/03:00".
                    if (progressText != null && singleFile) {
                        String text = formatTime(player.getCurrentPosition()) + "/"
                                + formatTime(player.getDuration());
                        progressText.setText(text);
                    }
                }
            }
        } catch (Exception exe) {
            exe.printStackTrace();
        }
    }

    /**
     * Milliseconds to "mm:ss": the value is treated as a time after the epoch and formatted in
     * UTC, so 65000 gives "01:05"; hours are not shown, so 3665000 also gives "01:05".
     */
    private String formatTime(int time) {
        String fmtTime;
        try {
            Date d = new Date(time);
            SimpleDateFormat sdf = new SimpleDateFormat("mm:ss");
            // Without UTC the device time zone's minute offset would shift the result.
            sdf.setTimeZone(TimeZone.getTimeZone("UTC"));
            fmtTime = sdf.format(d);
        } catch (Exception e) {
            e.printStackTrace();
            // Fallback is whole seconds, e.g. 65000 gives "65".
            fmtTime = String.valueOf(time / 1000);
        }
        return fmtTime;
    }

    /**
     * Stops the progress ticker and any pending auto-play of the next clip.
     */
    private void cancelTimers() {
        if (handler != null) {
            handler.removeCallbacks(progressTicker);
            handler.removeCallbacks(autoPlayRunnable);
        }
    }

    /**
     * Needs both views. true resets the text to "00:00/00:00" or "1/N"; false keeps a single
     * clip's duration, e.g. "01:05/03:00" becomes "00:00/03:00".
     */
    private void resetProgressDisplay(boolean resetBar) {// 切换新的音频重置进度条和文字
        if (progressBar != null && progressText != null) {
            playPosition = 0;
            progressBar.setProgress(0);
            if (resetBar) {
                if (singleFile) {
                    progressText.setText("00:00/00:00");
                } else if (resFiles != null) {
                    String fm = "1/" + resFiles.size();
                    progressText.setText(fm);
                }
            } else {
                if (singleFile) {
                    String text = progressText.getText().toString();
                    // Keeps everything after the first slash; with no slash, indexOf gives -1 and
                    // the whole old text is kept after "00:00/".
                    progressText.setText("00:00/" + text.substring(text.indexOf("/") + 1));
                } else if (resFiles != null) {
                    String fm = "1/" + resFiles.size();
                    progressText.setText(fm);
                }
            }
        }
    }

    /**
     * Plays the clip at currentIndex, after delayMillis when set.
     */
    private void playCurrentDelayed() {
        if (delayMillis > 0) {
            handler.postDelayed(autoPlayRunnable, delayMillis);
        } else {
            String path = resFiles.get(currentIndex).url;
            startPlayback(path, null);
        }
    }

    /**
     * Does nothing until resetPlayer has created the player; the second argument is passed
     * straight to VoicePlayer.play.
     */
    private void startPlayback(String path, ImageButton button) {
        if (player != null) {
            player.play(path, button);
            // The listener is set again each time, so completion and failure always reach this
            // helper.
            player.setListener(this);
            if (handler != null) {
                // Starts the per-second progress refresh for the new clip.
                handler.post(progressTicker);
            }
        }
    }

    /**
     * Creates the player on first use, otherwise stops it; then clears play flags, index, timers
     * and bar. The flag is handed to resetProgressDisplay: true clears the text, false keeps the
     * duration.
     */
    private void resetPlayer(boolean resetCapture) {
        if (player != null) {
            player.stop();
        } else {
            player = new VoicePlayer(context);
            player.setListener(this);
        }
        playing = false;
        playPosition = 0;
        // The next play starts again from the first clip.
        currentIndex = 0;
        try {
            if (playButton != null) {
                playButton.setImageResource(R.drawable.selecter_play_action);
            }
            cancelTimers();
            if (progressBar != null) {
                progressBar.setProgress(0);
                progressBar.setMax(0);
            }
            // Runs before reset() in show(), so it formats the text from the previous clip list.
            resetProgressDisplay(resetCapture);
        } catch (Exception exe) {
            exe.printStackTrace();
        }
    }

    /**
     * Stops a running recording, drops the attachment and segments, and stops the timer.
     */
    private void resetRecording() {
        if (recorder != null && recorder.isRecording()) {
            recorder.stopRecording();
        }
        attachment = null;
        elapsedSeconds = 0;
        if (handler != null) {
            handler.removeCallbacks(recordTicker);
        }
        if (sourcePaths != null) {
            sourcePaths.clear();
        }
    }

    /**
     * Shows the score badge on the UI thread, so it can be called from any thread; nothing happens
     * unless the LISTEN popup's score views exist.
     */
    public void showScore(final float score) {
        ((Activity) context).runOnUiThread(new Runnable() {

            @Override
            public void run() {
                if (scoreLayout != null && scoreText != null) {
                    try {
                        scoreLayout.setVisibility(View.VISIBLE);
                        int resId = R.drawable.triangle_shape_red;
                        // The float picks the colour and the integer part is shown: 89.7 is blue
                        // and displays "89"; 90 and above is green, and anything below 60 stays
                        // red.
                        if (score >= 90) {
                            resId = R.drawable.triangle_shape_green;
                        } else if (score >= 80 && score < 90) {
                            resId = R.drawable.triangle_shape_blue;
                        } else if (score >= 70 && score < 80) {
                            resId = R.drawable.triangle_shape_shallow_yellow;
                        } else if (score >= 60 && score < 70) {
                            resId = R.drawable.triangle_shape_yellow;
                        }
                        triangleView.setBackgroundResource(resId);
                        scoreText.setText(Integer.toString((int) score));
                    } catch (Exception exe) {
                        exe.printStackTrace();
                    }
                }
            }
        });
    }

    /**
     * Sets the pause between clips used by playCurrentDelayed.
     */
    public void setDelayMillis(long millis) {
        delayMillis = millis;
    }

    /**
     * true pauses, false starts or resumes; the seek bar is usable only while playing.
     */
    private void togglePlay(boolean stop) {
        cancelTimers();
        setSeekEnabled(!stop);
        // The icon changes only while the button is on screen.
        if (playButton != null && playButton.isShown()) {
            int resId = R.drawable.selecter_pause_action;
            if (stop) {
                resId = R.drawable.selecter_play_action;
            }
            playButton.setImageResource(resId);
        }
        if (stop) {
            player.pause();
        } else {
            // Resume only works if the player is prepared and has reported a positive position;
            // otherwise the clip at currentIndex starts from the beginning, which needs a
            // non-empty list.
            if (player.isPrepared() && playPosition > 0) {
                player.resume();
                handler.post(progressTicker);
            } else {
                String path = resFiles.get(currentIndex).url;
                startPlayback(path, null);
            }
        }
        // Updated last so the next tap passes the new value back in as the stop argument.
        playing = stop ? false : true;
    }

    @Override
    public void onComplete() {
        // In the play state, finishing a clip advances through the list: with three clips,
        // finishing index 0 moves to index 1 and shows "2/3"; finishing index 2 resets the player.
        if (mode == WIDGET_STATE_PLAYING) {
            if (resFiles.size() > 1) {
                if (currentIndex < resFiles.size() - 1) {
                    // true resets the text to "1/N" first, and setProgressText then replaces it
                    // with the real index.
                    resetProgressDisplay(true);
                    currentIndex += 1;
                    String fm = "" + (currentIndex + 1) + "/"
                            + resFiles.size();
                    setProgressText(mode, fm);
                    playCurrentDelayed();
                } else {
                    // Last clip done: false keeps the duration text and the play button returns to
                    // its play icon.
                    resetPlayer(false);
                }
            } else {
                resetPlayer(false);
            }
            if (recordPlayButton != null) {
                recordPlayButton.setImageResource(R.drawable.selecter_play_action);
            }
        } else if (WIDGET_STATE_LISTEN == mode) {
            // Only the button that started playback has its icon reset.
            if (clipType == 0) {
                listenButton
                        .setImageResource(R.drawable.selecter_listen_action);
            } else if (1 == clipType) {
                myRecordButton.setImageResource(R.drawable.selecter_play_small_action);
            }
        } else if (WIDGET_STATE_RECORD_PREPARED == mode) {
            if (recordPlayButton != null) {
                recordPlayButton.setImageResource(R.drawable.selecter_play_action);
            }
        }
    }

    /**
     * Shows the player's error code in a short toast.
     */
    @Override
    public void onFailed(int errorCode) {
        Toast.makeText(context, "播放失败: " + errorCode, Toast.LENGTH_SHORT).show();
    }

    /**
     * Closes only the chooser; its dismiss listener still re-shows the play state unless a choice
     * set suppressDismiss.
     */
    public void dismissTypePopup() {
        if (typePopup != null && typePopup.isShowing()) {
            typePopup.dismiss();
            typePopup = null;
        }
    }

    /**
     * Posts the teardown to the UI thread, so it can be called from any thread; all popups are set
     * to null, so the next show() builds a new main popup.
     */
    public void dismissAll() {
        ((Activity) context).runOnUiThread(new Runnable() {

            @Override
            public void run() {
                // Runs on the UI thread. The windows close first, then the player and the recorder are reset.
                if (mainPopup != null && mainPopup.isShowing()) {
                    mainPopup.dismiss();
                    mainPopup = null;
                }
                if (recordPopup != null && recordPopup.isShowing()) {
                    recordPopup.dismiss();
                    recordPopup = null;
                }
                if (typePopup != null && typePopup.isShowing()) {
                    typePopup.dismiss();
                    typePopup = null;
                }
                resetPlayer(true);
                resetRecording();
                // An open close-confirmation dialog is dismissed too, so it cannot fire on a popup
                // that no longer exists.
                if (confirmDialog != null && confirmDialog.isShowing()) {
                    confirmDialog.dismiss();
                    confirmDialog = null;
                }
            }
        });

    }

    /**
     * The type argument is not used; every request closes everything.
     */
    public void onCloseRequested(int type) {
        dismissAll();
    }

    /**
     * Runs only when the close-confirmation dialog's positive button is pressed.
     */
    private interface ConfirmCallback {
        void onConfirm();
    }
}
