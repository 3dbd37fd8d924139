/*
 * Passes the result of a track info load for one audio item to Audio480094: success shows the info
 * for that item, and an error with code -3 or -1 stores the failing URI in lastBadStreamUri.
 */
package com.quaviren.rezpectordev;

/**
 * Callback of the track page loader for an audio item.
 */
final class Audio480096StreamInfoCallback implements TrackInfoFetcher.LoadCallback {
    final Audio480094 audio;
    final AudioItem item;

    Audio480096StreamInfoCallback(Audio480094 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void onLoaded(TrackInfo trackInfo) {
        this.audio.showTrackInfo(this.item, trackInfo);
    }

    @Override
    public final void onError(String uri, int code) {
        // Any other error code is ignored and leaves lastBadStreamUri unchanged.
        switch (code) {
            case -3:
            case -1:
                this.audio.lastBadStreamUri = uri;
                break;
            default:
                break;
        }
    }
}
