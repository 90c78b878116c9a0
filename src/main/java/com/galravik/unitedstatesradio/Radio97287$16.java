/*
 * Fills Radio97287's track-info fields for one audio item from the received tags, using empty
 * strings when the tags are null, then saves that state and shows dialog 2 after removing dialog
 * 3.
 */
package com.galravik.unitedstatesradio;

final class Radio97287$16 implements TrackInfoCallback {
	final Radio97287 radio;
	final AudioItem item;

	Radio97287$16(Radio97287 pDestClass, AudioItem pAudioItem) {
		radio = pDestClass;
		item = pAudioItem;
	}
	  
	@Override
	public final void onTrackInfo(AudioTags pTrackInfo) {
		radio.removeDialog(3);
		radio.resetTrackInfo();
		radio.trackInfoTitle = item.title;
		if (pTrackInfo != null) {
			radio.trackInfoArtist = pTrackInfo.artist;
			radio.trackInfoAlbum = pTrackInfo.album;
			radio.trackInfoYear = pTrackInfo.year;
		} else {
			radio.trackInfoArtist = "";
			radio.trackInfoAlbum = "";
			radio.trackInfoYear = "";
		}
		radio.trackInfoShoutcast = "";
		radio.trackInfoDescription = item.description;
		// All fields are set before the refresh, so the view shows the new values.
		radio.refreshTrackInfoView();
		radio.showingTrackInfo = true;
		radio.saveTrackInfoState();
		radio.showDialog(2);
	}
}
