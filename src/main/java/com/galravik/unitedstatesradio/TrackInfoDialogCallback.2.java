/*
 * Fills the Radio97296 track-info fields from the item and the fetched TrackInfo, then refreshes
 * the views, prepares dialog 2 and shows it after removing dialog 3. A null result blanks artist,
 * album and year instead of keeping earlier values, and trackInfoShoutcast is always cleared.
 */
package com.galravik.unitedstatesradio;

final class TrackInfoDialogCallback implements TrackInfoCallback {
    final Radio97296 radio;
    final AudioItem item;

    TrackInfoDialogCallback(Radio97296 radio, AudioItem item) {
        this.radio = radio;
        this.item = item;
    }

    // Implements TrackInfoCallback
    @Override public final void onTrackInfo(TrackInfo result) {
        radio.removeDialog(3);
        radio.resetTrackInfo();
        radio.trackInfoTitle = item.title;
        if (result != null) {
            radio.trackInfoArtist = result.artist;
            radio.trackInfoAlbum = result.album;
            radio.trackInfoYear = result.year;
        }
        else {
            radio.trackInfoArtist = "";
            radio.trackInfoAlbum = "";
            radio.trackInfoYear = "";
        }
        radio.trackInfoShoutcast = "";
        radio.trackInfoDescription = item.description;
        radio.refreshTrackInfoViews();

        radio.showingTrackInfo = true;
        radio.prepareTrackInfoDialog();
        radio.showDialog(2);
    }

    // End TrackInfoCallback
}
