package com.obteria.macyandlarry.util;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/** Photos for sending: the picked image's Uri, and scaled-down JPEG copies. */
public class ImageFileUtil {
    private static final int MAX_SIDE = 1280;
    private static final int THUMB_SIDE = 200;

    /** The image a gallery pick returned, null when none. */
    public static Uri getImageUri(Intent data) {
        return data == null ? null : data.getData();
    }

    /** A JPEG copy no larger than 1280 px on its longer side. */
    public static File compressImage(String path) throws IOException {
        return scale(path, MAX_SIDE, 80, "img_");
    }

    /** A small JPEG copy (200 px on its longer side) for the chat list. */
    public static File createThumbnail(String path) throws IOException {
        return scale(path, THUMB_SIDE, 70, "thumb_");
    }

    /** The path of a scaled-down copy, "" when the image cannot be read. */
    public static String resampleImage(String path) {
        try {
            return compressImage(path).getAbsolutePath();
        } catch (Exception e) {
            e.printStackTrace();
            return "";
        }
    }

    private static File scale(String path, int maxSide, int quality, String prefix) throws IOException {
        BitmapFactory.Options bounds = new BitmapFactory.Options();
        bounds.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path, bounds);
        if (bounds.outWidth <= 0 || bounds.outHeight <= 0) {
            throw new IOException("not an image: " + path);
        }
        int longer = Math.max(bounds.outWidth, bounds.outHeight);
        BitmapFactory.Options opts = new BitmapFactory.Options();
        opts.inSampleSize = 1;
        while (longer / (opts.inSampleSize * 2) >= maxSide) {
            opts.inSampleSize *= 2;
        }
        Bitmap bitmap = BitmapFactory.decodeFile(path, opts);
        if (bitmap == null) {
            throw new IOException("cannot decode " + path);
        }
        int side = Math.max(bitmap.getWidth(), bitmap.getHeight());
        if (side > maxSide) {
            float f = maxSide / (float) side;
            Bitmap scaled = Bitmap.createScaledBitmap(bitmap, Math.max(1, Math.round(bitmap.getWidth() * f)),
                    Math.max(1, Math.round(bitmap.getHeight() * f)), true);
            if (scaled != bitmap) {
                bitmap.recycle();
                bitmap = scaled;
            }
        }
        File dir = new File(AppConfig.ROOT_DIR + AppConfig.COMPRESS_PATH);
        dir.mkdirs();
        File out = new File(dir, prefix + System.currentTimeMillis() + ".jpg");
        FileOutputStream os = new FileOutputStream(out);
        try {
            bitmap.compress(Bitmap.CompressFormat.JPEG, quality, os);
        } finally {
            os.close();
            bitmap.recycle();
        }
        return out;
    }
}
