/*
 * Copies AudioTags for one AudioItem, plus the item's title and description, into Radio97276's
 * track-info fields, then opens dialog 2.
 */
package com.galravik.unitedstatesradio;

final class Radio97276TrackInfoCallback implements TrackInfoCallback {
    final Radio97276 radio;
    final AudioItem item;

    Radio97276TrackInfoCallback(Radio97276 radio, AudioItem item) {
        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(AudioTags trackInfo) {
        radio.removeDialog(3);
        radio.resetTrackInfo();
        radio.trackInfoTitle = this.item.title;
        // A null trackInfo gives empty artist, album and year instead of nulls; shoutcast is
        // blanked either way.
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
        radio.trackInfoDescription = this.item.description;
        radio.refreshTrackInfo();
        radio.showingTrackInfo = true;
        // Here other track-info dialogs are dismissed only after the fields are set and refreshed.
        radio.dismissTrackInfoDialogs();
        radio.showDialog(2);
    }
}
