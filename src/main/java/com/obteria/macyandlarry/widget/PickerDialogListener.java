package com.obteria.macyandlarry.widget;

/**
 * Has one method for each PickerDialog button; each is called after the dialog has been dismissed.
 */
public interface PickerDialogListener {
    void onCameraClick();

    void onGalleryClick();

    void onCancelClick();
}
