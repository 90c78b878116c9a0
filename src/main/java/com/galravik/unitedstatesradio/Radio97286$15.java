/*
 * Playback listener for one audio item: received stream metadata is shown for that item, and for
 * error codes -3 and -1 the error message is kept in radio.lastBadHtml.
 */
package com.galravik.unitedstatesradio;

final class Radio97286$15 implements StreamInfoTask.PlaybackListener {
	final Radio97286 radio;
	final com.galravik.unitedstatesradio.AudioItem audioItem;

	Radio97286$15(Radio97286 radio, com.galravik.unitedstatesradio.AudioItem audioItem) {
		this.radio = radio;
		this.audioItem = audioItem;
	}

	@Override
	public final void onMetadataReceived(StreamMetadata streamMetadata) {
		radio.showTrackInfo(audioItem, streamMetadata);
	}

	@Override
	public final void onError(String errorMessage, int errorCode) {
		if ((errorCode == -3) || (errorCode == -1)) {
			radio.lastBadHtml = errorMessage;
		}
	}
}
