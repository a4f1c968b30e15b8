package unnamed;

/**
 * Stand-in for the outside image loader's configuration module interface (the loader is not part
 * of this build): a module changes the loader's options on its builder before the loader is made.
 */
public interface ImageLoaderModule {

    void applyOptions(ImageLoaderBuilder builder);
}
