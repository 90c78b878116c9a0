/*
 * Fills the radio's track-info fields when track info arrives, taking the title and description
 * from the item and the artist, album and year from the result, then shows dialog 2.
 */
package com.galravik.unitedstatesradio;

final class TrackInfoLoadedCallback implements TrackInfoCallback {

	final Radio97285 radio;
	final AudioItem item;

	TrackInfoLoadedCallback(Radio97285 radio, AudioItem item) {
		this.radio = radio;
		this.item = item;
	}

	@Override
	public final void onTrackInfoLoaded(TrackInfo trackInfo) {
		radio.removeDialog(3);
		Radio97285.access$5200(radio);
		radio.trackInfoTitle = item.title;
		// A null result still opens the dialog, with artist, album and year set to empty strings.
		if (trackInfo != null) {
			radio.trackInfoArtist = trackInfo.artist;
			radio.trackInfoAlbum = trackInfo.album;
			radio.trackInfoYear = trackInfo.year;
		}
		else {
			radio.trackInfoArtist = "";
			radio.trackInfoAlbum = "";
			radio.trackInfoYear = "";
		}
		radio.trackInfoShoutcast = "";
		radio.trackInfoDescription = item.description;
		Radio97285.access$5000(radio);
		radio.showingTrackInfo = true;
		Radio97285.access$5400(radio);
		radio.showDialog(2);
	}
}
