package com.talmefen.Hi2Music;

import android.os.AsyncTask;

/**
 * A background load behind the track info dialog. The activity keeps the
 * running one as its pendingTask, whatever its parameter and result
 * types, so it can cancel it when the progress dialog is cancelled or the
 * activity is destroyed.
 *
 * @param <Params> The type of the parameters given to execute().
 * @param <Result> The type of the result handed to onPostExecute().
 */
abstract class TrackInfoTask<Params, Result> extends AsyncTask<Params, Void, Result> {
}
