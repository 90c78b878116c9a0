/*
 * Track-info callback for one audio item: clears pending info state, fills the radio's info fields
 * from the item and the received tags, then refreshes and shows the info dialog.
 */
package com.galravik.unitedstatesradio;

final class Radio97286$16 implements TrackInfoCallback {
	final Radio97286 radio;
	final com.galravik.unitedstatesradio.AudioItem audioItem;

	Radio97286$16(Radio97286 radio, com.galravik.unitedstatesradio.AudioItem audioItem) {
		this.radio = radio;
		this.audioItem = audioItem;
	}

	@Override
	public final void onTrackInfo(AudioTags trackInfo) {
		radio.removeDialog(3);
		radio.clearPendingInfo();

		radio.infoTitle = audioItem.title;
		// Null tags leave artist, album and year as empty strings rather than null.
		if (trackInfo != null) {
			radio.infoArtist = trackInfo.artist;
			radio.infoAlbum = trackInfo.album;
			radio.infoYear = trackInfo.year;
		} else {
			radio.infoArtist = "";
			radio.infoAlbum = "";
			radio.infoYear = "";
		}
		radio.infoShoutcast = "";
        radio.infoDescription = audioItem.description;

		radio.updateInfoViews();

		radio.showingTrackInfo = true;
		radio.refreshInfoDialog();
		radio.showDialog(2);
	}
}
