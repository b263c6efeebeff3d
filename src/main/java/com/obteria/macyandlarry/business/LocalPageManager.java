/*
 * Keeps the teaching-app web pages unpacked on local storage, one folder per version, and tells
 * callers when they can be loaded. prepareLocalPage checks the version and file count saved in
 * preferences against the files on disk. If that check fails, a worker thread copies the zip
 * bundled in the assets, unpacks it and records the new version and count. downloadZip fetches a
 * zip from the server into its own version folder and, after unpacking, records the same two
 * values plus a reload flag. Both paths write the same preference keys, so prepareLocalPage checks
 * whichever folder was recorded last.
 */
package com.obteria.macyandlarry.business;

import android.content.Context;

import com.obteria.macyandlarry.UxinApplication;
import com.obteria.macyandlarry.util.AppConfig;
import com.obteria.macyandlarry.util.FileUtil;
import com.obteria.macyandlarry.util.PrefsUtil;
import com.obteria.macyandlarry.util.ZipUtil;
import com.obteria.macyandlarry.util.FileDownloader;
import com.zhijiao.lingwu.R;

import java.io.File;
import java.util.List;

/**
 * 教学应用本地网页管理
 */
public class LocalPageManager {

    /**
     * Oldest version prepareLocalPage accepts: a saved version below it counts as stale, and the
     * bundled zip is unpacked again into the folder named by this value.
     */
    public static final long ZIP_BUILD_VERSION = 2018041201L;  //zip压缩包在资源目录中的版本号

    public static final String ZIP_FILE_NAME = "extendAppWebpage.zip";

    public static final String LOCAL_PAGE_DIR = AppConfig.BASE_DIR + "/unxin/localpage/";   //远程zip下载本地页面存放
    /**
     * Each version folder holds the unpacked tree under this subfolder, and its file count is what
     * gets saved and checked.
     */
    public static final String CONTENT_DIR = "/extendAppWebpage";
    public static final String HTML_PATH = "/extendAppWebpage/html/extendAppWebpage.html";

    public static final String ZIP_VERSION_KEY = "zip_version_key";
    public static final String PAGE_RELOAD_KEY = "page_should_reload";  //触发webview重新装载本web页面的key
    public static final String ADS_CONTENT_KEY = "ads_content_key";
    public static final String ADS_VERSION_KEY = "ads_version_key";
    /**
     * Number of files found under CONTENT_DIR right after the last good unpack, used later as the
     * minimum expected count.
     */
    public static final String ZIP_FILE_NUM_KEY = "zip_content_file_num_key";

    private static LocalPageManager instance;
    /**
     * Set to the application context when the single instance is built, and shared by every
     * method.
     */
    private static Context appContext;
    private LocalPageManager() {
        appContext = UxinApplication.getContext();
    }

    public static LocalPageManager getInstance() {
        if (instance == null) {
            instance = new LocalPageManager();
        }
        return instance;
    }

    /**
     * 远程下载zip文件
     * @param remoteVersion 远程服务器版本号
     */
    public void downloadZip(final long remoteVersion) {

        String baseUrl = com.vcom.register.manager.RegisterManager.getInstance().getServerInfo(appContext).getDownload_url();
        String teachAppZipDownloadUrl = appContext.getString(R.string.teaching_app_zip_download_url);
        StringBuilder urlBuilder = new StringBuilder();
        // The URL is the server download base, then the configured path, then the version, a
        // separator and the zip name; for version 5 it ends in "5/extendAppWebpage.zip".
        urlBuilder.append(baseUrl).append(teachAppZipDownloadUrl).append(remoteVersion).append(File.separator).append(ZIP_FILE_NAME);

        final StringBuilder localDir = new StringBuilder();
        // Each remote version gets its own folder, so a download does not overwrite the folder
        // another version was unpacked to.
        localDir.append(LOCAL_PAGE_DIR).append(remoteVersion);

        String remoteUrl = urlBuilder.toString();
        FileDownloader.getInstance().download(appContext, remoteUrl, localDir.toString(),
                ZIP_FILE_NAME, new FileDownloader.DownloadListener() {
                    @Override
                    public void onProgress(int process) {
                    }

                    @Override
                    public void onSuccess(File file) {
                        // Unpacks into the folder the zip was saved to; if this fails nothing is
                        // recorded, so the saved version still points at the earlier pages.
                        boolean unzipSuccess = ZipUtil.unzip(localDir.toString() + File.separator + ZIP_FILE_NAME, localDir.toString());
                        if (unzipSuccess) {
                            // The reload flag is set only after a good unpack; the version written
                            // next makes prepareLocalPage check this folder from then on.
                            PrefsUtil.putBoolean(appContext, PAGE_RELOAD_KEY, true);
                            PrefsUtil.putLong(appContext, ZIP_VERSION_KEY, remoteVersion);
                            List<File> files = FileUtil.getAllFiles(LOCAL_PAGE_DIR + String.valueOf(remoteVersion) + CONTENT_DIR);
                            PrefsUtil.putLong(appContext, ZIP_FILE_NUM_KEY, files.size());
                        }
                    }

                    @Override
                    public void onFailure(String s) {
                    }

                    @Override
                    public void onTotalSize(int i) {
                    }
                });
    }

