// Stand-in for GalleryFinal's listener.GlidePauseOnScrollListener (in the maker's com.vcom.common copy):
// whether thumbnail loading pauses while the grid scrolls / flings. The system gallery used here
// scrolls its own grid.
package com.vcom.common.galleryfinal.listener;

public class GlidePauseOnScrollListener {
    public GlidePauseOnScrollListener(boolean pauseOnScroll, boolean pauseOnFling) {
    }
}
