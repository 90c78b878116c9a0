package com.galravik.unitedstatesradio;

/**
 * Handles the tag lookup result for one AudioItem: it removes dialog 3, fills the screen's
 * track-info fields from the tags and the item, and then shows dialog 2.
 */
final class Radio97298$16 implements TrackInfoCallback {

	final Radio97298 radio;

	final AudioItem item;
	
	Radio97298$16(Radio97298 radio, AudioItem item) {
		this.radio = radio;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(AudioTags trackInfo) {
		radio.removeDialog(3);
		radio.resetTrackInfo();
		radio.trackInfoTitle = item.title;
		// Without tags, artist, album and year are set to empty strings, while the title and
		// description still come from the item.
		if(trackInfo != null) {
			radio.trackInfoArtist = trackInfo.artist;
			radio.trackInfoAlbum = trackInfo.album;
			radio.trackInfoYear = trackInfo.year;
		} else {
			radio.trackInfoArtist = "";
			radio.trackInfoAlbum = "";
			radio.trackInfoYear = "";
		}
		radio.trackInfoShoutcast = "";
		radio.trackInfoDescription = item.description;
		// The fields are set before refreshTrackInfo and showDialog(2), so those calls see the new
		// values.
		radio.refreshTrackInfo();
		radio.showingTrackInfo = true;
		radio.dismissTrackInfoDialogs();
		radio.showDialog(2);
	}
}
