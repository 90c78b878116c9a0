package com.galravik.unitedstatesradio;

/**
 * Receives the tags of an audio file or asset from a UrlInfoTask or an AssetInfoTask.
 */
public interface UrlInfoListener {

    /** Called on the main thread; tags is null when the audio could not be read. */
    void infoReady(AudioTags tags);
}
