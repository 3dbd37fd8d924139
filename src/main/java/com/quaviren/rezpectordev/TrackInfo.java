package com.quaviren.rezpectordev;

/**
 * Information shown in the track info dialog: the stats a live stream's server reports and the tags of a file.
 */
public class TrackInfo {
    private static final TrackInfo EMPTY = new TrackInfo();

    /**
     * Stream stats from the server's status page; the status is non-zero when the stream is online.
     */
    public int currentListeners;
    public int streamStatus;
    public int peakListeners;
    public int maxListeners;
    public int uniqueListeners;
    public int bitrate;
    private String songTitle = "";

    /**
     * Tags read from the audio file.
     */
    public String artist;
    public String album;
    public String year;

    TrackInfo() {
    }

    /**
     * Creates the stream stats read from the server's status page.
     */
    TrackInfo(int currentListeners, int streamStatus, int peakListeners, int maxListeners, int uniqueListeners,
              int bitrate, String songTitle) {
        this.currentListeners = currentListeners;
        this.streamStatus = streamStatus;
        this.peakListeners = peakListeners;
        this.maxListeners = maxListeners;
        this.uniqueListeners = uniqueListeners;
        this.bitrate = bitrate;
        this.songTitle = songTitle;
    }

    /**
     * Creates the tags read from an audio file.
     */
    TrackInfo(String artist, String album, String year) {
        this.artist = artist;
        this.album = album;
        this.year = year;
    }

    /**
     * The shared instance that stands for no track info; callers compare it by identity.
     *
     * @return The empty track info.
     */
    public static TrackInfo empty() {
        return EMPTY;
    }

    /**
     * The title of the song the stream is playing.
     *
     * @return The song title, empty if unknown.
     */
    public String getSongTitle() {
        return songTitle;
    }
}
