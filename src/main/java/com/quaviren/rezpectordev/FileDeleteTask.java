package com.quaviren.rezpectordev;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes files in the background and tells the result on the main thread.
 */
public class FileDeleteTask extends AsyncTask<String, Void, Boolean> {
    /**
     * Told whether every file is gone.
     */
    public interface DeleteCallback {
        void onDeleteResult(boolean success);
    }

    private final DeleteCallback callback;

    public FileDeleteTask(DeleteCallback callback) {
        this.callback = callback;
    }

    @Override
    protected Boolean doInBackground(String... paths) {
        boolean success = true;
        for (String path : paths) {
            File file = new File(path);
            success &= file.delete() || !file.exists();
        }
        return success;
    }

    @Override
    protected void onPostExecute(Boolean success) {
        if (callback != null) callback.onDeleteResult(success);
    }
}
