package com.galravik.unitedstatesradio;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One track of a playlist: a live stream, an audio file URL or an asset.
 */
public class AudioItem implements Parcelable {

    /** Kind of track, as the station's track types array names it. */
    public enum Type {
        STREAM, FILE, ASSET, PLAYLIST;

        public boolean isLiveStream() {
            return this == STREAM;
        }

        /** Reads a track types array entry ("stream", "file", "asset", "playlist"); FILE if unknown. */
        static Type fromName(String name) {
            for (Type type : values()) {
                if (type.name().equalsIgnoreCase((name == null) ? "" : name.trim())) {
                    return type;
                }
            }
            return FILE;
        }
    }

    private static final AudioItem EMPTY = new AudioItem("", "", "", Type.FILE);

    public String uri;
    public String title;
    public String description;
    public String artist;
    public String album;
    public String year;
    public Type type;

    public AudioItem(String uri, String title, String description, Type type) {
        this.uri = uri;
        this.title = title;
        this.description = description;
        this.type = type;
    }

    /** The item that matches no track. */
    public static AudioItem empty() {
        return EMPTY;
    }

    /** True when both are null, or both stand for the same track. */
    public static boolean isSame(AudioItem first, AudioItem second) {
        return (first == second) || ((first != null) && first.isSameAs(second));
    }

    /** Same URI, title and type. */
    public boolean isSameAs(AudioItem other) {
        return (other != null) && (type == other.type) && equal(uri, other.uri)
            && equal(title, other.title);
    }

    public boolean isAsset() {
        return type == Type.ASSET;
    }

    /** A file on a web server can be downloaded into the cache. */
    public boolean isDownloadable() {
        return (type == Type.FILE) && hasShareableUri();
    }

    /** Web URIs mean something to whoever the track is shared with. */
    public boolean hasShareableUri() {
        return (uri != null) && (uri.startsWith("http://") || uri.startsWith("https://"));
    }

    private static boolean equal(String first, String second) {
        return (first == null) ? (second == null) : first.equals(second);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeString(uri);
        out.writeString(title);
        out.writeString(description);
        out.writeString(artist);
        out.writeString(album);
        out.writeString(year);
        out.writeString(type.name());
    }

    public static final Parcelable.Creator<AudioItem> CREATOR = new Parcelable.Creator<AudioItem>() {
        @Override
        public AudioItem createFromParcel(Parcel in) {
            AudioItem item = new AudioItem(in.readString(), in.readString(), in.readString(), null);
            item.artist = in.readString();
            item.album = in.readString();
            item.year = in.readString();
            item.type = Type.valueOf(in.readString());
            return item;
        }

        @Override
        public AudioItem[] newArray(int size) {
            return new AudioItem[size];
        }
    };
}
