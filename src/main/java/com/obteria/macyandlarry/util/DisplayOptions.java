package com.obteria.macyandlarry.util;

import com.nostra13.universalimageloader.core.DisplayImageOptions;

/** Image-loader display options. */
public class DisplayOptions {
    /** Shows the drawable while loading, for an empty uri and on failure; caches in memory and on disk. */
    public static DisplayImageOptions optionsForPlaceholder(int drawableRes) {
        return new DisplayImageOptions.Builder()
                .showImageOnLoading(drawableRes)
                .showImageForEmptyUri(drawableRes)
                .showImageOnFail(drawableRes)
                .cacheInMemory(true)
                .cacheOnDisk(true)
                .build();
    }
}
