package com.syvatec.anjingkacili;

import android.os.AsyncTask;

import java.io.File;

/** Deletes the file at the given path in the background and reports on the main thread. */
public class DeleteTask extends AsyncTask<String, Void, Boolean> {

    public interface DeleteCallback {
        void onDeleted(boolean is_deleted);
    }

    private final DeleteCallback callback;

    public DeleteTask(DeleteCallback callback) {
        this.callback = callback;
    }

    @Override
    protected Boolean doInBackground(String... paths) {
        return new File(paths[0]).delete();
    }

    @Override
    protected void onPostExecute(Boolean is_deleted) {
        callback.onDeleted(is_deleted);
    }
}
