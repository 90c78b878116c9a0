/*
 * Shows track-info dialog 2 for one item with artist, year, album and shoutcast blanked. Any
 * earlier dialog 3 and track-info dialogs are dismissed first, and showingTrackInfo is set before
 * the dialog opens.
 */
package com.galravik.unitedstatesradio;

final class Radio97271$17 implements Runnable {
    Radio97271$17(Radio97271 radio97271,AudioItem item) {
	super();
	this.owner = radio97271;
	this.item = item;
    }

    @Override
    public final void run() {
	this.owner.removeDialog(3);
	this.owner.resetTrackInfo();
	this.owner.dismissTrackInfoDialogs();
	this.owner.trackTitle = this.item.title;
	this.owner.trackArtist = "";
	this.owner.trackYear = "";
	this.owner.trackAlbum = "";
	this.owner.trackShoutcast = "";
	this.owner.trackDescription = this.item.description;
	this.owner.refreshTrackInfo();
	this.owner.showingTrackInfo = true;
	this.owner.showDialog(2);
    }

    final Radio97271 owner;
    final AudioItem item;
}
