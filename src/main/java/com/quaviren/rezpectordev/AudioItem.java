package com.quaviren.rezpectordev;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One track of a playlist: an asset file, a remote audio file, a live stream or a podcast feed.
 */
public class AudioItem implements Parcelable {

    /**
     * The kind of track, named as in the playlists' track types arrays.
     */
    public enum TrackType {
        ASSET,
        REMOTE,
        LIVE,
        PODCAST;

        /**
         * @return True if the track is a live stream.
         */
        public boolean isLive() {
            return this == LIVE;
        }
    }

    public String uri;
    public String title;
    public String description;
    public String artist;
    public String album;
    public String year;
    public TrackType type;

    public AudioItem(String uri, String title, String description, TrackType type) {
        this.uri = uri;
        this.title = title;
        this.description = description;
        this.type = type;
    }

    /**
     * @return An item standing for no track.
     */
    public static AudioItem empty() {
        return new AudioItem("", "", "", TrackType.ASSET);
    }

    /**
     * @return True if the track is a file in the playlist's asset folder.
     */
    public boolean isAsset() {
        return type == TrackType.ASSET;
    }

    /**
     * @return True if the track is an audio file on the network, so it can be downloaded.
     */
    public boolean isRemote() {
        return type == TrackType.REMOTE;
    }

    /**
     * @return True if the track's uri is a web address that can be shared.
     */
    public boolean hasWebUrl() {
        return type == TrackType.REMOTE || type == TrackType.LIVE;
    }

    /**
     * @return True if the other item is the same track.
     */
    public boolean matches(AudioItem other) {
        return other != null && type == other.type && equal(uri, other.uri) && equal(title, other.title);
    }

    /**
     * @return True if both items are the same track, or both are null.
     */
    public static boolean same(AudioItem a, AudioItem b) {
        return a == b || a != null && a.matches(b);
    }

    private static boolean equal(String a, String b) {
        return a == null ? b == null : a.equals(b);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(uri);
        dest.writeString(title);
        dest.writeString(description);
        dest.writeString(artist);
        dest.writeString(album);
        dest.writeString(year);
        dest.writeString(type.name());
    }

    public static final Parcelable.Creator<AudioItem> CREATOR = new Parcelable.Creator<AudioItem>() {
        @Override
        public AudioItem createFromParcel(Parcel in) {
            AudioItem item = new AudioItem(in.readString(), in.readString(), in.readString(), null);
            item.artist = in.readString();
            item.album = in.readString();
            item.year = in.readString();
            item.type = TrackType.valueOf(in.readString());
            return item;
        }

        @Override
        public AudioItem[] newArray(int size) {
            return new AudioItem[size];
        }
    };
}
