/*
 * Extracts a zip file entry by entry into a directory, creating folders as needed and copying each
 * file's bytes through one shared 8 KB buffer. Any IOException makes the result false.
 */
package com.obteria.macyandlarry.util;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

public class ZipUtil {
    /** Extracts every entry of the zip into destDir; false on any failure. */
    public static boolean unzip(String zipPath, String destDir) {
        ZipInputStream in = null;
        try {
            File dest = new File(destDir);
            in = new ZipInputStream(new FileInputStream(zipPath));
            byte[] buf = new byte[8192];
            ZipEntry entry;
            while ((entry = in.getNextEntry()) != null) {
                // Entry names are resolved relative to destDir, together with any subfolders they
                // contain.
                File out = new File(dest, entry.getName());
                if (entry.isDirectory()) {
                    out.mkdirs();
                    continue;
                }
                // A file entry can come before its folder's own entry, so the parent folders are
                // created here as well.
                out.getParentFile().mkdirs();
                OutputStream os = new FileOutputStream(out);
                try {
                    int n;
                    while ((n = in.read(buf)) > 0) {
                        os.write(buf, 0, n);
                    }
                } finally {
                    os.close();
                }
            }
            return true;
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        } finally {
            // The zip stream is closed on success and on failure alike.
            FileUtil.closeQuietly(in);
        }
    }
}
