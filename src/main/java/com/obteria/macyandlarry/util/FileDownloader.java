/*
 * Each download() call creates a Task, records it in a shared set and runs it on its own new
 * thread; nothing limits how many run at once. The Task streams the response body into the target
 * file and routes every listener call through the main-thread Handler. cancel() only raises each
 * recorded task's flag and empties the set. The workers notice the flag between chunks, and the
 * posting wrapper drops callbacks still queued.
 */
package com.obteria.macyandlarry.util;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashSet;
import java.util.Set;

/**
 * Downloads a url over HTTP into dir/fileName on a background thread; the listener is called on the
 * main thread. cancel() stops every running download (its partial file is deleted, no callback).
 */
public class FileDownloader {

    /**
     * Callbacks arrive in this order: onTotalSize once, onProgress after each written chunk, then
     * onSuccess or onFailure. An error before the body starts goes straight to onFailure.
     */
    public interface DownloadListener {
        void onTotalSize(int bytes);

        void onProgress(int bytesSoFar);

        void onSuccess(File file);

        void onFailure(String reason);
    }

    private static final FileDownloader instance = new FileDownloader();
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * Guarded by its own monitor: the caller's thread adds tasks, cancel() clears the set, and
     * each worker removes itself when it ends.
     */
    private final Set<Task> running = new HashSet<Task>();

    public static FileDownloader getInstance() {
        return instance;
    }

    public void download(Context context, String url, String dir, String fileName, DownloadListener listener) {
        Task task = new Task(url, new File(dir, fileName), listener);
        synchronized (running) {
            running.add(task);
        }
        new Thread(task, "FileDownloader").start();
    }

    public void cancel() {
        synchronized (running) {
            for (Task task : running) {
                task.cancelled = true;
            }
            running.clear();
        }
    }

    private class Task implements Runnable {
        final String url;
        final File target;
        final DownloadListener listener;
        /**
         * Volatile because cancel() sets it on the caller's thread while the worker and the
         * main-thread wrapper read it.
         */
        volatile boolean cancelled;

        Task(String url, File target, DownloadListener listener) {
            this.url = url;
            this.target = target;
            this.listener = listener;
        }

        @Override
        public void run() {
            HttpURLConnection conn = null;
            InputStream in = null;
            OutputStream out = null;
            try {
                conn = (HttpURLConnection) new URL(url).openConnection();
                conn.setConnectTimeout(AppConfig.readTimeoutMs);
                conn.setReadTimeout(AppConfig.readTimeoutMs);
                conn.setInstanceFollowRedirects(true);
                // Any status other than 200, such as 404 or 206, becomes an IOException reported
                // as "HTTP 404" and so on.
                int code = conn.getResponseCode();
                if (code != HttpURLConnection.HTTP_OK) {
                    throw new IOException("HTTP " + code);
                }
                // -1 when the server sends no length, and that value is passed on unchanged.
                final int total = conn.getContentLength();
                post(new Runnable() {
                    public void run() { listener.onTotalSize(total); }
                });
                target.getParentFile().mkdirs();
                in = conn.getInputStream();
                out = new FileOutputStream(target);
                byte[] buf = new byte[32 * 1024];
                int done = 0;
                int n;
                while ((n = in.read(buf)) > 0) {
                    // Checked once per chunk, so a cancel during a blocked read takes effect only
                    // when the read returns or times out.
                    if (cancelled) {
                        break;
                    }
                    out.write(buf, 0, n);
                    done += n;
                    final int soFar = done;
                    post(new Runnable() {
                        public void run() { listener.onProgress(soFar); }
                    });
                }
                // Closed before the cancel check, so the file can be deleted or is complete when
                // onSuccess receives it.
                out.close();
                out = null;
                if (cancelled) {
                    target.delete();
                    return;
                }
                post(new Runnable() {
                    public void run() { listener.onSuccess(target); }
                });
            } catch (final Exception e) {
                FileUtil.closeQuietly(out);
                out = null;
                // The partial file is removed on any failure; the listener gets the exception's
                // message, or its toString() when the message is null.
                target.delete();
                post(new Runnable() {
                    public void run() { listener.onFailure(e.getMessage() == null ? e.toString() : e.getMessage()); }
                });
            } finally {
                FileUtil.closeQuietly(in);
                FileUtil.closeQuietly(out);
                if (conn != null) {
                    conn.disconnect();
                }
                synchronized (running) {
                    running.remove(this);
                }
            }
        }

        /**
         * The cancelled flag is checked when the Runnable runs on the main thread, not when it is
         * posted, so callbacks queued before cancel() are dropped.
         */
        private void post(final Runnable r) {
            mainHandler.post(new Runnable() {
                public void run() {
                    if (!cancelled) {
                        r.run();
                    }
                }
            });
        }
    }
}
