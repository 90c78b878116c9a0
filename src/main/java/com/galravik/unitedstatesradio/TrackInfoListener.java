/*
 * Passes received stream metadata together with the item to showTrackInfoDialog; for errors, only
 * codes -3 and -1 store the message text in lastBadHtml, and every other code is ignored.
 */
package com.galravik.unitedstatesradio;

final class TrackInfoListener implements StreamInfoTask.PlaybackListener {
    final Radio97296 radio;
    final AudioItem item;

    TrackInfoListener(Radio97296 radio, AudioItem item) {
        this.radio = radio;
        this.item = item;
    }

    // Implements StreamInfoTask.PlaybackListener
    @Override
    public final void onMetadataReceived(StreamMetadata metadata) {
        radio.showTrackInfoDialog(item, metadata);
    }
    @Override
    public final void onError(String s, int i) {
        switch(i) {
            case -3:
            case -1:
                radio.lastBadHtml = s;
                break;
            default:
                break;
        }
    }

    // End StreamInfoTask.PlaybackListener
}
