/*
 * Deletes files on a background thread: doInBackground tries every path even after one fails, and
 * onPostExecute passes the overall result to the optional callback on the main thread.
 */
package com.Selbetix.Music.Lamastudio;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes the files at the given paths off the main thread and reports on the main thread
 * whether all of them are gone.
 */
public class FileDeleteTask extends AsyncTask<String,Void,Boolean>
{
    public interface DeleteCallback
    {
        void onDeleteFinished(boolean result);
    }

    private final DeleteCallback callback;

    public FileDeleteTask(DeleteCallback callback)
    {
        this.callback = callback;
    }

    @Override
    protected Boolean doInBackground(String... PATHS)
    {
        // A file that is already missing counts as deleted.
        boolean result = true;

        for (String path : PATHS)
        {
            File f = new File(path);
            // exists is checked first so that delete returning false for an absent path is not
            // counted as a failure.
            if (f.exists() && !f.delete()) result = false;
        }

        return result;
    }

    @Override
    protected void onPostExecute(Boolean result)
    {
        // A null callback is allowed, and the deletions still run.
        if (callback!=null) callback.onDeleteFinished(result);
    }
}
