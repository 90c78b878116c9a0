package com.galravik.unitedstatesradio;

import android.media.MediaMetadataRetriever;

import java.io.IOException;
import java.util.HashMap;

/**
 * Reads the tags of an audio file at a URL.
 */
public class UrlInfoTask extends TrackInfoTask<String, AudioTags> {
    private final UrlInfoListener listener;

    public UrlInfoTask(UrlInfoListener listener) {
        this.listener = listener;
    }

    @Override
    protected AudioTags doInBackground(String... urls) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            retriever.setDataSource(urls[0], new HashMap<String, String>());
            return new AudioTags(retriever);
        }
        catch (RuntimeException e) {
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

    @Override
    protected void onPostExecute(AudioTags tags) {
        listener.infoReady(tags);
    }
}
