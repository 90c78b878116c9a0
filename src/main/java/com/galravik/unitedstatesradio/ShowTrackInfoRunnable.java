/*
 * Shows an item's own title and description in dialog 2, without stream metadata, after removing
 * dialog 3 and any open track-info dialogs.
 */
package com.galravik.unitedstatesradio;

final class ShowTrackInfoRunnable implements Runnable
{
    final Radio97269 owner;
    final AudioItem item;

    ShowTrackInfoRunnable(Radio97269 owner, AudioItem item)
    {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void run()
    {
        owner.removeDialog(3);
        owner.resetTrackInfo();
        owner.dismissTrackInfoDialogs();
        owner.trackInfoTitle = item.title;
        // Artist, album, year and shoutcast are blanked so values from an earlier track do not
        // show.
        owner.trackInfoArtist = "";
        owner.trackInfoAlbum = "";
        owner.trackInfoYear = "";
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        owner.refreshTrackInfo();
        owner.showingTrackInfo = true;
        owner.showDialog(2);
    }
}
