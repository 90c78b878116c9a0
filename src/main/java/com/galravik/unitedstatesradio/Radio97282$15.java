/*
 * Passes a track-info download result for one audio item to Radio97282, showing found info and
 * keeping the returned page for error codes -3 and -1.
 */
package com.galravik.unitedstatesradio;

final class TrackInfoResultListener implements TrackInfoDownloader.ResultListener {
    final Radio97282 radio;
	final AudioItem item;
	
	TrackInfoResultListener(Radio97282 radio, AudioItem item) {
		this.radio = radio;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(TrackInfo2 trackInfo) {
	    radio.showTrackInfo(item, trackInfo);
	}
	
	@Override
	public final void onError(String html, int error) {
		// Keep the page for error codes -3 and -1
		if(error == -3 || error == -1)
			radio.lastBadHtml = html;
	}
}
