/*
 * Fills the radio's track-info fields from the item alone, leaving artist, album, year and
 * Shoutcast text empty, then removes dialog 3 and shows dialog 2.
 */
package com.galravik.unitedstatesradio;

final class EmptyTrackInfoTask implements Runnable {

	final Radio97285 radio;
	final AudioItem item;

	EmptyTrackInfoTask(Radio97285 radio, AudioItem item) {
		this.radio = radio;
		this.item = item;
	}
	
	@Override
	public final void run() {
		radio.removeDialog(3);
		radio.resetTrackInfo();
		radio.dismissTrackInfoDialogs();
		radio.trackInfoTitle = item.title;
		radio.trackInfoArtist = "";
		radio.trackInfoAlbum = "";
		radio.trackInfoYear = "";
		radio.trackInfoShoutcast = "";
		radio.trackInfoDescription = item.description;
		radio.refreshTrackInfo();
		radio.showingTrackInfo = true;
		radio.showDialog(2);
	}
}
