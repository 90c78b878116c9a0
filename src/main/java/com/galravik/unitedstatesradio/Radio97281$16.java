/*
 * Receives tag data for one audio item and copies it, along with the item's own title and
 * description, into the owning activity's track-info fields before refreshing them and showing the
 * track-info dialog. A null result still opens the display, with artist, album and year set to
 * empty strings.
 */
package com.galravik.unitedstatesradio;

/**
 * Shows the track info received for this item
 */
final class Radio97281$16 implements TrackInfoCallback {
	final Radio97281 owner;
	final AudioItem item;
    Radio97281$16(Radio97281 parent, AudioItem audioItem) {
    	owner = parent;
    	item = audioItem;
    }
    @Override
    public final void onTrackInfo(AudioTags trackInfo) {
        owner.removeDialog(3);
        owner.clearTrackInfo();
        owner.trackInfoTitle = item.title;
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
        owner.trackInfoDescription = item.description;
        // The views are updated only after every field is assigned.
        owner.updateTrackInfoViews();
        owner.showingTrackInfo = true;
        owner.refreshTrackInfoDisplay();
        owner.showDialog(2);
    }
}
