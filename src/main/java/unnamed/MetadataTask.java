package unnamed;

import android.net.Uri;
import android.os.AsyncTask;

import com.mivorio.dev27966.app200789.AudioItem;
import com.mpatric.mp3agic.InvalidDataException;
import com.mpatric.mp3agic.Mp3File;
import com.mpatric.mp3agic.MpegFrame;
import com.mpatric.mp3agic.UnsupportedTagException;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Reads the audio header of a local file, a file: uri or an http(s) uri in the background and
 * hands the {@link AudioResult} to its listener.
 */
public class MetadataTask extends AsyncTask<String, Void, Object> implements CancelableTask {

    public interface MetadataTaskListener {
        /** The task works on a uri and has no item of its own: detectItem is null. */
        void completedMetadataTask(AudioItem detectItem, AudioResult result);

        void errorMetadataTask(AudioItem detectItem, Exception ex);

        void cancelledMetadataTask();
    }

    private final MetadataTaskListener listener;
    private final AudioResultListener resultListener;

    public MetadataTask(MetadataTaskListener listener) {
        this.listener = listener;
        this.resultListener = null;
    }

    public MetadataTask(AudioResultListener listener) {
        this.listener = null;
        this.resultListener = listener;
    }

    @Override
    protected Object doInBackground(String... uris) {
        String uri = uris[0];
        try {
            if (uri.startsWith("http://") || uri.startsWith("https://")) {
                File file = download(uri);
                try {
                    return readHeader(file);
                } finally {
                    file.delete();
                }
            }
            return readHeader(new File(uri.startsWith("file:") ? Uri.parse(uri).getPath() : uri));
        } catch (IOException ex) {
            return ex;
        }
    }

    @Override
    protected void onPostExecute(Object outcome) {
        deliver(listener, resultListener, outcome);
    }

    @Override
    protected void onCancelled(Object outcome) {
        if (listener != null)
            listener.cancelledMetadataTask();
    }

    /** Hands an AudioResult or the Exception that stopped the lookup to whichever listener is set. */
    static void deliver(MetadataTaskListener listener, AudioResultListener resultListener, Object outcome) {
        if (listener != null) {
            if (outcome instanceof AudioResult)
                listener.completedMetadataTask(null, (AudioResult) outcome);
            else
                listener.errorMetadataTask(null, (Exception) outcome);
        } else if (resultListener != null) {
            resultListener.onAudioResult(outcome instanceof AudioResult ? (AudioResult) outcome : AudioResult.empty());
        }
    }

    /** Parses the MPEG audio header and the tag title of an MP3 file. */
    static AudioResult readHeader(File file) throws IOException {
        try {
            Mp3File mp3 = new Mp3File(file);
            String title = null;
            if (mp3.hasId3v2Tag())
                title = mp3.getId3v2Tag().getTitle();
            if ((title == null || title.length() == 0) && mp3.hasId3v1Tag()) {
                title = mp3.getId3v1Tag().getTitle();
            }
            return new AudioResult(title != null ? title.trim() : "",
                    mp3.isVbr() ? 1 : 0,
                    MpegFrame.CHANNEL_MODE_MONO.equals(mp3.getChannelMode()) ? 1 : 2,
                    mp3.getSampleRate(),
                    mp3.getBitrate(),
                    (int) Float.parseFloat(mp3.getVersion()),
                    mp3.getFrameCount());
        } catch (UnsupportedTagException | InvalidDataException | IllegalArgumentException ex) {
            // A file shorter than an ID3v1 tag (128 bytes) ends in IllegalArgumentException.
            throw new IOException(ex.getMessage(), ex);
        }
    }

    /** Fetches an http(s) uri into a temporary file; a status other than 2xx is an IOException. */
    static File download(String uri) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(uri).openConnection();
        try {
            int code = connection.getResponseCode();
            if (code < 200 || code > 299)
                throw new IOException("HTTP " + code + " " + connection.getResponseMessage());
            return copyToTempFile(connection.getInputStream());
        } finally {
            connection.disconnect();
        }
    }

    static File copyToTempFile(InputStream in) throws IOException {
        File file = File.createTempFile("audio", ".tmp");
        try (InputStream input = in; OutputStream out = new FileOutputStream(file)) {
            byte[] buffer = new byte[8192];
            int count;
            while ((count = input.read(buffer)) != -1)
                out.write(buffer, 0, count);
        } catch (IOException ex) {
            file.delete();
            throw ex;
        }
        return file;
    }
}
