package com.quaviren.rezpectordev;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

import java.io.IOException;

/**
 * Reads the artist, album and year tags of an audio asset in the background.
 */
public class AssetMetadataTask extends TrackInfoTask<AssetFileDescriptor> {
    private final InfoListener listener;

    /**
     * @param listener Told of the tags unless the task is cancelled.
     */
    public AssetMetadataTask(InfoListener listener) {
        this.listener = listener;
    }

    @Override
    protected TrackInfo doInBackground(AssetFileDescriptor... files) {
        AssetFileDescriptor afd = files[0];
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            retriever.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
            return ItemTask.readTags(retriever);
        } catch (RuntimeException e) {
            return null;
        } finally {
            ItemTask.release(retriever);
            try {
                afd.close();
            } catch (IOException e) {
                // Already closed.
            }
        }
    }

    @Override
    protected void onPostExecute(TrackInfo trackInfo) {
        listener.onInfo(trackInfo);
    }
}