    /**
     * 用于在教学应用启动前执行的本地zip文件复制与解压缩动作
     */
    public void prepareLocalPage(final OnReadyListener onReadyListener) {

        // Both default to 0 when nothing has been recorded; a version of 0 skips the check and
        // goes straight to unpacking the bundled zip.
        long localVersion = PrefsUtil.getLong(appContext, ZIP_VERSION_KEY, 0L);
        long localFileNum = PrefsUtil.getLong(appContext, ZIP_FILE_NUM_KEY, 0L);
        if (localVersion != 0) {
            File htmlFile = new File(LOCAL_PAGE_DIR + String.valueOf(localVersion) + HTML_PATH);
            boolean locFileIsOk = false;
            List<File> files = FileUtil.getAllFiles(LOCAL_PAGE_DIR + String.valueOf(localVersion) + CONTENT_DIR);
            // All three must hold: at least as many files as recorded (118 found against 120
            // recorded fails), the entry html present, and a version not older than the bundled
            // build.
            if (files.size() >= localFileNum && htmlFile.exists() && ZIP_BUILD_VERSION <= localVersion) {
                locFileIsOk = true;
            }
            if (locFileIsOk) {
                // On this path onReady runs on the caller's thread before the method returns.
                if (onReadyListener != null) {
                    onReadyListener.onReady();
                }
                return;
            }
        }

        // Copying and unpacking run on a new thread, and onReady is then called from that thread.
        new Thread(new Runnable() {
            @Override
            public void run() {
                //先删除之前存在的无效文件
                String zipRootDir = LOCAL_PAGE_DIR + String.valueOf(ZIP_BUILD_VERSION);
                // Clears the bundled-version folder first so files left by an earlier unpack do
                // not mix with the new ones.
                if (FileUtil.exists(zipRootDir)) {
                    FileUtil.deleteDirectory(zipRootDir);
                }
                String zipPath = zipRootDir + File.separator + ZIP_FILE_NAME;
                FileUtil.copyAssetFile(UxinApplication.getContext(), ZIP_FILE_NAME, zipPath);
                //将资源目录中的zip拷贝出来并解压缩，成功与否通知给外界
                boolean unzipSuccess = ZipUtil.unzip(zipPath, zipRootDir);
                // Only a good unpack records ZIP_BUILD_VERSION and the new count, replacing any
                // downloaded version as the one prepareLocalPage checks.
                if (unzipSuccess) {
                    PrefsUtil.putLong(appContext, ZIP_VERSION_KEY, ZIP_BUILD_VERSION);
                    List<File> files = FileUtil.getAllFiles(zipRootDir + CONTENT_DIR);
                    PrefsUtil.putLong(appContext, ZIP_FILE_NUM_KEY, files.size());
                    PrefsUtil.putBoolean(appContext, "is_support_teaching_app_zip", true);
                    if (onReadyListener != null) {
                        onReadyListener.onReady();
                    }
                } else {
                    // If unpacking fails, the support flag is set false and onReady is not called.
                    PrefsUtil.putBoolean(appContext, "is_support_teaching_app_zip", false);
                }
            }
        }).start();
    }

    /**
     * Callback for prepareLocalPage, called once the pages can be loaded; it may arrive on a
     * background thread.
     */
    public interface OnReadyListener {
        void onReady();
    }
}
