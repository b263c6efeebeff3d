// Stand-in for GalleryFinal's loader.GlideImageLoader (in the maker's com.vcom.common copy). The picker
// here hands over to the system gallery and camera, which draw their own thumbnails, so no image is
// loaded through it.
package com.vcom.common.galleryfinal.loader;

public class GlideImageLoader {
}
