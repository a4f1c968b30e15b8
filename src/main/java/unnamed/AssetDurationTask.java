package unnamed;

import android.content.res.AssetFileDescriptor;
import android.os.AsyncTask;

import java.io.File;
import java.io.IOException;

/**
 * Reads the audio header of an asset, from the AssetFileDescriptor that the screen opened, in the
 * background and hands the {@link AudioResult} to its listener. The descriptor is closed when read.
 */
public class AssetDurationTask extends AsyncTask<AssetFileDescriptor, Void, Object> implements CancelableTask {

    private final MetadataTask.MetadataTaskListener listener;
    private final AudioResultListener resultListener;

    public AssetDurationTask(MetadataTask.MetadataTaskListener listener) {
        this.listener = listener;
        this.resultListener = null;
    }

    public AssetDurationTask(AudioResultListener listener) {
        this.listener = null;
        this.resultListener = listener;
    }

    @Override
    protected Object doInBackground(AssetFileDescriptor... descriptors) {
        try {
            // createInputStream reads only the asset's own range of the package file.
            File file = MetadataTask.copyToTempFile(descriptors[0].createInputStream());
            try {
                return MetadataTask.readHeader(file);
            } finally {
                file.delete();
            }
        } catch (IOException ex) {
            return ex;
        }
    }

    @Override
    protected void onPostExecute(Object outcome) {
        MetadataTask.deliver(listener, resultListener, outcome);
    }

    @Override
    protected void onCancelled(Object outcome) {
        if (listener != null)
            listener.cancelledMetadataTask();
    }
}
