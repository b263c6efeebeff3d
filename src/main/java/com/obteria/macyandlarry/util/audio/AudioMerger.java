/*
 * Concatenates AMR clips into one new file. Each clip is read whole into memory and its magic
 * header is identified; the first clip's header is written once, then every clip's remaining frame
 * bytes follow in list order. A file with no AMR header, or a mix of narrow band and wide band,
 * stops the merge and deletes the partial output.
 */
package com.obteria.macyandlarry.util.audio;

import android.content.Context;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Arrays;
import java.util.List;

/** Joins AMR clips: the first clip's header, then every clip's frames in order. */
public class AudioMerger {
    /**
     * Magic headers of AMR narrow band and wide band files; mergeAmrFiles compares them by
     * identity, so each kind is one shared array.
     */
    private static final byte[] AMR_NB = "#!AMR\n".getBytes();
    private static final byte[] AMR_WB = "#!AMR-WB\n".getBytes();

    /** The merged file (beside the first clip), or null when a clip is missing or not AMR of one kind. */
    public static File mergeAmrFiles(Context context, List<String> paths) {
        if (paths == null || paths.isEmpty()) {
            return null;
        }
        File first = new File(paths.get(0));
        // The name is the millisecond clock followed by .amr, in the first clip's folder.
        File merged = new File(first.getParentFile(), System.currentTimeMillis() + ".amr");
        OutputStream out = null;
        try {
            byte[] header = null;
            out = new FileOutputStream(merged);
            for (String path : paths) {
                byte[] data = readAll(new File(path));
                // h is always one of the two constants or null, so the identity check below
                // detects a change of kind between clips.
                byte[] h = startsWith(data, AMR_WB) ? AMR_WB : startsWith(data, AMR_NB) ? AMR_NB : null;
                if (h == null || (header != null && header != h)) {
                    throw new IOException("not an AMR clip of the same kind: " + path);
                }
                if (header == null) {
                    header = h;
                    out.write(h);
                }
                // Skips each clip's own header, for example 6 bytes for narrow band, so that only
                // frames are appended.
                out.write(data, h.length, data.length - h.length);
            }
            out.close();
            out = null;
            return merged;
        } catch (IOException e) {
            e.printStackTrace();
            if (out != null) {
                try {
                    out.close();
                } catch (IOException ignored) {
                }
            }
            // Removes the partial output, so a failed merge leaves no file behind.
            merged.delete();
            return null;
        }
    }

    private static boolean startsWith(byte[] data, byte[] prefix) {
        // Data shorter than the prefix cannot match; otherwise its first prefix.length bytes are
        // compared.
        return data.length >= prefix.length && Arrays.equals(Arrays.copyOf(data, prefix.length), prefix);
    }

    private static byte[] readAll(File f) throws IOException {
        InputStream in = new FileInputStream(f);
        try {
            // The buffer is sized from the file length; if the stream ends early, the result is
            // trimmed to the bytes actually read.
            byte[] data = new byte[(int) f.length()];
            int off = 0;
            while (off < data.length) {
                int n = in.read(data, off, data.length - off);
                if (n < 0) {
                    break;
                }
                off += n;
            }
            return off == data.length ? data : Arrays.copyOf(data, off);
        } finally {
            in.close();
        }
    }
}
