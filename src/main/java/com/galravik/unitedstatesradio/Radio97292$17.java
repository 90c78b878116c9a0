/*
 * Shows owner dialog 2 for one audio item with only its title and description, leaving artist,
 * album, year and shoutcast empty, after removing dialog 3.
 */
package com.galravik.unitedstatesradio;

final class Radio97292$17 implements Runnable
{
    final Radio97292 owner;

    final AudioItem item;

    Radio97292$17(Radio97292 arg0, AudioItem arg1)
    {
        this.owner = arg0;
        this.item = arg1;
    }

    @Override
    public final void run()
    {
        this.owner.removeDialog(3);
        owner.resetTrackInfo();
        // Here the dialog is prepared before its fields are filled.
        owner.prepareTrackInfoDialog();
        owner.trackInfoTitle = item.title;
        owner.trackInfoArtist = "";
        owner.trackInfoAlbum = "";
        owner.trackInfoYear = "";
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        owner.clearTrackInfoFields();
        owner.showingTrackInfo = true;
        this.owner.showDialog(2);
    }
}
