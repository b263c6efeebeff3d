/*
 * Records microphone audio as 16-bit mono PCM into a WAV file on a background thread.
 * startRecording writes a header with a zero data length, starts AudioRecord and launches a worker
 * that appends every buffer it reads while the volatile recording flag stays true. When the worker
 * leaves its loop, it rewrites the header with the real byte count and releases the recorder and
 * the file. stopRecording clears the flag and joins the worker, and startRecording calls it first,
 * so the shared instance runs one recording at a time.
 */
package com.obteria.macyandlarry.util.audio;

import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;

import java.io.IOException;
import java.io.RandomAccessFile;

/** Records 16-bit mono PCM from the microphone with AudioRecord into a WAV file. */
public class PcmRecorder {
    private static PcmRecorder instance;
    private int sampleRate = 16000;
    /**
     * Volatile because the worker reads it in its loop while stopRecording writes it from another
     * thread.
     */
    private volatile boolean recording;
    private Thread worker;

    public static synchronized PcmRecorder getInstance() {
        if (instance == null) {
            instance = new PcmRecorder();
        }
        return instance;
    }

    public boolean isRecording() {
        return recording;
    }

    public void setSampleRate(int sampleRate) {
        this.sampleRate = sampleRate;
    }

    public synchronized void startRecording(String path) throws IOException {
        stopRecording();
        // Copied, so a later setSampleRate cannot change the rate of a recording in progress or
        // make the two headers differ.
        final int rate = sampleRate;
        int minBuf = AudioRecord.getMinBufferSize(rate, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT);
        // rate / 5 bytes is a tenth of a second of 16-bit mono audio (16000 Hz gives 3200 bytes,
        // which is 1600 samples); the platform minimum is used when it is larger.
        final int bufSize = Math.max(minBuf, rate / 5) ;
        final AudioRecord record = new AudioRecord(MediaRecorder.AudioSource.MIC, rate,
                AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT, bufSize);
        if (record.getState() != AudioRecord.STATE_INITIALIZED) {
            record.release();
            throw new IOException("microphone unavailable");
        }
        // Truncated, so that an older, longer file at the same path leaves no trailing bytes.
        final RandomAccessFile out = new RandomAccessFile(path, "rw");
        out.setLength(0);
        out.write(wavHeader(rate, 0));
        record.startRecording();
        recording = true;
        worker = new Thread(new Runnable() {
            @Override
            public void run() {
                byte[] buf = new byte[bufSize];
                int total = 0;
                try {
                    while (recording) {
                        int n = record.read(buf, 0, buf.length);
                        if (n > 0) {
                            out.write(buf, 0, n);
                            total += n;
                        }
                    }
                    // Replaces the zero-length header from startRecording. Example: 1 s at 16000
                    // Hz is 32000 data bytes, so the RIFF size becomes 32036.
                    out.seek(0);
                    out.write(wavHeader(rate, total));
                } catch (IOException e) {
                    e.printStackTrace();
                } finally {
                    try {
                        record.stop();
                    } catch (RuntimeException ignored) {
                    }
                    record.release();
                    try {
                        out.close();
                    } catch (IOException ignored) {
                    }
                }
            }
        }, "PcmRecorder");
        worker.start();
    }

    /** Stops and waits until the file is complete. */
    public synchronized void stopRecording() {
        recording = false;
        if (worker != null) {
            try {
                // Waits up to 2 s for the worker to write the final header and close the file; the
                // worker reference is dropped either way.
                worker.join(2000);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
            worker = null;
        }
    }

    private static byte[] wavHeader(int rate, int dataLen) {
        // Two bytes per sample for mono 16-bit audio.
        int byteRate = rate * 2;
        byte[] h = new byte[44];
        putText(h, 0, "RIFF");
        // RIFF chunk size: the 36 header bytes that follow this field, plus the data.
        putInt(h, 4, 36 + dataLen);
        putText(h, 8, "WAVE");
        putText(h, 12, "fmt ");
        // The format chunk is 16 bytes long; the two-byte fields below are set through their low
        // byte only, and their high bytes stay 0 from the new array.
        putInt(h, 16, 16);
        h[20] = 1;      // PCM
        h[22] = 1;      // mono
        putInt(h, 24, rate);
        putInt(h, 28, byteRate);
        h[32] = 2;      // block align
        h[34] = 16;     // bits per sample
        putText(h, 36, "data");
        putInt(h, 40, dataLen);
        return h;
    }

    private static void putText(byte[] h, int at, String s) {
        for (int i = 0; i < 4; i++) {
            h[at + i] = (byte) s.charAt(i);
        }
    }

    private static void putInt(byte[] h, int at, int v) {
        for (int i = 0; i < 4; i++) {
            // Little-endian, lowest byte first, as WAV requires; for example 16000 (0x3E80)
            // becomes 0x80, 0x3E, 0, 0.
            h[at + i] = (byte) (v >> (8 * i));
        }
    }
}
