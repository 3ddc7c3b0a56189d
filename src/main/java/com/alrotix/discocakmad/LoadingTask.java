package com.alrotix.discocakmad;

import android.os.AsyncTask;

/** A background load that the screen may hold while the cache service is connected. */
public abstract class LoadingTask extends AsyncTask<Void, Void, Boolean> {
}
