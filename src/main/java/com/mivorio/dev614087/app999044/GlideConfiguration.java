package com.mivorio.dev614087.app999044;

import android.content.Context;

import com.bumptech.glide.Glide;
import com.bumptech.glide.GlideBuilder;
import com.bumptech.glide.load.DecodeFormat;

/**
 * Application config for glide
 */

public class GlideConfiguration implements com.bumptech.glide.module.GlideModule {

    /**
     * Only one builder field is set; every other builder field is left unchanged.
     */
    @Override
    public final void applyOptions(Context context, GlideBuilder builder) {
        // Prefer ARGB_8888 (4 bytes per pixel) when decoding bitmaps.
        builder.setDecodeFormat(DecodeFormat.PREFER_ARGB_8888);
    }

    @Override
    public void registerComponents(Context context, Glide glide) {
    }
}
