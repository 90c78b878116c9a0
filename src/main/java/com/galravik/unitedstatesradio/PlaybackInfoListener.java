package com.galravik.unitedstatesradio;

import com.galravik.unitedstatesradio.StreamInfoTask.PlaybackListener;

/** Listener to be notified when metadata of the currently played
 * internet radio station or of the currently played track may have changed. */
final class PlaybackInfoListener implements PlaybackListener {

    /** Currently playing track at the time when the metadata request was sent. */
    final AudioItem item;

    /** Outer (the current) Radio97275 object. */
    final Radio97275 radio;

    /**
     * Keeps the track that was playing when the request was sent, so late metadata is added to
     * that item.
     */
    PlaybackInfoListener(Radio97275 activity, AudioItem audioItem) {
        radio = activity;
        item = audioItem;
    }

    /** Adds info to the currently played internet radio station or track. */
    @Override
    public final void onMetadataReceived(StreamMetadata metaData) {
        radio.showTrackInfo(item, metaData);
    }

    /** Keeps the response of a failed request for the error codes -3 and -1. */
    @Override
    public final void onError(String response, int errorCode) {
        // Only error codes -3 and -1 keep the response in radio.lastBadHtml. Other failures are
        // ignored.
        if (errorCode == -3 || errorCode == -1) {
            radio.lastBadHtml = response;
        }
    }
}
