/*
 * Forwards stream-info results for one AudioItem to the radio: metadata goes to showTrackInfo, and
 * for error status -3 or -1 the returned text is kept in lastBadHtml.
 */
package com.galravik.unitedstatesradio;

final class Radio97280$15 implements StreamInfoTask.PlaybackListener {
	final Radio97280 radio;
	final AudioItem item;

	Radio97280$15(final Radio97280 radio, final AudioItem audioItem) {
		this.radio = radio;
		item = audioItem;
	}

	@Override
	public final void onMetadataReceived(StreamMetadata info) {
		radio.showTrackInfo(item, info);
	}

	@Override
	public final void onError(String result, int status) {
		switch (status) {
		case -3:
		case -1:
			radio.lastBadHtml = result;
			break;
		default:
			break;
		}
	}
}
