package unnamed;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes the given files off the main thread and tells the listener whether all of them went.
 */
public class FileDeleteTask extends AsyncTask<String, Void, Boolean>
{
    public interface Listener
    {
        void onComplete(boolean status);
    }

    private final Listener listener;

    public FileDeleteTask(Listener listener)
    {
        this.listener = listener;
    }

    @Override
    protected Boolean doInBackground(String... paths)
    {
        boolean deleted = true;
        for (String path : paths)
        {
            deleted &= new File(path).delete();
        }

        return deleted;
    }

    @Override
    protected void onPostExecute(Boolean deleted)
    {
        if (listener != null)
        {
            listener.onComplete(deleted);
        }
    }
}
