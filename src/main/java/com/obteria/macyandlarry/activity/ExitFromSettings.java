/*
 * Hosts an ImagePicker for a single pick. The picker dialog opens as soon as the screen is
 * created, activity results are forwarded to the picker, and its callback ends the screen with
 * either a file path or a cancelled result. When the caller asks for cropping, the picked file is
 * decoded at a power-of-two sample size, cut to its centred square, scaled down to at most
 * MAX_SIDE and written as a JPEG in the cache directory.
 */
package com.obteria.macyandlarry.activity;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.widget.TextView;

import com.obteria.macyandlarry.activity.base.BaseActivity;
import com.obteria.macyandlarry.util.ImagePicker;
import com.obteria.macyandlarry.widget.FileChooserCallback;
import com.zhijiao.lingwu.R;

import java.io.File;
import java.io.FileOutputStream;

/**
 * 选择照片: takes or picks a photo (ImagePicker), crops it to a centred square when the
 * "extra_crop_size" extra is true, and returns its path as the "filename" extra.
 */
public class ExitFromSettings extends BaseActivity {
    /**
     * Upper bound, in pixels, for the side of a cropped square; it also sets how far the decode is
     * sampled down.
     */
    private static final int MAX_SIDE = 1024;
    private ImagePicker picker;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.act_web_title);
        ((TextView) findViewById(R.id.title)).setText(R.string.web_title_select_photo);
        picker = new ImagePicker(this, new FileChooserCallback() {
            @Override
            public void onImageSelected(String filePath) {
                // cropSquare returns null on any failure, and that turns into a cancelled result
                // below.
                String path = getIntent().getBooleanExtra("extra_crop_size", false)
                        ? cropSquare(filePath) : filePath;
                if (path == null) {
                    setResult(RESULT_CANCELED);
                } else {
                    setResult(RESULT_OK, new Intent().putExtra("filename", path));
                }
                finish();
            }

            @Override
            public void onCancel() {
                setResult(RESULT_CANCELED);
                finish();
            }
        });
        picker.showPickerDialog();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Every activity result is passed on to the picker, whatever its request code.
        picker.handleActivityResult(requestCode, resultCode, data);
    }

    @Override
    protected void onDestroy() {
        // The picker dialog is dismissed before destruction so it does not stay attached to a
        // finished activity.
        picker.dismissPickerDialog();
        super.onDestroy();
    }

    /** The centred square of the photo, at most MAX_SIDE wide, saved as JPEG; null on failure. */
    private String cropSquare(String filePath) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        // The first pass reads only the dimensions into outWidth and outHeight, without decoding
        // any pixels.
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(filePath, options);
        int sample = 1;
        // The sample doubles while the shorter side, halved once more, would still be at least
        // MAX_SIDE. For 4000x3000, 3000/2=1500 is at least 1024, so sample becomes 2; then
        // 3000/4=750 stops the loop, giving a 2000x1500 decode.
        while (Math.min(options.outWidth, options.outHeight) / (sample * 2) >= MAX_SIDE) {
            sample *= 2;
        }
        options = new BitmapFactory.Options();
        options.inSampleSize = sample;
        Bitmap source = BitmapFactory.decodeFile(filePath, options);
        if (source == null) {
            return null;
        }
        int side = Math.min(source.getWidth(), source.getHeight());
        // The offsets centre the square: at 2000x1500 the side is 1500, the x offset 250 and the y
        // offset 0.
        Bitmap square = Bitmap.createBitmap(source, (source.getWidth() - side) / 2,
                (source.getHeight() - side) / 2, side, side);
        // Only larger squares are scaled, so a side of 1500 becomes 1024 while smaller squares
        // keep their size.
        if (side > MAX_SIDE) {
            square = Bitmap.createScaledBitmap(square, MAX_SIDE, MAX_SIDE, true);
        }
        // Each crop is named by the current millisecond, so earlier crops are not overwritten.
        File out = new File(getCacheDir(), "crop_" + System.currentTimeMillis() + ".jpg");
        FileOutputStream stream = null;
        try {
            stream = new FileOutputStream(out);
            square.compress(Bitmap.CompressFormat.JPEG, 90, stream);
            return out.getAbsolutePath();
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        } finally {
            // The stream is closed in every case; it stays null only if opening the file failed.
            if (stream != null) {
                try {
                    stream.close();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }
}
