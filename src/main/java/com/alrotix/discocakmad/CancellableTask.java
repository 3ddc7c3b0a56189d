package com.alrotix.discocakmad;

import android.os.AsyncTask;

// SKELETON: to be written (track info issue)
public abstract class CancellableTask<Params, Result> extends AsyncTask<Params, Void, Result> {
}
