package com.alrotix.discocakmad;

import android.os.AsyncTask;

/**
 * A background fetch behind the track info dialog. The screen holds it under this one type so
 * that cancelling the progress dialog can cancel(true) whichever task is running.
 */
public abstract class CancellableTask<Params, Result> extends AsyncTask<Params, Void, Result> {
}
