package com.galravik.unitedstatesradio;

/**
 * Receives the status of a live stream's server from a StreamInfoTask.
 */
public interface StreamInfoListener {

    /** Called on the main thread; metadata is StreamMetadata.empty() when there is none. */
    void infoReady(StreamMetadata metadata);
}
