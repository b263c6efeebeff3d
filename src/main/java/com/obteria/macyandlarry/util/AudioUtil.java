/*
 * Converts audio lengths into whole-second text. getAudioDurationMs reads a file's length in
 * milliseconds through a MediaPlayer, and formatSeconds, formatAudioDuration and getDuration round
 * that length to seconds and clamp it to the range 1 to 180.
 */
package com.obteria.macyandlarry.util;

import android.content.Context;
import android.media.MediaPlayer;
import android.net.Uri;

import java.math.BigDecimal;

/**
 * 
 * @Title: AudioUtil.java
 * @Description: 音频相关辅助类
 */
public class AudioUtil {
	/**
	 * 根据时长格式化为秒
	 */
	public static String formatSeconds(int durationInMs) {
		String timeString = "";

		// Seconds are first rounded half-up to one decimal, then rint rounds half to even. So 2500
		// ms gives "2", 3500 ms gives "4", 400 ms gives "1", and 179 100 ms rounds up to 180 and
		// gives "180"; a negative input leaves "".
		final double value = durationInMs / 1000.0;
		try {
			BigDecimal b = new BigDecimal(value);
			double roundedSeconds = b.setScale(1, BigDecimal.ROUND_HALF_UP).doubleValue();
			if (roundedSeconds >= 0) {
				if (roundedSeconds < 1) {
					timeString = "1";
				} else if(Math.ceil(roundedSeconds) >= 180) {
					timeString = "180";
				} else {
					timeString = (int) Math.rint(roundedSeconds) + "";
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return timeString;
	}

	/**
	 * 根据filename来获取声音文件的时长
	 * @param filePath
	 * @return 例如 8''
	 */
	public static String formatAudioDuration(Context context, String filePath) {
		// Same rounding as formatSeconds with '' appended: 8200 ms gives "8''", and an unreadable
		// file measures 0 ms and gives "1''".
		String timeString = "";
		try {
			int durationInMs = getAudioDurationMs(context, filePath);

			final double value = durationInMs / 1000.0;
			BigDecimal b = new BigDecimal(value);
			double roundedSeconds = b.setScale(1, BigDecimal.ROUND_HALF_UP).doubleValue();
			if (roundedSeconds >= 0) {
				if (roundedSeconds < 1) {
					timeString = "1''";
				} else if(Math.ceil(roundedSeconds) >= 180) {
					timeString = "180''";
				} else {
					timeString = (int) Math.rint(roundedSeconds) + "''";
				}
			}
		} catch (NullPointerException e) {
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return timeString;
	}

	/**
	 * 根据filename来获取声音文件的时长
	 * @param context
	 * @param filePath
	 * @return 时长（毫秒）
	 */
	public static int getAudioDurationMs(Context context, String filePath) {
		int duration = 0;
		MediaPlayer player = null;
		try {
			// MediaPlayer.create returns null when the file cannot be prepared, so the
			// NullPointerException path returns 0; any player that was created is released.
			player = MediaPlayer.create(context, Uri.parse(filePath));
			duration = player.getDuration();
		} catch (NullPointerException e) {
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (player != null) {
				player.release();
			}
		}
		return duration;
	}

	/** The clip's length in whole seconds, as text (see formatSeconds). */
	public static String getDuration(Context context, String filePath) {
		return formatSeconds(getAudioDurationMs(context, filePath));
	}
}
