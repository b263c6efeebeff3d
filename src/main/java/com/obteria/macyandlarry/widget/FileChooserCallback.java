package com.obteria.macyandlarry.widget;

/** Answer of a photo picker: the picked image's path, or a cancel. */
public interface FileChooserCallback {
    void onImageSelected(String path);

    void onCancel();
}
