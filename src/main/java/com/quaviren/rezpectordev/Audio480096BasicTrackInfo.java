/*
 * A Runnable that shows track info for an audio item using only the item's own title and
 * description, then swaps dialog 3 for dialog 2 on the given Audio480094.
 */
package com.quaviren.rezpectordev;

/**
 * Shows the track info dialog for an audio item with only its title and description.
 */

final class Audio480096BasicTrackInfo implements Runnable {
    final Audio480094 audio;

    final AudioItem item;

    Audio480096BasicTrackInfo(Audio480094 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void run() {
        // Both pending references are cleared first; artist, album, year and shoutcast are set to
        // empty strings so no values from an earlier track remain.
        this.audio.removeDialog(3);
        this.audio.gettingTrackInfo = null;
        this.audio.pendingTask = null;

        this.audio.trackInfoTitle = item.title;
        this.audio.trackInfoArtist = "";
        this.audio.trackInfoAlbum = "";
        this.audio.trackInfoYear = "";

        this.audio.trackInfoShoutcast = "";


        this.audio.trackInfoDescription = item.description;
        // The scroll offset goes back to the top for each item shown.
        this.audio.trackInfoScrollY = 0;
        this.audio.showingTrackInfo = true;

        this.audio.showDialog(2);
    }
}
