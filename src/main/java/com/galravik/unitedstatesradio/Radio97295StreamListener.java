/*
 * Playback listener that passes received stream metadata, with its AudioItem, to the owner's
 * showTrackInfo, and keeps the error string in lastBadHtml for error codes -1 and -3.
 */
package com.galravik.unitedstatesradio;

final class Radio97295StreamListener implements StreamInfoTask.PlaybackListener {
	final Radio97295 owner;
	final AudioItem ai;
	
	Radio97295StreamListener(Radio97295 owner, final AudioItem ai) {
		this.owner = owner;
		this.ai = ai;
	}

	@Override
	public final void onMetadataReceived(StreamMetadata sm) {
		owner.showTrackInfo(ai, sm);
	}

	@Override
	public final void onError(String s, int i) {
		if ((i == -3) || (i == -1)) {
			owner.lastBadHtml = s;
		}
	}
}
