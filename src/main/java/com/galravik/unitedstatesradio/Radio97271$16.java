package com.galravik.unitedstatesradio;

final class Radio97271$16 implements TrackInfoCallback {
    Radio97271$16(Radio97271 radio97271, AudioItem item) {
	super();
	this.owner = radio97271;
	this.item = item;
    }

    /**
     * When trackInfo is null, the artist, title and album are blanked so values from an earlier
     * item don't carry over.
     */
    @Override
    public final void onInfoLoaded(TrackInfo trackInfo) {
	this.owner.removeDialog(3);
	this.owner.resetProgressBar();
	this.owner.infoName = this.item.name;
	if (trackInfo != null) {
	    this.owner.infoArtist = trackInfo.artist;
	    this.owner.infoTitle = trackInfo.title;
	    this.owner.infoAlbum = trackInfo.album;
	} else {
	    this.owner.infoArtist = "";
	    this.owner.infoTitle = "";
	    this.owner.infoAlbum = "";
	}
	this.owner.infoComment = "";
	this.owner.infoDescription = this.item.description;
	this.owner.setMetadataValues();
	// Set after setMetadataValues and before dialog 2 is shown.
	this.owner.infoReady = true;
	this.owner.stopTrackInfoTask();
	this.owner.showDialog(2);
    }

    final Radio97271 owner;
    final AudioItem item;
}
