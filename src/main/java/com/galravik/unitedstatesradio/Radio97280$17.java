/*
 * Shows the track-info dialog with only the item's title and description, leaving artist, album,
 * year and shoutcast blank. It dismisses the old track-info dialog before filling the fields.
 */
package com.galravik.unitedstatesradio;

final class Radio97280$17 implements Runnable {
	final Radio97280 radio;
	final AudioItem item;

	Radio97280$17(final Radio97280 radio, final AudioItem item) {
		this.radio = radio;
		this.item = item;
	}

	@Override
	public final void run() {
		radio.removeDialog(3);
		
		radio.clearTrackInfo();
		radio.dismissTrackInfoDialog();
		
		radio.trackInfoTitle = item.title;
		radio.trackInfoArtist = "";
		radio.trackInfoAlbum = "";
		radio.trackInfoYear = "";
		radio.trackInfoShoutcast = "";
		radio.trackInfoDescription = item.description;

		radio.updateTrackInfoViews();
		radio.showingTrackInfo = true;
		radio.showDialog(2);
	}
}
