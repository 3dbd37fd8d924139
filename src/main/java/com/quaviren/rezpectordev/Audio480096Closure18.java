package com.quaviren.rezpectordev;

/**
 * Shows the track info dialog for an audio item with only its title and description.
 */

final class Audio480096Closure18 implements Runnable {
    final Audio480094 audio;

    final AudioItem item;

    Audio480096Closure18(Audio480094 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void run() {
        this.audio.removeDialog(3);
        Audio480094.access$5300(this.audio);
        Audio480094.access$5500(this.audio);

        this.audio.trackInfoTitle = item.title;
        this.audio.trackInfoArtist = "";
        this.audio.trackInfoAlbum = "";
        this.audio.trackInfoYear = "";

        this.audio.trackInfoShoutcast = "";


        this.audio.trackInfoDescription = item.description;
        Audio480094.access$5100(this.audio);
        this.audio.showingTrackInfo = true;

        this.audio.showDialog(2);
    }
}
