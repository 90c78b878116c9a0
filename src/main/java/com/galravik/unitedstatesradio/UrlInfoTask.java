/*
 * Reads the tags of the audio at a URL on a background thread through AudioTags.read, using only
 * the first argument and an empty header map, and hands the result to the listener on the main
 * thread.
 */
package com.galravik.unitedstatesradio;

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
        return AudioTags.read(retriever -> retriever.setDataSource(urls[0], new HashMap<String, String>()));
    }

    @Override
    protected void onPostExecute(AudioTags tags) {
        listener.infoReady(tags);
    }
}
