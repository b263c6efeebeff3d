// Stand-in for the app's Vitamio player screen for mp3/mp4 (io.vov.vitamio.activity.UVideoPlayerActivity),
// which no registry serves: the same player as VideoPlayerActivity (Android's own VideoView).
package io.vov.vitamio.activity;

public class UVideoPlayerActivity extends VideoPlayerActivity {
}
