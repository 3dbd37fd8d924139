package com.quaviren.rezpectordev;

/**
 * Fetches the stats of a live stream from its server's status page in the background.
 */
public class MetadataTask extends TrackInfoTask<String> {
    private final TrackInfoFetcher.LoadCallback callback;

    /**
     * @param callback Told of failures and, unless the task is cancelled, of the result.
     */
    public MetadataTask(TrackInfoFetcher.LoadCallback callback) {
        this.callback = callback;
    }

    @Override
    protected TrackInfo doInBackground(String... uris) {
        return TrackInfoFetcher.fetch(uris[0], callback);
    }

    @Override
    protected void onPostExecute(TrackInfo trackInfo) {
        callback.onLoaded(trackInfo);
    }
}
