package com.quaviren.rezpectordev;

import android.os.AsyncTask;

/**
 * AsyncTask that reads the track info of an item in the background; the screens cancel any of them through this type.
 *
 * @param <Params> What the task reads from.
 */
public abstract class TrackInfoTask<Params> extends AsyncTask<Params, Void, TrackInfo> {
}
