/*
 * Fills the activity's track-info fields from the tags returned for the captured AudioItem, using
 * empty strings when no tags came back, then closes dialog 3 and opens dialog 2.
 */
package com.galravik.unitedstatesradio;

final class Radio97274$16
    implements TrackInfoCallback
{

    @Override
    public final void onTrackInfo(AudioTags trackinfo)
    {
        radio.removeDialog(3);
        radio.resetTrackInfo();
        // The title and description always come from the item, never from the tags.
        radio.trackInfoTitle = item.title;
        if(trackinfo != null)
        {
            radio.trackInfoArtist = trackinfo.artist;
            radio.trackInfoAlbum = trackinfo.album;
            radio.trackInfoYear = trackinfo.year;
        } else
        {
            radio.trackInfoArtist = "";
            radio.trackInfoAlbum = "";
            radio.trackInfoYear = "";
        }
        radio.trackInfoShoutcast = "";
        radio.trackInfoDescription = item.description;
        // Refreshed only after every field is set, so the display reads a complete set.
        radio.refreshTrackInfo();
        radio.showingTrackInfo = true;
        radio.dismissTrackInfoDialogs();
        radio.showDialog(2);
    }

    final Radio97274 radio;
    final AudioItem item;

    Radio97274$16(Radio97274 radio97274, AudioItem audioitem)
    {
        radio = radio97274;
        item = audioitem;
    }
}
