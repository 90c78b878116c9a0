/*
 * Shows dialog 2 for one AudioItem with only its title and description, leaving artist, album,
 * year and Shoutcast empty, after removing dialog 3.
 */
package com.galravik.unitedstatesradio;

final class Radio97288$17 implements Runnable {
    final Radio97288 outer;
    final AudioItem item;

    Radio97288$17(Radio97288 outer, final AudioItem item)
    {
        this.outer = outer;
        this.item = item;
    }

    @Override
    public final void run() 
    {
        outer.removeDialog(3);
        outer.clearTrackInfo();
        // Unlike the tag callback, this saves the dialog state before the fields are filled in.
        outer.saveListingDialogState();
        outer.trackInfoTitle = item.title;
        outer.trackInfoArtist = "";
        outer.trackInfoAlbum = "";
        outer.trackInfoYear = "";
        outer.trackInfoShoutcast = "";
        outer.trackInfoDescription = item.description;
        outer.setDialogTextViewInfo();
        outer.showingTrackInfo = true;
        outer.showDialog(2);
    }
}
