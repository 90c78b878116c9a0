package com.galravik.unitedstatesradio;

/**
 * A SHOUTcast server's status of a live stream, as its 7.html page gives it.
 */
public class StreamMetadata {
    private static final StreamMetadata EMPTY = new StreamMetadata(0, 0, 0, 0, 0, 0, "");

    /** Non-zero while the source is connected to the server. */
    public final int status;
    public final int currentListeners;
    public final int uniqueListeners;
    public final int peakListeners;
    public final int maxListeners;
    /** In kbit/s. */
    public final int bitrate;
    private final String songTitle;

    StreamMetadata(int currentListeners, int status, int peakListeners, int maxListeners,
            int uniqueListeners, int bitrate, String songTitle) {
        this.currentListeners = currentListeners;
        this.status = status;
        this.peakListeners = peakListeners;
        this.maxListeners = maxListeners;
        this.uniqueListeners = uniqueListeners;
        this.bitrate = bitrate;
        this.songTitle = (songTitle == null) ? "" : songTitle;
    }

    /** The one instance that stands for no metadata. */
    public static StreamMetadata empty() {
        return EMPTY;
    }

    /** The song the stream plays now, empty if unknown. */
    public String getSongTitle() {
        return songTitle;
    }
}
