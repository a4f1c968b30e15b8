package unnamed;

import android.os.AsyncTask;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Fetches a remote uri over HTTP in the background. An ArtworkTaskListener gets the page text, or
 * the error, or the cancellation; an AudioResultListener gets the audio header of what was fetched,
 * or {@link AudioResult#empty()} when it is no audio or the fetch failed.
 */
public class ArtworkTask extends AsyncTask<String, Void, Object> implements CancelableTask {

    public interface ArtworkTaskListener {
        void completedArtworkTask(String url, String html);

        void errorArtworkTask(String status, Exception ex);

        void cancelledArtworkTask();
    }

    /** A lookup result with a status message: codes -1 and -3 mark a failed uri. */
    public interface AudioListener {
        void onError(String html, int code);

        void onResult(AudioResult result);
    }

    private final ArtworkTaskListener listener;
    private final AudioResultListener resultListener;
    private String url;

    public ArtworkTask(ArtworkTaskListener listener) {
        this.listener = listener;
        this.resultListener = null;
    }

    public ArtworkTask(AudioResultListener listener) {
        this.listener = null;
        this.resultListener = listener;
    }

    @Override
    protected Object doInBackground(String... uris) {
        url = uris[0];
        try {
            File file = MetadataTask.download(url);
            try {
                if (listener != null)
                    return readText(file);
                try {
                    return MetadataTask.readHeader(file);
                } catch (IOException notAudio) {
                    return AudioResult.empty();
                }
            } finally {
                file.delete();
            }
        } catch (IOException ex) {
            return ex;
        }
    }

    @Override
    protected void onPostExecute(Object outcome) {
        if (listener != null) {
            if (outcome instanceof Exception)
                listener.errorArtworkTask(((Exception) outcome).getMessage(), (Exception) outcome);
            else
                listener.completedArtworkTask(url, (String) outcome);
        } else if (resultListener != null) {
            resultListener.onAudioResult(outcome instanceof AudioResult ? (AudioResult) outcome : AudioResult.empty());
        }
    }

    @Override
    protected void onCancelled(Object outcome) {
        if (listener != null)
            listener.cancelledArtworkTask();
    }

    private static String readText(File file) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try (InputStream in = new FileInputStream(file)) {
            byte[] buffer = new byte[8192];
            int count;
            while ((count = in.read(buffer)) != -1)
                out.write(buffer, 0, count);
        }
        return out.toString("UTF-8");
    }
}
