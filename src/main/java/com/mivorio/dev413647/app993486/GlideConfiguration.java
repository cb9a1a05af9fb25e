package com.mivorio.dev413647.app993486;

import com.bumptech.glide.GlideBuilder;
import com.bumptech.glide.d.a;
import com.bumptech.glide.load.DecodeFormat;

/**
 * Glide configuration.
 */
public class GlideConfiguration implements a {

    @Override
    public final void a(GlideBuilder applicationContext) {
        // Always prefer higher-quality images
        applicationContext.decodeFormat = DecodeFormat.PREFER_ARGB_8888;
    }
}
