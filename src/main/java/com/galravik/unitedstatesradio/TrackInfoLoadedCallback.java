/*
 * Fills the owner's track-info fields from tags read for an item, then shows dialog 2 after
 * removing dialog 3.
 */
package com.galravik.unitedstatesradio;

final class TrackInfoLoadedCallback implements TrackInfoCallback
{
    final Radio97269 owner;
    final AudioItem item;

    TrackInfoLoadedCallback(Radio97269 owner, AudioItem item)
    {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(AudioTags trackInfo)
    {
        owner.removeDialog(3);
        owner.resetTrackInfo();
        owner.trackInfoTitle = item.title;
        // A null result still opens the dialog, with artist, album and year blank and only the
        // item's own title and description.
        if (trackInfo != null) {
            owner.trackInfoArtist = trackInfo.artist;
            owner.trackInfoAlbum = trackInfo.album;
            owner.trackInfoYear = trackInfo.year;
        }
        else {
            owner.trackInfoArtist = "";
            owner.trackInfoAlbum = "";
            owner.trackInfoYear = "";
        }
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        owner.refreshTrackInfo();
        owner.showingTrackInfo = true;
        // Unlike ShowTrackInfoRunnable, this dismisses open track-info dialogs only after the
        // fields are refreshed.
        owner.dismissTrackInfoDialogs();
        owner.showDialog(2);
    }
}
