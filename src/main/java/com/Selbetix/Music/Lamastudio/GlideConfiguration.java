package com.Selbetix.Music.Lamastudio;

import com.bumptech.glide.GlideBuilder;
import com.bumptech.glide.d.a;
import com.bumptech.glide.load.DecodeFormat;

public class GlideConfiguration implements a {
    @Override
    public final void a(GlideBuilder glideBuilder) {
        // Decoded images are preferred in ARGB_8888, with four bytes per pixel including alpha.
        glideBuilder.g = DecodeFormat.PREFER_ARGB_8888;
    }
}
