package com.mivorio.dev614087.app999044;

import com.bumptech.glide.f_2;
import com.bumptech.glide.load.DecodeFormat;

/**
 * Application config for glide
 */

public class GlideConfiguration implements com.bumptech.glide.d.a {

    /**
     * Only one builder field is set; every other builder field is left unchanged.
     */
    @Override
    public final void a(f_2 builder) {
        // Prefer ARGB_8888 (4 bytes per pixel) when decoding bitmaps.
        builder.g = DecodeFormat.PREFER_ARGB_8888;
    }
}
