package unnamed;

/**
 * Stand-in for the outside image loader's bitmap decode format (the loader is not part of this
 * build): the pixel format it prefers when it decodes images.
 */
public enum BitmapDecodeFormat {
    /** Four bytes per pixel, with alpha. */
    PREFER_ARGB_8888
}
