package com.galravik.unitedstatesradio;

import android.media.MediaMetadataRetriever;

import java.io.IOException;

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

    /** Points a retriever at the audio to read. */
    interface Source {
        void setOn(MediaMetadataRetriever retriever) throws IOException;
    }

    /** The tags of the source, or null when it can't be read. */
    static AudioTags read(Source source) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            source.setOn(retriever);
            return new AudioTags(retriever);
        }
        catch (IOException | RuntimeException e) {
            return null;
        }
        finally {
            try {
                retriever.release();
            }
            catch (IOException e) {
                // Nothing is left to free.
            }
        }
    }

    private static String tag(MediaMetadataRetriever retriever, int key) {
        String value = retriever.extractMetadata(key);
        return (value == null) ? "" : value.trim();
    }
}
