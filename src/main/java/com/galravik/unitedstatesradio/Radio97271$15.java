/*
 * Forwards stream metadata for one item to its owner's showTrackInfo. On error it keeps the reason
 * in lastBadHtml only for codes -3 and -1 and ignores all other codes.
 */
package com.galravik.unitedstatesradio;

final class Radio97271$15 implements StreamInfoTask.PlaybackListener {
    Radio97271$15(Radio97271 radio97271, AudioItem item) {
	super();
	this.owner = radio97271;
	this.item = item;
    }

    @Override
    public final void onMetadataReceived(StreamMetadata info) {
	this.owner.showTrackInfo(this.item, info);
    }

    @Override
    public final void onError(String reason, int errorCode) {
	if (errorCode == -3 || errorCode == -1) {
	    this.owner.lastBadHtml = reason;
	    return;
	}
    }

    final Radio97271 owner;
    final AudioItem item;
}
