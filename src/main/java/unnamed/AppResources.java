package unnamed;

import com.mivorio.dev27966.app200789.R;

/**
 * Hands the app's generated resource ids on to the views that read their attributes by index.
 */
public final class AppResources {

    private AppResources() {
    }

    /**
     * The styleables of res/values/attrs.xml: each array lists its attrs in the order of the indices
     * the views read.
     */
    public static final class Styleable {

        private Styleable() {
        }

        public static final int[] AspectRatioImageView = R.styleable.AspectRatioImageView;
        public static final int[] SlidingPanel = R.styleable.SlidingPanel;
    }
}
