/*
 * Fills the radio's track-info fields from the item and, when present, its audio tags, then swaps
 * dialog 3 for dialog 2. A null info blanks artist, album and year; the shoutcast field is always
 * blanked.
 */
package com.galravik.unitedstatesradio;

final class Radio97280$16 implements TrackInfoCallback {
	final Radio97280 radio;
	final AudioItem item;

	Radio97280$16(final Radio97280 radio, final AudioItem item) {
		this.radio = radio;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(final AudioTags info) {
		radio.removeDialog(3);
		
		radio.clearTrackInfo();
		
		radio.trackInfoTitle = item.title;
		if (info != null) {
			radio.trackInfoArtist = info.artist;
			radio.trackInfoAlbum = info.album;
			radio.trackInfoYear = info.year;
		} else {
			radio.trackInfoArtist = "";
			radio.trackInfoAlbum = "";
			radio.trackInfoYear = "";
		}
		radio.trackInfoShoutcast = "";
		radio.trackInfoDescription = item.description;

		// Views are updated before the dialog is shown so it opens with the new values.
		radio.updateTrackInfoViews();
		radio.showingTrackInfo = true;
		radio.dismissTrackInfoDialog();
		radio.showDialog(2);
	}
}
