package com.galravik.unitedstatesradio;

/**
 * One record of the audio cache: the file that caches an audio URI, and the download or playback
 * state of that URI.
 */
public class CacheItem {
    public enum CacheState {
        NONE,
        QUEUED,
        DOWNLOADING,
        DOWNLOADED,
        CANCELLED,
        ERROR,
        READY,
        PLAYING,
        STREAMING,
        PAUSED,
        STOPPED
    }

    private static final CacheItem EMPTY = new CacheItem("", "");

    /** True while the file is in the cache directory. */
    public boolean cached;
    /** Name of the file in the cache directory. */
    public String fileName;
    public CacheState state = CacheState.NONE;
    String displayName;
    int progress;
    String tempPath;

    CacheItem(String fileName, String displayName) {
        this.fileName = fileName;
        this.displayName = displayName;
    }

    /** The item of a URI that is not in the cache. */
    public static CacheItem empty() {
        return EMPTY;
    }
}
