package unnamed;

/**
 * Receives the tag text of a track, or null when there is none.
 */
public interface TrackInfoListener {

    void onTrackInfo(TrackInfo info);
}
