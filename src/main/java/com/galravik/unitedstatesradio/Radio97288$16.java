/*
 * Fills the outer screen's track info fields from the tags returned for one AudioItem, then shows
 * dialog 2 in place of dialog 3. Title and description always come from the item. Artist, album
 * and year become empty strings when no tags arrive.
 */
package com.galravik.unitedstatesradio;

final class Radio97288$16 implements TrackInfoCallback {
    final Radio97288 outer;
    final AudioItem item;

    Radio97288$16(Radio97288 outer, final AudioItem item)
    {
        this.outer = outer;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(final AudioTags trackInfo) 
    {
        outer.removeDialog(3);
        outer.clearTrackInfo();
        outer.trackInfoTitle = item.title;
        if (trackInfo != null) {
            outer.trackInfoArtist = trackInfo.artist;
            outer.trackInfoAlbum = trackInfo.album;
            outer.trackInfoYear = trackInfo.year;
        }
        else {
            outer.trackInfoArtist = "";
            outer.trackInfoAlbum = "";
            outer.trackInfoYear = "";
        }
        outer.trackInfoShoutcast = "";
        outer.trackInfoDescription = item.description;
        outer.setDialogTextViewInfo();
        outer.showingTrackInfo = true;
        outer.saveListingDialogState();
        outer.showDialog(2);
    }
}
