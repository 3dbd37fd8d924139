package com.quaviren.rezpectordev;

/**
 * Callback for when the track info of an audio item is loaded.
 */
final class Audio480096Closure17 implements InfoListener {
    final Audio480094 audio;

    final AudioItem item;

    Audio480096Closure17(Audio480094 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void onInfo(TrackInfo trackInfo) {
        this.audio.removeDialog(3);
        Audio480094.access$5300(this.audio);
        this.audio.trackInfoTitle = item.title;

        if (trackInfo != null) {
            this.audio.trackInfoArtist = trackInfo.artist;
            this.audio.trackInfoAlbum = trackInfo.album;
            this.audio.trackInfoYear = trackInfo.year;
        } else {
            this.audio.trackInfoArtist = "";
            this.audio.trackInfoAlbum = "";
            this.audio.trackInfoYear = "";
        }

        this.audio.trackInfoShoutcast = "";


        this.audio.trackInfoDescription = item.description;
        Audio480094.access$5100(this.audio);
        this.audio.showingTrackInfo = true;
        Audio480094.access$5500(this.audio);
        this.audio.showDialog(2);
    }
}
