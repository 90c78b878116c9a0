/*
 * Fills the radio's track-info fields from fetched tags for one audio item, then closes dialog 3
 * and shows dialog 2. The title and description always come from the audio item, and the shoutcast
 * field is always blank.
 */
package com.galravik.unitedstatesradio;

final class Radio97270$16 implements TrackInfoCallback
{
    final Radio97270 radio;
    final AudioItem audioItem;
    
    Radio97270$16(Radio97270 radio97270, AudioItem audioItem) {
        radio = radio97270;
        this.audioItem = audioItem;
    }
    
    @Override
    public final void onTrackInfo(AudioTags trackInfo) {
        radio.removeDialog(3);
        radio.resetTrackInfo();
        radio.trackInfoTitle = audioItem.title;
        // With no tags, artist, album and year are set to empty strings.
        if (trackInfo != null) {
            radio.trackInfoArtist = trackInfo.artist;
            radio.trackInfoAlbum = trackInfo.album;
            radio.trackInfoYear = trackInfo.year;
        }
        else {
            radio.trackInfoArtist = "";
            radio.trackInfoAlbum = "";
            radio.trackInfoYear = "";
        }
        radio.trackInfoShoutcast = "";
        radio.trackInfoDescription = audioItem.description;
        // refreshTrackInfo runs before showDialog(2), so the fields are refreshed before the
        // dialog is requested.
        radio.refreshTrackInfo();
        radio.showingTrackInfo = true;
        radio.dismissTrackInfoDialogs();
        radio.showDialog(2);
    }
}
