/*
 * Passes stream metadata received for the item on to the radio's showTrackInfo, and keeps the HTML
 * document from some errors.
 */
package com.galravik.unitedstatesradio;

final class TrackInfoResultListener implements StreamInfoTask.PlaybackListener {

	final Radio97285 radio;
	final AudioItem item;

	TrackInfoResultListener(Radio97285 radio, AudioItem item) {
		this.radio = radio;
		this.item = item;
	}

	@Override
	public final void onMetadataReceived(StreamMetadata trackInfo) {
		radio.showTrackInfo(item, trackInfo);
	}

	@Override
	public final void onError(String htmlDoc, int errorType) {
		// Only error types -3 and -1 store the HTML document in lastBadHtml; other errors are
		// dropped.
		if (errorType == -3 ||
			errorType == -1)
			radio.lastBadHtml = htmlDoc;
	}
}
