package com.mivorio.dev27966.app200789;

import unnamed.BitmapDecodeFormat;
import unnamed.ImageLoaderBuilder;
import unnamed.ImageLoaderModule;

/**
 * Этот класс меняет формат декодирования по-умолчанию на ARGB_8888.
 */
public class GlideConfiguration implements ImageLoaderModule {
    @Override
    public final void applyOptions(ImageLoaderBuilder builder) {
        // ARGB_8888 costs four bytes per pixel, so a 100x100 image takes 40,000 bytes.
        builder.decodeFormat = BitmapDecodeFormat.PREFER_ARGB_8888;
    }
};
