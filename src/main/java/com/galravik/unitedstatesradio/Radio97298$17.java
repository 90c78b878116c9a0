package com.galravik.unitedstatesradio;

/**
 * Shows dialog 2 for one AudioItem using only its title and description, with every tag field
 * empty; open track-info dialogs are dismissed before the fields are filled.
 */
final class Radio97298$17 implements Runnable {

	final Radio97298 radio;

	final AudioItem item;
	
	Radio97298$17(Radio97298 radio, AudioItem item) {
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
