/*
 * A Glide module that makes images decode preferring the 32-bit ARGB_8888 format over the library
 * default.
 */
package com.mivorio.dev27966.app200789;

import android.content.Context;

import com.bumptech.glide.Glide;
import com.bumptech.glide.GlideBuilder;
import com.bumptech.glide.load.DecodeFormat;
import com.bumptech.glide.module.GlideModule;

/**
 * Этот класс меняет формат декодирования по-умолчанию на ARGB_8888.
 */
public class GlideConfiguration implements GlideModule {
    @Override
    public final void applyOptions(Context context, GlideBuilder builder) {
        builder.setDecodeFormat(DecodeFormat.PREFER_ARGB_8888);
    }

    /**
     * Left empty, so Glide keeps its stock loaders and decoders.
     */
    @Override
    public final void registerComponents(Context context, Glide glide) {
    }
};
