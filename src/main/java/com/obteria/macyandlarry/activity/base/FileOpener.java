/*
 * Static helpers that send a file, URL or resource to the right viewer: the system ACTION_VIEW
 * handler, the in-app video players, the image pager or a web activity. When a file is not cached,
 * the helpers download it behind a horizontal progress dialog. openWithPrompt and
 * openMediaOrPrompt branch on the extension: documents are downloaded and opened, while audio and
 * video play from cache or after the user picks stream or download. There are two cache layouts.
 * downloadAndOpen keys a file by the cache name of its URL, and openCachedOrDownload by a
 * caller-given fileName in the resource directory. Many helpers cast the Context to Activity,
 * BaseFragmentActivity or BaseActivity, so callers must pass one of those.
 */
package com.obteria.macyandlarry.activity.base;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.NotificationManager;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Vibrator;
import android.text.TextUtils;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.Toast;

import com.obteria.macyandlarry.UxinApplication;
import com.obteria.macyandlarry.activity.ImageViewPagerActivity;
import com.obteria.macyandlarry.activity.RecommendDetail;
import com.obteria.macyandlarry.activity.UXinPublicWebActivity;
import com.obteria.macyandlarry.activity.messages.GalleryActivity;
import com.obteria.macyandlarry.activity.messages.GifActivity;
import com.obteria.macyandlarry.util.AppConfig;
import com.obteria.macyandlarry.entity.AttachDescription;
import com.obteria.macyandlarry.entity.ImageDetailEntity;
import com.obteria.macyandlarry.entity.Message;
import com.obteria.macyandlarry.entity.ResDescription;
import com.obteria.macyandlarry.entity.TopicAttach;
import com.obteria.macyandlarry.entity.VcomResourse;
import com.obteria.macyandlarry.util.FileDownloader;
import com.obteria.macyandlarry.util.FileDownloader.DownloadListener;
import com.obteria.macyandlarry.util.FileUtil;
import com.obteria.macyandlarry.util.Logger;
import com.obteria.macyandlarry.util.NetworkStateChecker;
import com.obteria.macyandlarry.util.PrefsUtil;
import com.obteria.macyandlarry.util.StringUtil;
import com.zhijiao.lingwu.R;

import io.vov.vitamio.activity.UVideoPlayerActivity;
import io.vov.vitamio.activity.VideoPlayerActivity;

