// Stand-in for the maker's com.vcom.common.async.FixedAsyncTask: an AsyncTask (pre-execute and
// post-execute on the main thread, doInBackground on a worker).
package com.vcom.common.async;

import android.os.AsyncTask;

public abstract class FixedAsyncTask<Params, Progress, Result> extends AsyncTask<Params, Progress, Result> {
}
