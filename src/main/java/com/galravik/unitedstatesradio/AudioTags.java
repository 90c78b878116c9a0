package com.galravik.unitedstatesradio;

import android.media.MediaMetadataRetriever;

/**
 * The tags of an audio file; a missing tag is an empty string.
 */
public class AudioTags {
    public final String title;
    public final String artist;
    public final String album;
    public final String year;

    /** Reads the tags of the retriever's data source. */
    AudioTags(MediaMetadataRetriever retriever) {
        title = tag(retriever, MediaMetadataRetriever.METADATA_KEY_TITLE);
        artist = tag(retriever, MediaMetadataRetriever.METADATA_KEY_ARTIST);
        album = tag(retriever, MediaMetadataRetriever.METADATA_KEY_ALBUM);
        year = tag(retriever, MediaMetadataRetriever.METADATA_KEY_YEAR);
    }

    private static String tag(MediaMetadataRetriever retriever, int key) {
        String value = retriever.extractMetadata(key);
        return (value == null) ? "" : value.trim();
    }
}
