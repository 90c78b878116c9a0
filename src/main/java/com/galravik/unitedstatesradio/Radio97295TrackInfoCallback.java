/*
 * Handles both track-info and URL-info results through onTrackInfo, which fills the owner's
 * track-info fields from the AudioItem and the received tags, refreshes them and shows dialog 2.
 */
package com.galravik.unitedstatesradio;

final class Radio97295TrackInfoCallback implements TrackInfoCallback, UrlInfoListener {
	final Radio97295 owner;
	final AudioItem ai;
	
	Radio97295TrackInfoCallback(Radio97295 owner, final AudioItem ai) {
		this.owner = owner;
		this.ai = ai;
	}

	@Override
	public final void onTrackInfo(AudioTags trackInfo) {
		owner.removeDialog(3);
		owner.resetTrackInfo();
		owner.trackInfoTitle = ai.title;
		// A null result still shows the dialog, with artist, album and year left blank.
		if (trackInfo != null) {
			owner.trackInfoArtist = trackInfo.artist;
			owner.trackInfoAlbum = trackInfo.album;
			owner.trackInfoYear = trackInfo.year;
		} else {
			owner.trackInfoArtist = "";
			owner.trackInfoAlbum = "";
			owner.trackInfoYear = "";
		}
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = ai.description;
		owner.refreshTrackInfo();
		owner.showingTrackInfo = true;
		owner.dismissTrackInfoDialogs();
		owner.showDialog(2);
	}

	@Override
	public final void infoReady(AudioTags tags) {
		onTrackInfo(tags);
	}
}
