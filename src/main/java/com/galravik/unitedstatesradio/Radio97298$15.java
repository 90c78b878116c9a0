/*
 * Passes stream playback callbacks for one AudioItem to the Radio97298 screen: metadata goes to
 * showTrackInfo, and some errors keep their HTML.
 */
package com.galravik.unitedstatesradio;

final class Radio97298$15 implements StreamInfoTask.PlaybackListener {

	final Radio97298 radio;

	final AudioItem item;
	
	Radio97298$15(Radio97298 radio, AudioItem item) {
		this.radio = radio;
		this.item = item;
	}

	@Override
	public final void onMetadataReceived(StreamMetadata md2) {
		radio.showTrackInfo(item, md2);
	}

	@Override
	public final void onError(String html, int errorCode) {
		// Only codes -3 and -1 store the HTML; other errors are ignored here.
		if(errorCode == -3 || errorCode == -1) {
			radio.lastBadHtml = html;
		}
	}
}
