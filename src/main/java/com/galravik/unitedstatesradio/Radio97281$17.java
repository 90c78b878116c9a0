/*
 * Shows track info for an audio item using only its title and description, and sets artist, album,
 * year and shoutcast fields to empty strings. Unlike the tag callback, it refreshes the display
 * before assigning the fields.
 */
package com.galravik.unitedstatesradio;

/**
 * Shows only the item's own title and description as track info
 */
final class Radio97281$17 implements Runnable {
	final Radio97281 owner;
	final AudioItem item;
    Radio97281$17(Radio97281 parent, AudioItem audioItem) {
    	owner = parent;
    	item = audioItem;
    }
    @Override
    public final void run() {
        owner.removeDialog(3);
        owner.clearTrackInfo();
        owner.refreshTrackInfoDisplay();
        owner.trackInfoTitle = item.title;
        owner.trackInfoArtist = "";
        owner.trackInfoAlbum = "";
        owner.trackInfoYear = "";
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        owner.updateTrackInfoViews();
        owner.showingTrackInfo = true;
        owner.showDialog(2);
    }
}
