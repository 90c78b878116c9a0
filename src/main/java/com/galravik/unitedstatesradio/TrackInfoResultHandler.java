/*
 * Listener that passes received stream metadata, along with its audio item, to the activity's
 * showTrackInfo. On error it keeps the error text in the activity's lastBadHtml; all other codes
 * are ignored.
 */
package com.galravik.unitedstatesradio;

final class TrackInfoResultHandler implements StreamInfoTask.PlaybackListener {
    final com.galravik.unitedstatesradio.Radio97283 activity;
    final AudioItem audioItem;

    TrackInfoResultHandler(com.galravik.unitedstatesradio.Radio97283 activity, AudioItem audioItem) {
        this.activity = activity;
        this.audioItem = audioItem;
    }

    @Override
    public final void onMetadataReceived(StreamMetadata trackInfo2) {
        this.activity.showTrackInfo(this.audioItem, trackInfo2);
    }

    @Override
    public final void onError(String error, int retCode) {
        // Only these return codes keep the returned text
        if (retCode == -3 || retCode == -1) {
            this.activity.lastBadHtml = error;
        }
    }
}
