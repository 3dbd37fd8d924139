/*
 * Copies loaded track info for one audio item into the Audio480094 track-info fields, then swaps
 * dialog 3 for dialog 2 with the scroll reset to the top.
 */
package com.quaviren.rezpectordev;

/**
 * Callback for when the track info of an audio item is loaded.
 */
final class Audio480096TrackInfoListener implements InfoListener {
    final Audio480094 audio;

    final AudioItem item;

    Audio480096TrackInfoListener(Audio480094 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void onInfo(TrackInfo trackInfo) {
        this.audio.removeDialog(3);
        this.audio.gettingTrackInfo = null;
        this.audio.trackInfoTitle = item.title;

        // A null trackInfo still shows the dialog, with artist, album and year set to empty
        // strings so nothing from a previous item remains.
        if (trackInfo != null) {
            this.audio.trackInfoArtist = trackInfo.artist;
            this.audio.trackInfoAlbum = trackInfo.album;
            this.audio.trackInfoYear = trackInfo.year;
        } else {
            this.audio.trackInfoArtist = "";
            this.audio.trackInfoAlbum = "";
            this.audio.trackInfoYear = "";
        }

        // Title and description always come from the item and the shoutcast field is always
        // cleared, whatever trackInfo holds.
        this.audio.trackInfoShoutcast = "";


        this.audio.trackInfoDescription = item.description;
        this.audio.trackInfoScrollY = 0;
        this.audio.showingTrackInfo = true;
        // pendingTask is cleared only once the fields are set, while gettingTrackInfo was cleared
        // at the start.
        this.audio.pendingTask = null;
        this.audio.showDialog(2);
    }
}
