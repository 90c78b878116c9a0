/*
 * Fills the owner's track-info fields for one audio item from the tags handed to this callback,
 * then replaces owner dialog 3 with dialog 2.
 */
package com.galravik.unitedstatesradio;

final class Radio97292$16 implements TrackInfoCallback
{
    final Radio97292 owner;

    final AudioItem item;

    Radio97292$16(Radio97292 arg0, AudioItem arg1)
    {
        this.owner = arg0;
        this.item = arg1;
    }

    @Override
    public final void onTrackInfo(final AudioTags trackInfo)
    {
        this.owner.removeDialog(3);
        owner.resetTrackInfo();
        owner.trackInfoTitle = item.title;
        // A null tag result still shows the dialog, with artist, album and year set to empty
        // strings rather than null.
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
        owner.clearTrackInfoFields();
        owner.showingTrackInfo = true;
        // Called only after every field and the showing flag are set, unlike the Runnable variant,
        // which prepares first.
        owner.prepareTrackInfoDialog();
        owner.showDialog(2);
    }
}
