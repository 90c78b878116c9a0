/*
 * Shows track info for one audio item with only its title and description, clearing artist, album
 * and year, after removing dialog 3 and before showing dialog 2.
 */
package com.galravik.unitedstatesradio;

final class Radio97287$17 implements Runnable {
	final Radio97287 radio;
	final AudioItem item;

	Radio97287$17(Radio97287 pDestClass, AudioItem pAudioItem) {
		radio = pDestClass;
		item = pAudioItem;
	}
	
	@Override
	public final void run() {
	    radio.removeDialog(3);
	    radio.resetTrackInfo();
	    // The state is saved right after the reset, before the new fields are set.
	    radio.saveTrackInfoState();
	    radio.trackInfoTitle = item.title;
	    radio.trackInfoArtist = "";
	    radio.trackInfoAlbum = "";
	    radio.trackInfoYear = "";
	    radio.trackInfoShoutcast = "";
	    radio.trackInfoDescription = item.description;
	    radio.refreshTrackInfoView();
	    radio.showingTrackInfo = true;
	    radio.showDialog(2);
	}
}
