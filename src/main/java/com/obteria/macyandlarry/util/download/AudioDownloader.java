/*
 * Downloads a batch of audio files, described by a JSON list, one at a time into the audio cache
 * directory. It shows a shared progress dialog and reports the end of the batch to a
 * DownloadCallback. startDownload parses the JSON, drops entries whose url already exists locally,
 * sums the declared sizes, shows the dialog and starts the first pending file. Each success marks
 * that file done, and after a 150 ms delay a handler message starts the next pending file or
 * finishes the batch. Progress, counts and the current file live in fields of a lazily created
 * singleton, so a new startDownload replaces the state of any batch in progress.
 * downloadSingleFile fetches one url without the dialog or the batch fields.
 */
package com.obteria.macyandlarry.util.download;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.widget.Toast;

import com.google.gson.reflect.TypeToken;
import com.obteria.macyandlarry.entity.FileInfo;
import com.obteria.macyandlarry.pojo.ResFileEntity;
import com.obteria.macyandlarry.util.FileDownloader;
import com.obteria.macyandlarry.util.FileUtil;
import com.obteria.macyandlarry.util.Logger;
import com.obteria.macyandlarry.util.StringUtil;
import com.obteria.macyandlarry.widget.DownloadProgressDialog;
import com.vcom.common.utils.GsonUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class AudioDownloader {
    /**
     * Created on first use by getInstance and kept afterwards.
     */
    private static AudioDownloader instance;

    /**
     * Context of the screen that started the current batch; used for toasts and to decide whether
     * the cached dialog can be reused.
     */
    private Context context;
    private FileDownloader downloader = FileDownloader.getInstance();

    private DownloadProgressDialog progressDialog;
    private List<FileInfo> fileList;
    /**
     * Sum of the declared sizes of the pending files, set by resetProgress; stays 0 when no file
     * gave a size.
     */
    private long totalSize = 0;
    /**
     * Number of files completed in the current batch, shown next to the percentage.
     */
    private int finishedCount = 0;
    /**
     * Declared sizes of the completed files, used as the base that the current file's bytes are
     * added to.
     */
    private long downloadedSize = 0;
    private DownloadCallback callback;
    /**
     * File most recently passed to downloadFile; onSuccess marks it done, so it must be set before
     * each download starts.
     */
    private FileInfo currentFile;

    /**
     * Message 0 closes the dialog (sent by cancel) and message 1 moves the batch on after a file
     * finishes.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 0:
                    if (progressDialog != null && progressDialog.isShowing()) {
                        progressDialog.dismiss();
                    }
                    break;
                
                case 1:
                    finishIfDone();
                    break;
            }
            super.handleMessage(msg);
        }
    };

    public static AudioDownloader getInstance() {
        if (instance == null) {
            instance = new AudioDownloader();
        }
        return instance;
    }

    /**
     * Maps parsed entries to FileInfo objects created with false, and keeps only those whose url
     * is not already a local file. Returns null for null or empty input, and an empty list when
     * every file is already local; startDownload handles both cases the same way.
     */
    private List<FileInfo> toFileInfos(List<ResFileEntity> resFileEntities) {
        List<FileInfo> fileInfos = null;
        if (resFileEntities != null && resFileEntities.size() > 0) {
            fileInfos = new ArrayList<FileInfo>();
            for (ResFileEntity fb : resFileEntities) {
                FileInfo fi = new FileInfo(false);
                fi.setFileFormat(fb.format);
                fi.setFileName(fb.name);
                try {
                    // A missing or empty size, or the literal string "null", counts as 0. A
                    // non-numeric size throws, the exception is printed, and setFilesize is not
                    // called for that entry.
                    long filezise = (TextUtils.isEmpty(fb.size) || "null".equals(fb.size)) ? 0 : Long.parseLong(fb.size);
                    fi.setFilesize(filezise);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                fi.setFilePath(fb.url);
                // Files already on disk are not queued, so they add nothing to totalSize or
                // finishedCount.
                if (!TextUtils.isEmpty(fb.url) && FileUtil.isLocalFileExists(fb.url)) {
                    Logger.warn("AudioCacheUtil: local file exist.");
                } else {
                    fileInfos.add(fi);
                }
            }
        }
        return fileInfos;
    }
    
    /**
     * The dialog is built once per context and then reused, with its file list and progress reset
     * on every batch.
     */
    private void showDownloadDialog(Context context) {
        if (progressDialog == null) {
            progressDialog = new DownloadProgressDialog(context);
            progressDialog.setCanceledOnTouchOutside(false);
        }
        progressDialog.setFileList(fileList);
        progressDialog.show();
        progressDialog.reset();
        progressDialog.setOnCancelClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                downloader.cancel();
                progressDialog.dismiss();
            }
        });

        progressDialog.setProgress(0, 0);
    }

    /**
     * Starts one fetch into the audio cache directory under the file name taken from the url. The
     * listener updates the shared batch fields, so the caller must set currentFile first, as
     * downloadNextFile does.
     */
    private void downloadFile(final String url) {
        String dirPath = FileUtil.getAudioCacheDir();
        String fileName = FileUtil.getFileNameFromUrl(url);
        downloader.download(context, url, dirPath, fileName, new FileDownloader.DownloadListener() {
            @Override
            public void onProgress(int currentSize) {
                if (progressDialog != null) {
                    // sizes may be missing, which leaves the total at zero
                    int prograss = totalSize > 0 ? (int) (((downloadedSize + currentSize) * 100) / totalSize) : 0;
                    // Example: with declared sizes 400 and 600 (total 1000), the first file done
                    // and 300 bytes of the second received, (400 + 300) * 100 / 1000 gives 70.
                    progressDialog.setProgress(prograss, finishedCount);
                }
            }

            @Override
            public void onSuccess(File file) {
                Logger.info("onSuccess url: " + url);
                // Marks the file done so that downloadNextFile skips it. The declared size is
                // added to the base, not the number of bytes actually received.
                currentFile.setUpload(true);
                downloadedSize += currentFile.getFilesize();
                finishedCount++;
                if (progressDialog != null) {
                    progressDialog.setProgress(0, finishedCount);
                }

                // The next step is posted with a 150 ms delay and goes through message 1, so
                // finishIfDone runs from the handler and not inside this listener call.
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        handler.sendEmptyMessage(1);
                    }
                }, 150);
            }

            @Override
            public void onTotalSize(int totalBytes) {
                // Only resets the display while no file has finished. totalBytes is not used,
                // because the percentage is based on declared sizes.
                if (finishedCount == 0) {
                    progressDialog.setProgress(0, 0);
                }
            }

            @Override
            public void onFailure(String reason) {
                Logger.error("reason: " + reason);
                if (progressDialog != null) {
                    progressDialog.dismiss();
                }

                // Removes the local file for this url. The batch stops here, the remaining pending
                // files are not fetched, and the callback gets -1.
                if (url != null && !url.isEmpty()) {
                    File delFile = FileUtil.getLocalFile(url);
                    FileUtil.deleteFile(delFile);
                }

                Toast.makeText(context, reason, Toast.LENGTH_SHORT).show();

                if (callback != null) {
                    callback.onFailed(-1);
                }
            }
        });
    }

    /**
     * Must run after fileList is assigned. It clears the counters and sums the declared sizes; for
     * example, sizes 400, 0 (missing) and 600 give totalSize 1000.
     */
    private void resetProgress() {
        totalSize = 0;
        finishedCount = 0;
        downloadedSize = 0;
        for (FileInfo ft : fileList) {
            totalSize += ft.getFilesize();
        }
    }

    /**
     * Starts the first file in list order that is not yet marked done and returns true. Returns
     * false when no file is left to start.
     */
    private boolean downloadNextFile() {
        boolean isStartNextDownload = false;
        for (FileInfo ft : fileList) {
            if (!ft.isUpload()) {
                currentFile = ft;
                downloadFile(ft.getFilePath());
                isStartNextDownload = true;
                break;
            }
        }
        return isStartNextDownload;
    }

    /**
     * Reached through message 1. When no file is left, it closes the dialog, shows a toast and
     * calls onComplete.
     */
    private void finishIfDone() {
        if (!downloadNextFile()) {
            progressDialog.dismiss();
            Toast.makeText(context, "下载完成", Toast.LENGTH_SHORT).show();
            if (callback != null) {
                callback.onComplete();
            }
        }
    }

    /**
     * Returns null when parsing throws; the error is logged and the exception is not rethrown.
     */
    public List<ResFileEntity> parseAudioUrls(String audioUrlList) {
        List<ResFileEntity> fileBeans = null;
        try {
            fileBeans = GsonUtil.fromJson(audioUrlList, new TypeToken<List<ResFileEntity>>(){});
        } catch (Exception e) {
            Logger.error("audioUrlParser: parser error!");
            e.printStackTrace();
        }
        return fileBeans;
    }

    /**
     * Returns false without starting when params is empty, cannot be parsed, or names no file that
     * needs downloading. The empty case makes no callback call, the unparseable case calls
     * onFailed(-1) and the nothing-to-fetch case calls onComplete, so callback is needed on those
     * paths. Returns true once the first download has been started.
     */
    public boolean startDownload(Context context, String params, DownloadCallback callback) {
        boolean isNeedDownload = false;
        if (StringUtil.isEmpty(params)) {
            Logger.error("downloadAudioFiles: params is error.");
            return isNeedDownload;
        }

        final List<ResFileEntity> fileBeans = parseAudioUrls(params);
        if (fileBeans == null) { // not a list of files
            callback.onFailed(-1);
            return isNeedDownload;
        }
        fileList = toFileInfos(fileBeans);
        if (fileList == null || fileList.size() == 0) {
            Logger.error("downloadAudioFiles: no download file.");
            callback.onComplete();
            return isNeedDownload;
        }


        // Contexts are compared by identity, so the same screen keeps its dialog instance.
        if (this.context != context) {
            progressDialog = null; // the dialog belongs to the screen that made it
        }
        this.context = context;
        this.callback = callback;
        // Must follow the fileList assignment, since it sums that list.
        resetProgress();

        showDownloadDialog(context);

        downloadNextFile();
        return true;
    }

    /**
     * Sends message 0 so that the dialog is closed by the handler, then stops the running fetch.
     */
    public void cancel() {
        if (handler != null) {
            handler.sendEmptyMessage(0);
        }

        if (downloader != null) {
            downloader.cancel();
        }
    }

    /**
     * Works apart from the batch. It calls onComplete at once when the local file already exists;
     * otherwise it downloads into the same cache directory and reports only the final result, with
     * no dialog and no progress.
     */
    public void downloadSingleFile(Context context, String url, final DownloadCallback callback) {
        File outFile = FileUtil.getLocalFile(url);
        if (FileUtil.isFileExists(outFile)) {
            callback.onComplete();
            return;
        }

        String dirPath = FileUtil.getAudioCacheDir();
        String fileName = FileUtil.getFileNameFromUrl(url);
        downloader.download(context, url, dirPath, fileName, new FileDownloader.DownloadListener() {
            @Override
            public void onProgress(int currentSize) {
            }

            @Override
            public void onSuccess(File file) {
                callback.onComplete();
            }

            @Override
            public void onTotalSize(int totalBytes) {
            }

            @Override
            public void onFailure(String reason) {
                callback.onFailed(-1);
            }
        });
    }
}
