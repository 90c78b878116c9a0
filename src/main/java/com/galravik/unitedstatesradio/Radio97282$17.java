/*
 * Shows track info built only from the item's title and description, with other fields empty,
 * swapping dialog 3 for dialog 2.
 */
package com.galravik.unitedstatesradio;

final class TrackInfoFallback implements Runnable {
    final Radio97282 radio;
	final AudioItem item;
	
	TrackInfoFallback(Radio97282 radio, AudioItem item) {
		this.radio = radio;
		this.item = item;
	}

	@Override
	public final void run() {
	    radio.removeDialog(3);
	    radio.clearTrackInfoState();
	    // The view is refreshed here, after clearing and before the new fields are set.
	    radio.refreshTrackInfoView(); 
	    
	    radio.trackInfoTitle = item.title;
	    radio.trackInfoArtist = "";
	    radio.trackInfoAlbum = "";
	    radio.trackInfoYear = "";
	    radio.trackInfoShoutcast = "";
	    radio.trackInfoDescription = item.description;
	    radio.bindTrackInfo();
	    
	    radio.showingTrackInfo = true;
	    radio.showDialog(2);
	}
}
