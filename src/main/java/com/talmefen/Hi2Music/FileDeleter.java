/*
 * Deletes one or more files on an AsyncTask background thread and hands one combined success flag
 * to a callback on the main thread.
 */
package com.talmefen.Hi2Music;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes files off the main thread and reports the outcome back on it.
 */
public class FileDeleter extends AsyncTask<String, Void, Boolean>
{
	/**
	 * Called on the main thread once the delete is done.
	 */
	public interface DeleteCallback
	{
		void onDeleteFinished(boolean success);
	}

	private final DeleteCallback callback;

	public FileDeleter(DeleteCallback callback)
	{
		this.callback = callback;
	}

	/**
	 * Succeeds only when every given path was deleted.
	 */
	@Override
	protected Boolean doInBackground(String... paths)
	{
		boolean success = true;
		for (String path : paths)
		{
			// The loop goes on after a failure, so every path is tried; a path with no file also
			// counts as a failure, since File.delete returns false for it.
			if (!new File(path).delete())
				success = false;
		}
		return success;
	}

	@Override
	protected void onPostExecute(Boolean success)
	{
		callback.onDeleteFinished(success);
	}
}
