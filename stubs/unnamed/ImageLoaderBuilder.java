package unnamed;

/**
 * Stand-in for the outside image loader's builder (the loader is not part of this build): it holds
 * the options that modules set. Null leaves the loader's own default decode format.
 */
public class ImageLoaderBuilder {

    public BitmapDecodeFormat decodeFormat;
}
