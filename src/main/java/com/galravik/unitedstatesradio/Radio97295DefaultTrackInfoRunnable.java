/*
 * Runnable that fills the owner's track-info fields from the AudioItem alone, with artist, album,
 * year and shoutcast blank, then refreshes them and shows dialog 2 after removing dialog 3.
 */
package com.galravik.unitedstatesradio;

final class Radio97295DefaultTrackInfoRunnable implements Runnable {
	final Radio97295 owner;
	final AudioItem ai;
	
	Radio97295DefaultTrackInfoRunnable(Radio97295 owner, final AudioItem ai) {
		this.owner = owner;
		this.ai = ai;
	}

	@Override
	public final void run() {
		owner.removeDialog(3);
		owner.resetTrackInfo();
		owner.dismissTrackInfoDialogs();
		owner.trackInfoTitle = ai.title;
		owner.trackInfoArtist = "";
		owner.trackInfoAlbum = "";
		owner.trackInfoYear = "";
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = ai.description;
		owner.refreshTrackInfo();
		owner.showingTrackInfo = true;
		owner.showDialog(2);
	}
}
