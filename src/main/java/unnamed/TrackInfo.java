package unnamed;

/**
 * The tag text of a track.
 */
public class TrackInfo {

    public String title;
    public String artist;
    public String album;
    public String year;
}
