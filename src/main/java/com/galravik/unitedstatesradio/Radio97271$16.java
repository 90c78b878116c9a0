package com.galravik.unitedstatesradio;

final class Radio97271$16 implements TrackInfoCallback {
    Radio97271$16(Radio97271 radio97271, AudioItem item) {
	super();
	this.owner = radio97271;
	this.item = item;
    }

    /**
     * When trackInfo is null, the artist, year and album are blanked so values from an earlier
     * item don't carry over.
     */
    @Override
    public final void onTrackInfo(AudioTags trackInfo) {
	this.owner.removeDialog(3);
	this.owner.resetTrackInfo();
	this.owner.trackTitle = this.item.title;
	if (trackInfo != null) {
	    this.owner.trackArtist = trackInfo.artist;
	    this.owner.trackYear = trackInfo.year;
	    this.owner.trackAlbum = trackInfo.album;
	} else {
	    this.owner.trackArtist = "";
	    this.owner.trackYear = "";
	    this.owner.trackAlbum = "";
	}
	this.owner.trackShoutcast = "";
	this.owner.trackDescription = this.item.description;
	this.owner.refreshTrackInfo();
	// Set after refreshTrackInfo and before dialog 2 is shown.
	this.owner.showingTrackInfo = true;
	this.owner.dismissTrackInfoDialogs();
	this.owner.showDialog(2);
    }

    final Radio97271 owner;
    final AudioItem item;
}
