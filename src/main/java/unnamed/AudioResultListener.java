package unnamed;

/**
 * Receives the result of a lookup: the header found, or {@link AudioResult#empty()} when there is
 * none or the lookup failed.
 */
public interface AudioResultListener {

    void onAudioResult(AudioResult result);
}
