package com.galravik.unitedstatesradio;

import android.os.AsyncTask;

/**
 * Common base of the tasks that get a track's information for the track info dialog, so the
 * station can cancel whichever one is running.
 *
 * @param <Params> What the task reads: a URL or an asset.
 * @param <Result> The information it hands to its listener on the main thread.
 */
public abstract class TrackInfoTask<Params, Result> extends AsyncTask<Params, Void, Result> {
}
