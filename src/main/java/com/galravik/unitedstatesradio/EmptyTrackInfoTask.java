package com.galravik.unitedstatesradio;

/**
 * Shows the details dialog with only the item's own title and description.
 */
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
		Radio97285.access$5200(radio);
		Radio97285.access$5400(radio);
		radio.trackInfoTitle = item.title;
		// Cleared so values from an earlier track do not remain.
		radio.trackInfoArtist = "";
		radio.trackInfoAlbum = "";
		radio.trackInfoYear = "";
		radio.trackInfoShoutcast = "";
		radio.trackInfoDescription = item.description;
		Radio97285.access$5000(radio);
		radio.showingTrackInfo = true;
		radio.showDialog(2);
	}
}
