/*
 * Plays one voice clip at a time through a fresh MediaPlayer per call, and mirrors playback on an
 * image button. playFrom stops any earlier player, prepares the new one asynchronously and shows
 * the animated icon; onPrepared seeks and starts. onCompletion, onError and explicit calls all end
 * in stop, which releases the player and restores the still icon. The prepared and paused flags
 * gate every call that needs a prepared player, and currentSource lets a second play of the same
 * clip act as a stop. The DownloadCallback listener hears only about completion and failure.
 */
package com.obteria.macyandlarry.util;

import android.content.Context;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.Drawable;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.widget.ImageButton;

import com.obteria.macyandlarry.util.download.DownloadCallback;

/**
 * Plays one voice clip (local path, url, or path on the file server) with MediaPlayer. While it plays, the given button shows
 * the animated icon; afterwards the still one. Playing the clip that is playing stops it.
 */
public class VoicePlayer implements MediaPlayer.OnPreparedListener, MediaPlayer.OnCompletionListener,
        MediaPlayer.OnErrorListener {

    private final Context context;
    private MediaPlayer player;
    /**
     * Set only in onPrepared and cleared in stop; stop, seek, pause and the position getters touch
     * the player only while it is true, because MediaPlayer allows those calls only after
     * preparation.
     */
    private boolean prepared;
    private boolean paused;
    /**
     * Kept until onPrepared, because seeking has to wait until the clip is prepared.
     */
    private int startMs;
    /**
     * Path of the last clip passed to playFrom; stop leaves it set, and only resetState clears it.
     */
    private String currentSource;
    private ImageButton button;
    /**
     * A value of 0 for either icon makes showIcon skip that change.
     */
    private int stillIcon;
    private int animIcon;
    private DownloadCallback listener;

    public VoicePlayer(Context context) {
        this.context = context;
    }

    public void setIconResources(int stillIcon, int animIcon) {
        this.stillIcon = stillIcon;
        this.animIcon = animIcon;
    }

    public void setListener(DownloadCallback listener) {
        this.listener = listener;
    }

    public void play(String path, ImageButton iconButton) {
        playFrom(path, iconButton, 0);
    }

    public void playFrom(String path, ImageButton iconButton, int startMs) {
        // Toggle: the same path while isPlaying (which also counts a clip still loading) stops it
        // instead of restarting it. Example: calling play with the same path twice returns after
        // stop on the second call, with the still icon shown.
        if (path != null && path.equals(currentSource) && isPlaying()) {
            stop();
            return;
        }
        // Releases the earlier player and resets the flags; button still refers to the previous
        // clip's button here, so that button gets its still icon back.
        stop();
        currentSource = path;
        button = iconButton;
        this.startMs = startMs;
        try {
            player = new MediaPlayer();
            player.setAudioStreamType(AudioManager.STREAM_MUSIC);
            // Listeners are attached before prepareAsync, so a preparation error reaches onError.
            player.setOnPreparedListener(this);
            player.setOnCompletionListener(this);
            player.setOnErrorListener(this);
            // A server-relative path (a sent or received chat clip) is fetched from the file server.
            player.setDataSource(path.startsWith("/") && !new java.io.File(path).exists()
                    ? UrlUtils.join(AppConfig.getInstance().getFileServerUrl(), path) : path);
            // Preparation runs asynchronously, so a url source doesn't block the caller; playback
            // begins in onPrepared.
            player.prepareAsync();
            showIcon(animIcon);
        } catch (Exception e) {
            e.printStackTrace();
            // Releases the half-built player; -1 tells the listener that setup failed, rather than
            // passing a MediaPlayer error code.
            stop();
            if (listener != null) {
                listener.onFailed(-1);
            }
        }
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        prepared = true;
        // For example, a startMs of 1500 starts playback 1.5 s into the clip; 0 or a negative
        // value starts at the beginning.
        if (startMs > 0) {
            mp.seekTo(startMs);
        }
        mp.start();
    }

    @Override
    public void onCompletion(MediaPlayer mp) {
        stop();
        if (listener != null) {
            listener.onComplete();
        }
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        stop();
        if (listener != null) {
            listener.onFailed(what);
        }
        // Returning true marks the error as handled, so MediaPlayer does not also call
        // onCompletion and the listener is not told twice.
        return true;
    }

    public void stop() {
        if (player != null) {
            try {
                // stop() is called only on a prepared player; the try makes sure release still
                // runs if it throws.
                if (prepared) {
                    player.stop();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            player.release();
            player = null;
        }
        prepared = false;
        paused = false;
        showIcon(stillIcon);
    }

    public void pause() {
        if (player != null && prepared && player.isPlaying()) {
            player.pause();
            paused = true;
        }
    }

    public void resume() {
        if (player != null && prepared && paused) {
            player.start();
            paused = false;
        }
    }

    /** Forgets the current clip, so that playing it again starts it instead of stopping it. */
    public void resetState() {
        currentSource = null;
    }

    /** True from play until the clip ends or is stopped (also while it is still loading), but not while paused. */
    public boolean isPlaying() {
        // While the clip is preparing, player.isPlaying() is false, so !prepared counts loading as
        // playing; once the clip is prepared, the player's own state decides.
        return player != null && !paused && (!prepared || player.isPlaying());
    }

    public boolean isPrepared() {
        return prepared;
    }

    public String getCurrentSource() {
        return currentSource;
    }

    public int getCurrentPosition() {
        return player != null && prepared ? player.getCurrentPosition() : 0;
    }

    public int getDuration() {
        return player != null && prepared ? player.getDuration() : 0;
    }

    public void seekTo(int ms) {
        if (player != null && prepared) {
            player.seekTo(ms);
        }
    }

    private void showIcon(int resId) {
        // With no button yet, or an icon left at 0, the image stays as it is.
        if (button == null || resId == 0) {
            return;
        }
        button.setImageResource(resId);
        Drawable d = button.getDrawable();
        // An animation-list drawable does not run by itself, so it is started here once it has
        // been set.
        if (d instanceof AnimationDrawable) {
            ((AnimationDrawable) d).start();
        }
    }
}
