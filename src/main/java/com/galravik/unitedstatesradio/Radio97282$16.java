/*
 * Fills Radio97282's track-info fields for one audio item once a lookup finishes, then removes
 * dialog 3 and shows dialog 2.
 */
package com.galravik.unitedstatesradio;

final class TrackInfoLoadedCallback implements TrackInfoCallback {
    final Radio97282 radio;
	final AudioItem item;
	
	TrackInfoLoadedCallback(Radio97282 radio, AudioItem item) {
		this.radio = radio;
		this.item = item;
	}

	@Override
	public final void onTrackInfoLoaded(TrackInfo trackInfo) {    
	    // State is cleared before the fields are set; a null trackInfo leaves artist, album and
	    // year empty while title and description still come from the item.
	    radio.removeDialog(3);
	    radio.clearTrackInfoState();
	    
	    radio.trackInfoTitle = item.title;
	    if(trackInfo != null) {
		    radio.trackInfoArtist = trackInfo.artist;
		    radio.trackInfoAlbum = trackInfo.album;
		    radio.trackInfoYear = trackInfo.year;
	    }
	    else { // trackInfo == null
		    radio.trackInfoArtist = "";
		    radio.trackInfoAlbum = "";
		    radio.trackInfoYear = "";
	    }
	    radio.trackInfoShoutcast = "";
	    radio.trackInfoDescription = item.description;
	    radio.bindTrackInfo();
	    
	    radio.showingTrackInfo = true;
	    
	    radio.refreshTrackInfoView();
	    
	    radio.showDialog(2);
	}
}
