/*
 * Shows the info dialog for one audio item with only its title and description, clearing the
 * artist, album, year and shoutcast fields.
 */
package com.galravik.unitedstatesradio;

final class Radio97286$17 implements Runnable {
	final Radio97286 radio;
	final com.galravik.unitedstatesradio.AudioItem audioItem;

	Radio97286$17(Radio97286 radio, com.galravik.unitedstatesradio.AudioItem audioItem) {
		this.radio = radio;
		this.audioItem = audioItem;
	}

	@Override
	public final void run() {
		radio.removeDialog(3);
		radio.clearPendingInfo();

		// Here the dialog is refreshed before the fields are set, unlike the track-info callback.
		radio.refreshInfoDialog();
		radio.infoTitle = audioItem.title;
		radio.infoArtist = "";
		radio.infoAlbum = "";
		radio.infoYear = "";
		radio.infoShoutcast = "";
		radio.infoDescription = audioItem.description;

		radio.updateInfoViews();

		radio.showingTrackInfo = true;
		radio.showDialog(2);
	}
}
