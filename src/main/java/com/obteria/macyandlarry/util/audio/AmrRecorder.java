package com.obteria.macyandlarry.util.audio;

import android.media.MediaRecorder;

/**
 * Records the microphone with MediaRecorder. Output mode 0 writes AMR (narrow band at 8 kHz, wide
 * band at 16 kHz and above); mode 2 writes the compressed "mp3" clip, which the platform can only
 * encode as AAC in an MPEG-4 container.
 */
public class AmrRecorder {
    private static AmrRecorder instance;
    private MediaRecorder recorder;
    private int sampleRate = 8000;
    private int outputMode = 0;
    private boolean recording;

    public static synchronized AmrRecorder getInstance() {
        if (instance == null) {
            instance = new AmrRecorder();
        }
        return instance;
    }

    public boolean isRecording() {
        return recording;
    }

    public void setSampleRate(int sampleRate) {
        this.sampleRate = sampleRate;
    }

    public void setOutputMode(int outputMode) {
        this.outputMode = outputMode;
    }

    public synchronized void startRecording(String path) throws Exception {
        stopRecording();
        MediaRecorder r = new MediaRecorder();
        try {
            r.setAudioSource(MediaRecorder.AudioSource.MIC);
            if (outputMode == 2) {
                r.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4);
                r.setAudioEncoder(MediaRecorder.AudioEncoder.AAC);
                r.setAudioSamplingRate(sampleRate < 16000 ? 16000 : sampleRate);
            } else if (sampleRate >= 16000) {
                r.setOutputFormat(MediaRecorder.OutputFormat.AMR_WB);
                r.setAudioEncoder(MediaRecorder.AudioEncoder.AMR_WB);
                r.setAudioSamplingRate(16000);
            } else {
                r.setOutputFormat(MediaRecorder.OutputFormat.AMR_NB);
                r.setAudioEncoder(MediaRecorder.AudioEncoder.AMR_NB);
                r.setAudioSamplingRate(8000);
            }
            r.setAudioChannels(1);
            r.setOutputFile(path);
            r.prepare();
            r.start();
        } catch (Exception e) {
            r.release();
            throw e;
        }
        recorder = r;
        recording = true;
    }

    public synchronized void stopRecording() {
        if (recorder != null) {
            try {
                recorder.stop();
            } catch (RuntimeException e) {
                // stop() throws when nothing was recorded; the file is then empty
                e.printStackTrace();
            }
            recorder.release();
            recorder = null;
        }
        recording = false;
    }
}
