// Stand-in for GalleryFinal's model.PhotoInfo (in the maker's com.vcom.common copy): one picked photo.
package com.vcom.common.galleryfinal.model;

public class PhotoInfo {
    private final String photoPath;

    public PhotoInfo(String photoPath) {
        this.photoPath = photoPath;
    }

    public String getPhotoPath() {
        return photoPath;
    }
}
