package unnamed;

/**
 * The audio header of a track, as the track-info dialog prints it: the tag title shown below the
 * item title, VBR or CBR, channels and sample rate, bitrate, MPEG version and the frame count.
 */
public class AudioResult {

    private static final AudioResult EMPTY = new AudioResult("", 0, 0, 0, 0, 0, 0);

    /** Non-zero when the bitrate is variable. */
    public final int variableBitrate;
    public final int channels;
    /** In Hz. */
    public final int sampleRate;
    /** In kbps, the average one for a variable bitrate. */
    public final int bitrate;
    /** MPEG audio version: 1, or 2 (MPEG 2.5 is counted as 2, whose extension it is). */
    public final int version;
    public final int frameCount;

    private final String title;

    AudioResult(String title, int variableBitrate, int channels, int sampleRate, int bitrate,
            int version, int frameCount) {
        this.title = title;
        this.variableBitrate = variableBitrate;
        this.channels = channels;
        this.sampleRate = sampleRate;
        this.bitrate = bitrate;
        this.version = version;
        this.frameCount = frameCount;
    }

    /** The shared "no header" result; callers compare it by identity. */
    public static AudioResult empty() {
        return EMPTY;
    }

    /** The title from the file's tag, or "" when it has none. */
    public String getTitle() {
        return title;
    }
}
