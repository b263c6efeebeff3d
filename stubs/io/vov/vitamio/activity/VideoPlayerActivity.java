// Stand-in for the app's Vitamio player screen (io.vov.vitamio.activity.VideoPlayerActivity), which
// no registry serves. Plays the "path" extra (a local path or a URL) with Android's own VideoView
// under the "title" extra, and returns playTime (ms spent playing), duration and currentTime (ms).
package io.vov.vitamio.activity;

import android.app.Activity;
import android.content.Intent;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.os.SystemClock;
import android.view.Gravity;
import android.widget.FrameLayout;
import android.widget.MediaController;
import android.widget.VideoView;

public class VideoPlayerActivity extends Activity {
    private VideoView videoView;
    private long playTime;
    private long playStartedAt = -1;
    private long duration;
    /** -1 until the media is prepared, so a failed load never reads as watched to the end. */
    private long currentTime = -1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        String title = getIntent().getStringExtra("title");
        if (title != null) {
            setTitle(title);
        }
        FrameLayout root = new FrameLayout(this);
        videoView = new VideoView(this);
        root.addView(videoView, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.CENTER));
        setContentView(root);
        videoView.setMediaController(new MediaController(this));
        videoView.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer mp) {
                duration = mp.getDuration();
                videoView.start();
                playStartedAt = SystemClock.elapsedRealtime();
            }
        });
        videoView.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mp) {
                currentTime = duration;
                finish();
            }
        });
        videoView.setOnErrorListener(new MediaPlayer.OnErrorListener() {
            @Override
            public boolean onError(MediaPlayer mp, int what, int extra) {
                finish();
                return true;
            }
        });
        String path = getIntent().getStringExtra("path");
        if (path == null) {
            finish();
            return;
        }
        videoView.setVideoURI(Uri.parse(path));
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (duration > 0 && !videoView.isPlaying()) {
            videoView.start();
            playStartedAt = SystemClock.elapsedRealtime();
        }
    }

    @Override
    protected void onPause() {
        stopClock();
        if (videoView.isPlaying()) {
            videoView.pause();
        }
        super.onPause();
    }

    private void stopClock() {
        if (playStartedAt >= 0) {
            playTime += SystemClock.elapsedRealtime() - playStartedAt;
            playStartedAt = -1;
        }
        if (duration > 0 && currentTime < duration) {
            currentTime = Math.max(currentTime, videoView.getCurrentPosition());
        }
    }

    @Override
    public void finish() {
        stopClock();
        Intent data = new Intent();
        data.putExtra("playTime", playTime);
        data.putExtra("duration", duration);
        data.putExtra("currentTime", currentTime);
        setResult(RESULT_OK, data);
        super.finish();
    }
}
