package com.obteria.macyandlarry.util;

import android.content.Context;
import android.net.Uri;
import android.os.Environment;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * Static file helpers. Downloaded resources, documents and cached audio all live in one
 * directory (getResourceDir()) under the last path segment of their url; recordings live in
 * /unxin/audio/.
 */
public class FileUtil {

    private static String root() {
        return Environment.getExternalStorageDirectory().getAbsolutePath();
    }

    /** Creates (and returns) the file name in the directory dir, given relative to the storage root. */
    public static File createFile(String dir, String name) throws IOException {
        File folder = new File(root() + dir);
        folder.mkdirs();
        File file = new File(folder, name);
        if (!file.exists()) {
            file.createNewFile();
        }
        return file;
    }

    /** Deletes what a directory holds, or the file itself when path names a file. */
    public static void clearDirectory(String path) {
        if (path == null) {
            return;
        }
        File f = new File(path);
        if (f.isDirectory()) {
            File[] children = f.listFiles();
            if (children != null) {
                for (File child : children) {
                    deleteRecursively(child);
                }
            }
        } else {
            f.delete();
        }
    }

    public static void deleteDirectory(String path) {
        if (path != null) {
            deleteRecursively(new File(path));
        }
    }

    private static void deleteRecursively(File f) {
        File[] children = f.listFiles();
        if (children != null) {
            for (File child : children) {
                deleteRecursively(child);
            }
        }
        f.delete();
    }

    public static void deleteFile(File file) {
        if (file != null && file.exists()) {
            file.delete();
        }
    }

    public static void deleteFile(String path) {
        if (path != null) {
            deleteFile(new File(path));
        }
    }

    /** True for a null, missing or zero-length file. */
    public static boolean isEmpty(File file) {
        return file == null || !file.exists() || file.length() == 0;
    }

    public static boolean exists(String path) {
        return path != null && new File(path).exists();
    }

    public static boolean isFileExist(String path) {
        return exists(path);
    }

    public static boolean isFileExists(File file) {
        return file != null && file.exists();
    }

    /** The last path segment of a url or path, without query or fragment. */
    public static String getUrlFileName(String url) {
        if (url == null) {
            return "";
        }
        String s = url;
        int cut = s.indexOf('?');
        if (cut >= 0) {
            s = s.substring(0, cut);
        }
        cut = s.indexOf('#');
        if (cut >= 0) {
            s = s.substring(0, cut);
        }
        return s.substring(s.lastIndexOf('/') + 1);
    }

    public static String getFileNameFromUrl(String url) {
        return getUrlFileName(url);
    }

    public static String getFileNameWithoutExtension(String path) {
        String name = getUrlFileName(path);
        int dot = name.lastIndexOf('.');
        return dot > 0 ? name.substring(0, dot) : name;
    }

    // ---- downloaded resources (documents, media, cached audio): one directory, one naming rule

    public static String getResourceDir() {
        return AppConfig.ROOT_DIR + "/unxin/resources/";
    }

    public static String getAudioCacheDir() {
        return getResourceDir();
    }

    /** The name a url (or a file name) is cached under. */
    public static String getCacheName(String urlOrName) {
        return getUrlFileName(urlOrName);
    }

    public static boolean isCached(String cacheName) {
        return !isEmpty(getResourceFile(cacheName));
    }

    public static boolean isCachedAs(String cacheName, String fileName) {
        return !isEmpty(getResourceFile(fileName));
    }

    public static String getCachedPath(String url) {
        return getResourceDir() + getCacheName(url);
    }

    public static File getCachedFile(String url) {
        return new File(getCachedPath(url));
    }

    public static String getResourcePath(String url, String fileName) {
        return getResourceDir() + fileName;
    }

    public static File getResourceFile(String fileName) {
        return new File(getResourceDir() + fileName);
    }

    public static String getLocalPath(String url) {
        return getCachedPath(url);
    }

    public static String getDownloadPath(String url) {
        return getCachedPath(url);
    }

    public static File getLocalFile(String url) {
        return getCachedFile(url);
    }

    public static boolean isLocalFileExists(String url) {
        return exists(getLocalPath(url));
    }

    public static boolean isDownloaded(String url) {
        return isLocalFileExists(url);
    }

    /** A recording's file in /unxin/audio/, from its name (".amr" added when it has no extension) or url. */
    public static String getRecordPath(String nameOrUrl) {
        String name = getUrlFileName(nameOrUrl);
        if (name.lastIndexOf('.') <= 0) {
            name = name + ".amr";
        }
        return root() + "/unxin/audio/" + name;
    }

    public static String getFileUri(String path) {
        return Uri.fromFile(new File(path)).toString();
    }

    /** Every file below dir, recursively; empty for a missing directory. */
    public static List<File> getAllFiles(String dir) {
        List<File> result = new ArrayList<File>();
        collectFiles(new File(dir), result);
        return result;
    }

    private static void collectFiles(File dir, List<File> result) {
        File[] children = dir.listFiles();
        if (children == null) {
            return;
        }
        for (File child : children) {
            if (child.isDirectory()) {
                collectFiles(child, result);
            } else {
                result.add(child);
            }
        }
    }

    /** Copies an asset to destPath, creating its directories. */
    public static boolean copyAssetFile(Context context, String assetName, String destPath) {
        InputStream in = null;
        OutputStream out = null;
        try {
            File dest = new File(destPath);
            dest.getParentFile().mkdirs();
            in = context.getAssets().open(assetName);
            out = new FileOutputStream(dest);
            byte[] buf = new byte[8192];
            int n;
            while ((n = in.read(buf)) > 0) {
                out.write(buf, 0, n);
            }
            return true;
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        } finally {
            closeQuietly(in);
            closeQuietly(out);
        }
    }

    static void closeQuietly(java.io.Closeable c) {
        if (c != null) {
            try {
                c.close();
            } catch (IOException ignored) {
            }
        }
    }
}
