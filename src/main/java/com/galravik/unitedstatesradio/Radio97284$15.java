/*
 * Listener bound to one AudioItem and its Radio97284 screen; it passes stream metadata on for
 * display and keeps the message of certain errors.
 */
package com.galravik.unitedstatesradio;

final class Radio97284$15 implements StreamInfoTask.PlaybackListener {
    final Radio97284 this_;
    final AudioItem val$item;

    Radio97284$15(Radio97284 r1, AudioItem audioItem) {
        this.this_ = r1;
        this.val$item = audioItem;
    }

    @Override
    public final void onMetadataReceived(StreamMetadata streamMetadata) {
        this.this_.showTrackInfo(this.val$item, streamMetadata);
    }

    @Override
    public final void onError(String message, int type) {
        // Only error types -3 and -1 store the message in lastBadHtml; all other types are
        // ignored.
        if (type == -3 || type == -1) {
            this.this_.lastBadHtml = message;
        }
    }
}
