/*
 * Callback that fills the radio's track-info fields once a track lookup finishes, joining the
 * audio item's title and description with the looked-up artist, album and year, then refreshes the
 * views and swaps dialog 3 for dialog 2.
 */
package com.galravik.unitedstatesradio;

final class TrackInfoLoadedCallback implements TrackInfoCallback {
    final Radio97291 radio;
    final AudioItem item;

    TrackInfoLoadedCallback(Radio97291 radio, AudioItem item) { this.radio = radio; this.item = item;   }

    @Override
    public final void onTrackInfoLoaded(TrackInfo itunesInfo) {
        radio.removeDialog(3);
        radio.clearTrackInfoState();

        radio.trackInfoTitle = item.title;
        // A null result still shows the dialog, with artist, album and year set to empty strings.
        if (itunesInfo != null) {
            radio.trackInfoArtist = itunesInfo.artist;
            radio.trackInfoAlbum = itunesInfo.album;
            radio.trackInfoYear = itunesInfo.year;
        } else {
            radio.trackInfoArtist = "";
            radio.trackInfoAlbum = "";
            radio.trackInfoYear = "";
        }
        radio.trackInfoShoutcast = "";
        radio.trackInfoDescription = item.description;
        radio.refreshTrackInfoViews();
        radio.showingTrackInfo = true;
        radio.updateTrackInfoDisplay();
        radio.showDialog(2);
    }

}