import java.io.File;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class FileOpener {
    /**
     * Context must be an Activity, since the launch is cast to one and uses
     * startActivityForResult.
     */
    public static void openVideoPlayer(Context context, String name, String path) {
        Intent intent = null;

        // The check reads the extension from the path, so "a/b.mp4" goes to UVideoPlayerActivity
        // and "a/b.3gp" goes to VideoPlayerActivity.
        if (isPlayableMedia(path)) {
            intent = new Intent(context, UVideoPlayerActivity.class);
        } else {
            intent = new Intent(context, VideoPlayerActivity.class);
        }

        intent.putExtra("path", path);
        intent.putExtra("title", name);
        ((Activity) context).startActivityForResult(intent, 4096);
    }

    @TargetApi(Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1)
    public static void openMediaFile(Context context, String path) {
        try {
            String ext = StringUtil.getExtension(path);
            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

            intent.addCategory(Intent.CATEGORY_DEFAULT);
            intent.setDataAndType(Uri.parse(path), StringUtil.getMimeType(ext));

            context.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            e.printStackTrace();
            // With no app able to handle the intent, an alert is shown; any context that is not a
            // BaseFragmentActivity is cast to BaseActivity.
            if (context instanceof BaseFragmentActivity) {
                ((BaseFragmentActivity) context).showAlert("提示", "请安装多媒体软件");
            } else {
                ((BaseActivity) context).showAlert("提示", "请安装多媒体软件");
            }
        }
    }

    /**
     * Opens from cache when the URL's cache name is present. Otherwise it downloads into the
     * resource directory and opens the result when done.
     */
    public static void downloadAndOpen(final Context context, final String url) {
        //----------------------------------------------
        final String ext = StringUtil.getExtension(url);
        final boolean isMedia = isAudioOrVideo(ext);
        final boolean cached = FileUtil.isCached(FileUtil.getCacheName(url));
        if (cached) {
            if (isMedia)
                FileOpener.openMediaFile(context, "file://" + FileUtil.getCachedPath(url));
            else
                FileOpener.openFile(context, FileUtil.getCachedFile(url), ext);
            return;
        }
        //----------------------------------------------
        final FileDownloader downloader = FileDownloader.getInstance();
        //----------------------------------------------
        final ProgressDialog dialog = new ProgressDialog(context);
        // Progress is shown in units of 1024 set by onTotalSize and onProgress, not in raw counts.
        dialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        dialog.setTitle("资源链接");
        dialog.setMessage("下载中...");
        dialog.setIndeterminate(false);
        dialog.setCanceledOnTouchOutside(false);
        // Cancelling the dialog removes the partial file and cancels the shared downloader
        // instance.
        dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {

            @Override
            public void onCancel(DialogInterface dialog) {
                if (dialog != null) {
                    dialog.dismiss();
                }
                FileUtil.deleteFile(FileUtil.getCachedPath(url));
                downloader.cancel();
            }

        });
        // The dialog is shown before the download starts, so the user can cancel from the first
        // callback.
        dialog.show();
        //----------------------------------------------

        downloader.download(context, url, FileUtil.getResourceDir(), FileUtil.getCacheName(FileUtil.getUrlFileName(url)),
                new DownloadListener() {

                    @Override
                    public void onSuccess(File file) {
                        // Any exception while dismissing or opening is logged and not rethrown.
                        try {
                            if (dialog != null) {
                                dialog.dismiss();
                            }
                            if (isMedia) {
                                FileOpener.openMediaFile(context, "file://" + file.getAbsolutePath());
                            } else {
                                FileOpener.openFile(context, file, ext);
                            }
                        } catch (Exception e) {
                            Logger.error(e.getMessage());
                        }
                    }

                    @Override
                    public void onFailure(String error) {
                        // The toast is guarded separately, so the partial file below is still
                        // deleted if showing it fails.
                        try {
                            if (dialog != null) {
                                dialog.dismiss();
                            }
                            Toast.makeText(context, "资源打开失败，请您重试或联系客服400-1234567",
                                    Toast.LENGTH_SHORT).show();
                        } catch (Exception e) {
                            Logger.error(e.getMessage());
                        }
                        FileUtil.deleteFile(FileUtil.getCachedPath(url));
                    }

                    @Override
                    public void onTotalSize(int max) {
                        try {
                            if (dialog != null) {
                                // Integer division truncates: a total of 5,242,880 gives a max of
                                // 5120, and anything under 1024 gives 0.
                                dialog.setMax(max / 1024);
                            }
                        } catch (Exception e) {
                            Logger.error(e.getMessage());
                        }
                    }

                    @Override
                    public void onProgress(int progress) {
                        try {
                            if (dialog != null) {
                                // Divided the same way as the max, so progress and max stay in the
                                // same units; 2,621,440 shows as 2560 of 5120.
                                dialog.setProgress(progress / 1024);
                            }
                        } catch (Exception e) {
                            Logger.error(e.getMessage());
                        }
                    }

                });
    }

    /**
     * 下载和打开文件:先下载，再选择打开.
     * <p/>
     * 保存在资源目录下
     *
     * @param context
     * @param url
     * @param fileName
     */
    public static void openCachedOrDownload(final Context context, final String url, final String fileName) {
        //----------------------------------------------
        final String ext = StringUtil.getExtension(url);
        final boolean isMedia = isAudioOrVideo(ext);
        // The cache check uses the cache name of the URL together with the caller's fileName,
        // matching where the download below saves.
        final boolean cached = FileUtil.isCachedAs(FileUtil.getCacheName(url), fileName);
        if (cached) {
            if (isMedia)
                FileOpener.openMediaFile(context, "file://" + FileUtil.getResourcePath(url, fileName));
            else
                FileOpener.openFile(context, FileUtil.getResourceFile(fileName), ext);
            return;
        }
        //----------------------------------------------
        final FileDownloader downloader = FileDownloader.getInstance();
        //----------------------------------------------
        final ProgressDialog dialog = new ProgressDialog(context);
        dialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        dialog.setTitle("资源链接");
        dialog.setMessage("下载中...");
        dialog.setIndeterminate(false);
        dialog.setCanceledOnTouchOutside(false);
        dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {

            @Override
            public void onCancel(DialogInterface dialog) {
                if (dialog != null) {
                    dialog.dismiss();
                }
                // On cancel, the partial file is removed by a path built from AppConfig.ROOT_DIR
                // and fileName.
                FileUtil.deleteFile(AppConfig.ROOT_DIR + "/unxin/resources/" + fileName);
                downloader.cancel();
            }

        });
        dialog.show();
        //----------------------------------------------

        downloader.download(context, url, FileUtil.getResourceDir(), fileName,
                new DownloadListener() {

                    @Override
                    public void onSuccess(File file) {
                        try {
                            if (dialog != null) {
                                dialog.dismiss();
                            }
                            // Same ending as downloadAndOpen: media goes through the system
                            // viewer, other types through openFile.
                            if (isMedia) {
                                FileOpener.openMediaFile(context, "file://" + file.getAbsolutePath());
                            } else {
                                FileOpener.openFile(context, file, ext);
                            }
                        } catch (Exception e) {
                            Logger.error(e.getMessage());
                        }
                    }

                    @Override
                    public void onFailure(String error) {
                        try {
                            if (dialog != null) {
                                dialog.dismiss();
                            }
                            Toast.makeText(context, "资源打开失败，请您重试或联系客服400-1234567",
                                    Toast.LENGTH_SHORT).show();
                        } catch (Exception e) {
                            Logger.error(e.getMessage());
                        }
                        // Runs outside the try, so the half-written file is removed even if the
                        // toast fails.
                        FileUtil.deleteFile(AppConfig.ROOT_DIR + "/unxin/resources/" + fileName);
                    }

                    @Override
                    public void onTotalSize(int max) {
                        try {
                            if (dialog != null) {
                                dialog.setMax(max / 1024);
                            }
                        } catch (Exception e) {
                            Logger.error(e.getMessage());
                        }
                    }

                    @Override
                    public void onProgress(int progress) {
                        try {
                            if (dialog != null) {
                                dialog.setProgress(progress / 1024);
                            }
                        } catch (Exception e) {
                            Logger.error(e.getMessage());
                        }
                    }

                });
    }

    /**
     * Extensions that are neither documents nor audio or video fall through both branches and
     * nothing opens. Any exception is logged and swallowed.
     */
    public static void openWithPrompt(final Context context, final String url, final String fileName) {
        try {
            final String ext = StringUtil.getExtension(url);
            // isOfficeDocument also accepts jpg, jpeg, png and txt, so those are downloaded and
            // opened externally. The document check runs first, and its list has no overlap with
            // isAudioOrVideo.
            if (isOfficeDocument(ext)) {
                openCachedOrDownload(context, url, fileName);
            } else if (isAudioOrVideo(ext)) {
                // The download branch saves under fileName, so the cache is looked up by it too.
                final boolean cached = FileUtil.isCachedAs(FileUtil.getCacheName(url), fileName);
                if (cached) {
                    openMediaFile(context, "file://" + FileUtil.getResourcePath(url, fileName));
                } else {
                    // "打开" streams the URL in the in-app player, using fileName as the title. "下载"
                    // downloads to fileName and opens the result.
                    DialogInterface.OnClickListener playListener = new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                            openVideoPlayer(context, fileName, url);
                        }
                    };
                    DialogInterface.OnClickListener downloadListener = new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                            openCachedOrDownload(context, url, fileName);
                        }
                    };
                    // The prompt text depends only on whether Wi-Fi is connected when the dialog
                    // is built.
                    int msgId = R.string.hint_download_wifi;
                    if (!NetworkStateChecker.getInstance().isWifiConnected(context)) {
                        msgId = R.string.hint_download_not_wifi;
                    }
                    // The choice dialog comes from the base activity classes, so the context must
                    // be a BaseFragmentActivity or a BaseActivity.
                    if (context instanceof BaseFragmentActivity) {
                        ((BaseFragmentActivity) context).showChoiceDialog("提示", context.getString(msgId), "打开", "下载", playListener, downloadListener, null);
                    } else {
                        ((BaseActivity) context).showChoiceDialog("提示", context.getString(msgId), "打开", "下载", playListener, downloadListener, null);
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            Logger.logException(e);
        }
    }

    /**
     * Same routing as openWithPrompt, but using the URL-keyed cache of downloadAndOpen, and
     * streaming through the system viewer instead of the in-app player.
     */
    public static void openMediaOrPrompt(final Context context, final String url) {
        try {
            final String ext = StringUtil.getExtension(url);
            if (isOfficeDocument(ext)) {
                downloadAndOpen(context, url);
            } else if (isAudioOrVideo(ext)) {
                final boolean cached = FileUtil.isCached(FileUtil.getCacheName(url));
                if (cached) {
                    openMediaFile(context, "file://" + FileUtil.getCachedPath(url));
                } else {
                    DialogInterface.OnClickListener playListener = new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                            // The raw URL goes to ACTION_VIEW, so the handling app must accept a
                            // network URI with the guessed MIME type.
                            openMediaFile(context, url);
                        }
                    };
                    DialogInterface.OnClickListener downloadListener = new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                            downloadAndOpen(context, url);
                        }
                    };
                    int msgId = R.string.hint_download_wifi;
                    if (!NetworkStateChecker.getInstance().isWifiConnected(context)) {
                        msgId = R.string.hint_download_not_wifi;
                    }
                    if (context instanceof BaseFragmentActivity) {
                        ((BaseFragmentActivity) context).showChoiceDialog("提示", context.getString(msgId), "打开", "下载", playListener, downloadListener, null);
                    } else {
                        ((BaseActivity) context).showChoiceDialog("提示", context.getString(msgId), "打开", "下载", playListener, downloadListener, null);
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            Logger.logException(e);
        }
    }

    public static void setContactsTabVisible(Context context, boolean show) {
        // Tab state goes out on the shared "showtabtip" action, with the key in "info" and the
        // visibility flag as the string "1" or "0".
        Intent intent = new Intent("showtabtip");
        intent.putExtra("info", "main_tab_contacts_show");
        intent.putExtra("isshow", show ? "1" : "0");
        context.sendBroadcast(intent);
    }

    public static void notifyChatTab(Context context) {
        Intent intent = new Intent("showtabtip");
        // Same action as setContactsTabVisible but without an "isshow" extra, so receivers must
        // tolerate its absence.
        intent.putExtra("info", "main_tab_chat");
        context.sendBroadcast(intent);
    }

    public static void cancelNotification(Context context, int id) {
        // Cancels only the notification with this id; others stay posted.
        NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        nm.cancel(id);
    }

    /**
     * Matching is exact and case-sensitive, so "MP4" returns false; only getFileIconByExtension
     * lowercases its input.
     */
    public static boolean isAudioOrVideo(String extension) {
        return "mp4".equals(extension) || "3gp".equals(extension) || "mp3".equals(extension);
    }

    /**
     * Takes a URL or path rather than an extension. Unlike isAudioOrVideo, it leaves out 3gp.
     */
    public static boolean isPlayableMedia(String url) {
        final String ext = StringUtil.getExtension(url);
        return "mp3".equals(ext) || "mp4".equals(ext);
    }

    public static boolean isMp3(String extension) {
        return "mp3".equals(extension);
    }

    public static boolean isImage(String extension) {
        return "jpg".equals(extension) || "jpeg".equals(extension) || "png".equals(extension) || "bmp".equals(extension);
    }

    public static boolean isGif(String extension) {
        return "gif".equals(extension);
    }

    public static boolean isHtml(String extension) {
        return "htm".equals(extension) || "html".equals(extension);
    }

    public static boolean isFlash(String extension) {
        return "swf".equals(extension);
    }

    /**
     * Despite the name, the list also contains common image types and txt; every entry sends a
     * file through the download-and-open path.
     */
    public static boolean isOfficeDocument(String extension) {
        return "doc".equals(extension) || "xls".equals(extension) || "ppt".equals(extension)
                || "pdf".equals(extension) || "docx".equals(extension) || "jpg".equals(extension)
                || "jpeg".equals(extension) || "png".equals(extension) || "pptx".equals(extension)
                || "xlsx".equals(extension) || "txt".equals(extension);
    }

    /**
     * Input is lowercased first, and null or empty becomes "". Example: "PDF" becomes "pdf" and
     * maps to ico_pdf. Only "htm" maps to the html icon, not "html". Any unmatched extension keeps
     * resource_default.
     */
    public static int getFileIconByExtension(String ext) {
        int res = R.drawable.resource_default;
        if (!TextUtils.isEmpty(ext)) {
            ext = ext.toLowerCase();
        } else {
            ext = "";
        }
        if ("doc".equals(ext)) {
            res = R.drawable.ico_docx;//word
        } else if ("xls".equals(ext)) {
            res = R.drawable.ico_xlsx;//excel
        } else if ("ppt".equals(ext)) {
            res = R.drawable.ico_pptx;//ppt
        } else if ("txt".equals(ext)) {
            res = R.drawable.ico_txt;
        } else if ("pdf".equals(ext)) {
            res = R.drawable.ico_pdf;
        } else if ("docx".equals(ext)) {
            res = R.drawable.ico_docx;
        } else if ("pptx".equals(ext)) {
            res = R.drawable.ico_pptx;
        } else if ("htm".equals(ext)) {
            res = R.drawable.html;
        } else if ("xlsx".equals(ext)) {
            res = R.drawable.ico_xlsx;
        } else if ("mp3".equals(ext)) {
            res = R.drawable.ico_mp3;
        } else if ("mp4".equals(ext)) {
            res = R.drawable.ico_mp4;
        } else if ("png".equals(ext) || "jpg".equals(ext) || "jpeg".equals(ext) || "bmp".equals(ext) || "gif".equals(ext)) {
            res = R.drawable.ico_image;
        }
        return res;
    }

    public static int getFileIconRes(String title) {
        // Returns -1 for a null or empty title, which is not a drawable id, so callers must check
        // it. Any non-empty title yields a real drawable, at worst resource_default.
        int iconRes = -1;
        if (!TextUtils.isEmpty(title)) {
            String ext = StringUtil.getExtension(title);
            iconRes = getFileIconByExtension(ext);
        }
        return iconRes;
    }

    public static void vibrate(final Activity activity, long milliseconds) {
        // Vibrates for the given duration; on the platform this needs the VIBRATE permission.
        Vibrator vibrator = (Vibrator) activity.getSystemService(Context.VIBRATOR_SERVICE);
        vibrator.vibrate(milliseconds);
    }

    /**
     * 打开系统相册
     */
    public static void openGallery(Context context) {
        // Needs a BaseFragmentActivity or BaseActivity context to launch the picker.
        if (context instanceof BaseFragmentActivity) {
            ((BaseFragmentActivity) context).openActivity(GalleryActivity.class);
        } else {
            ((BaseActivity) context).openActivity(GalleryActivity.class);
        }
    }

    /**
     * 打开GIF选择器
     */
    public static void openGifViewer(Context context) {
        if (context instanceof BaseFragmentActivity) {
            ((BaseFragmentActivity) context).openActivity(GifActivity.class);
        } else {
            ((BaseActivity) context).openActivity(GifActivity.class);
        }
    }

    /**
     * 打开图片浏览
     */
    public static void openImageViewer(Context context, int mode, Object source, int pos) {
        // Modes 0 and 1 read a Message or a List from source, and mode 2 reads a String path. Any
        // other mode launches the viewer with an empty list.
        List<ImageDetailEntity> data = new ArrayList<ImageDetailEntity>();
        boolean isSelect = false;
        boolean absolutePath = false;
        if (mode == 0 || mode == 1) {
            if (source instanceof Message) {//单个聊天消息
                Message msg = (Message) source;
                ImageDetailEntity detail = new ImageDetailEntity();
                detail.url = msg.source_image_url;
                data.add(detail);
            } else {
                // The element type is chosen from the first item only, and every item is cast to
                // it, so the list must hold one type. A list of any other type yields no images.
                List<?> chatMessages = (List<?>) source;
                if (chatMessages != null && chatMessages.size() > 0) {
                    if (chatMessages.get(0) instanceof AttachDescription) {
                        for (Object item : chatMessages) {
                            ImageDetailEntity detail = new ImageDetailEntity();
                            AttachDescription file = (AttachDescription) item;
                            detail.url = file.source_url;
                            detail.thumbnail = file.thumb_url;
                            // Entries with an empty url are skipped, so pos indexes the filtered
                            // list: with items [a, "", c], pos 1 points to c.
                            if (!TextUtils.isEmpty(detail.url)) {
                                data.add(detail);
                            }
                        }
                    } else if (chatMessages.get(0) instanceof TopicAttach) {//话题
                        for (Object item : chatMessages) {
                            ImageDetailEntity detail = new ImageDetailEntity();
                            TopicAttach file = (TopicAttach) item;
                            // A thumb ending in ".thumb" is replaced by the source URL; otherwise
                            // the thumb value itself is shown. thumb must not be null.
                            if (file.thumb.endsWith(".thumb")) {
                                detail.url = file.getSource();
                            } else {
                                detail.url = file.thumb;
                            }
                            if (!TextUtils.isEmpty(detail.url)) {
                                data.add(detail);
                            }
                        }
                    } else if (chatMessages.get(0) instanceof VcomResourse) {
                        for (Object item : chatMessages) {
                            ImageDetailEntity detail = new ImageDetailEntity();
                            VcomResourse file = (VcomResourse) item;
                            detail.url = file.path;
                            if (!TextUtils.isEmpty(detail.url)) {
                                data.add(detail);
                            }
                        }
                    }
                }
            }
            // 模式1打开时带选择操作
            if (mode == 1) {
                isSelect = true;
            }
        } else if (mode == 2) {
            // Mode 2 must pass a String; absolute_path tells the viewer the URL is a local path.
            String url = (String) source;
            absolutePath = true;
            ImageDetailEntity detail = new ImageDetailEntity();
            detail.url = url;
            data.add(detail);
        }
        Intent intent = new Intent(context, ImageViewPagerActivity.class);
        // ArrayList is Serializable, but the whole extra can only be written if ImageDetailEntity
        // is serializable too.
        intent.putExtra("image_data", (Serializable) data);
        intent.putExtra("select_action", isSelect);
        intent.putExtra("select_position", pos);
        intent.putExtra("absolute_path", absolutePath);
        ((Activity) context).startActivityForResult(intent, 0x100);
    }

    /**
     * 显示软键
     */
    public static void showSoftInput(Context context, View editText) {
        InputMethodManager imm = (InputMethodManager) context.getSystemService(
                Context.INPUT_METHOD_SERVICE);
        // Flag 0 requests the keyboard without forcing it.
        imm.showSoftInput(editText, 0);
    }

    /**
     * 隐藏软键
     */
    public static void hideSoftInput(Context context, EditText editText) {
        InputMethodManager imm = (InputMethodManager) context.getSystemService(
                Context.INPUT_METHOD_SERVICE);
        // HIDE_NOT_ALWAYS hides the keyboard unless it was shown with SHOW_FORCED.
        imm.hideSoftInputFromWindow(editText.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
    }

    /**
     * 打开转发详情
     */
    public static void openRecommendDetail(Context context, Message msg) {
        // Nothing happens when the message or its detail is null.
        if (msg != null && msg.getDetail() != null) {
            Bundle extras = new Bundle();
            extras.putSerializable("forward_msg", msg);
            if (context instanceof BaseFragmentActivity) {
                ((BaseFragmentActivity) context).openActivityWithExtras(RecommendDetail.class, extras);
            } else {
                ((BaseActivity) context).openActivityWithExtras(RecommendDetail.class, extras);
            }
        }
    }

    /**
     * 刷新微聊列表
     */
    public static void refreshChatList(Context context, int pageNum) {
        // Asks the chat list to refresh the given page, marking the request as a recommend
        // refresh.
        context.sendBroadcast(new Intent("com.obteria.macyandlarry.activity.CHATLIST")
                .putExtra("isRecommend", true).putExtra("pageNum", pageNum));
    }

    /**
     * 打开安装外部APK
     */
    public static void installApk(Context context, File file) {
        Intent installIntent = new Intent();
        // NEW_TASK lets a non-activity context start the installer; the MIME type is the standard
        // APK type.
        installIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        installIntent.setAction(Intent.ACTION_VIEW);
        installIntent.setDataAndType(Uri.fromFile(file), "application/vnd.android.package-archive");
        context.startActivity(installIntent);
    }

    /**
     * 获取关联账号信息
     */
    public static String getRelationAccountInfo(Context context, String mobile, String registerName) {
        // Lookup order: the global key first, then the key with mobile, then the key with
        // registerName. Returns "" if none is set.
        String account = PrefsUtil.getString(context, "relation_account_info", "");
        // Keys are built by plain concatenation, so a null mobile or registerName reads the key
        // "relation_account_infonull".
        if (TextUtils.isEmpty(account)) {
            String first = PrefsUtil.getString(context, "relation_account_info" + mobile, "");
            if (!TextUtils.isEmpty(first)) {
                account = first;
            } else {
                String second = PrefsUtil.getString(context, "relation_account_info" + registerName, "");
                if (!TextUtils.isEmpty(second)) {
                    account = second;
                }
            }
        }
        return account;
    }

    /**
     * 打开系统中能够打开Office文件的应用
     */
    public static void openFile(Context context, File file, String ext) {
        // Only ActivityNotFoundException is handled; any other exception from startActivity
        // reaches the caller.
        try {
            Intent intent = new Intent();
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            intent.setAction(Intent.ACTION_VIEW);
            intent.setDataAndType(Uri.fromFile(file), StringUtil.getMimeType(ext));
            context.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            e.printStackTrace();
            if (context instanceof BaseFragmentActivity) {
                ((BaseFragmentActivity) context).showAlert("提示", "请安装Office软件");
            } else {
                ((BaseActivity) context).showAlert("提示", "请安装Office软件");
            }
        }
    }

    /**
     * 通知选项卡是否已经选择
     */
    public static void notifyTabChecked(Context context, int checkedId) {
        Intent intent = new Intent("showtabtip");
        intent.putExtra("checkedId", checkedId);
        context.sendBroadcast(intent);
    }

    /**
     * 资源格式: 链接
     */
    public static boolean isUrlFormat(String format) {
        // Resource format helpers compare the format string exactly, like the extension checks
        // they build on.
        return "url".equals(format) || "link".equals(format);
    }

    /**
     * 资源格式: 网页
     */
    public static boolean isWebFormat(String format) {
        // Accepts "web", "htm" or "html".
        return "web".equals(format) || isHtml(format);
    }

    /**
     * 资源格式: 在应用内浏览的图片
     */
    public static boolean isLocalFormat(String format) {
        // Covers jpg, jpeg, png, bmp and gif. jpg, jpeg and png are also external formats, so
        // callers must decide which check wins.
        return isImage(format) || isGif(format);
    }

    /**
     * 资源格式: 用外部应用打开的文档
     */
    public static boolean isExternalFormat(String format) {
        // Same set as isOfficeDocument, image types included.
        return isOfficeDocument(format);
    }

    /**
     * 资源格式: 音视频
     */
    public static boolean isMessageFormat(String format) {
        // Same set as isAudioOrVideo: mp4, 3gp and mp3.
        return isAudioOrVideo(format);
    }

    /**
     * 在应用内网页中打开链接
     */
    public static void openUrl(Context context, String url) {
        // A fixed mType is passed along with the URL to the in-app web activity.
        Intent intent = new Intent(context, UXinPublicWebActivity.class);
        intent.putExtra("url", url);
        intent.putExtra("mType", 4121);
        context.startActivity(intent);
    }

    /**
     * 浏览缓存的资源描述(ResourceOpener 存于 "resourses")中的全部图片
     */
    public static void openLocal(Context context) {
        // Mode 0 with res_list shows every entry that has a path, starting at the first.
        ResDescription res = getCachedResource(context);
        if (res != null && res.hasContent()) {
            openImageViewer(context, 0, res.res_list, 0);
        }
    }

    /**
     * 下载缓存的资源描述中的第一个文档，再用已安装的应用打开
     */
    public static void openExternal(Context context) {
        ResDescription res = getCachedResource(context);
        if (res != null && res.hasContent()) {
            // Only the first entry's path is downloaded and opened; any other entries are ignored.
            downloadAndOpen(context, res.res_list.get(0).path);
        }
    }

    /**
     * 打开音视频资源: 已缓存直接播放，否则选择在线播放或下载
     */
    public static void openMessage(Context context, Message message) {
        // message.getDetail() must not be null; the file name used for caching comes from the URL.
        String url = message.getDetail().getContent_url();
        openWithPrompt(context, url, FileUtil.getUrlFileName(url));
    }

    private static ResDescription getCachedResource(Context context) {
        // Reads the "resourses" entry from the application's object cache. The application must be
        // a UxinApplication, and the stored object must be a ResDescription.
        return (ResDescription) ((UxinApplication) context.getApplicationContext()).getObjectCache()
                .get("resourses");
    }
}
