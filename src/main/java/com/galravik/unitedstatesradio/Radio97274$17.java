/*
 * Shows the track-info dialog for the captured AudioItem with only its title and description,
 * leaving artist, album, year and the Shoutcast field empty.
 */
package com.galravik.unitedstatesradio;

final class Radio97274$17
    implements Runnable
{

    @Override
    public final void run()
    {
        radio.removeDialog(3);
        radio.resetTrackInfo();
        // Unlike the callback in Radio97274$16, this dismisses the open track-info dialogs before
        // the fields are refreshed, not after.
        radio.dismissTrackInfoDialogs();
        radio.trackInfoTitle = item.title;
        radio.trackInfoArtist = "";
        radio.trackInfoAlbum = "";
        radio.trackInfoYear = "";
        radio.trackInfoShoutcast = "";
        radio.trackInfoDescription = item.description;
        radio.refreshTrackInfo();
        radio.showingTrackInfo = true;
        radio.showDialog(2);
    }

    final Radio97274 radio;
    final AudioItem item;

    Radio97274$17(Radio97274 radio97274, AudioItem audioitem)
    {
        radio = radio97274;
        item = audioitem;
    }
}
