/*
 * Runnable that fills the radio's track-info fields from the audio item only, with artist, album,
 * year and shoutcast text blanked, then refreshes the views and swaps dialog 3 for dialog 2.
 */
package com.galravik.unitedstatesradio;

final class ClearTrackInfoRunnable implements Runnable {
    final Radio97291 radio;
    final AudioItem item;

    ClearTrackInfoRunnable(Radio97291 radio, AudioItem item) { this.radio = radio; this.item = item;    }

    @Override
    public final void run() {
        radio.removeDialog(3);
        radio.clearTrackInfoState();
        // Runs before the fields are set; TrackInfoLoadedCallback instead calls it after setting
        // them.
        radio.updateTrackInfoDisplay();

        radio.trackInfoTitle = item.title;
        radio.trackInfoArtist = "";
        radio.trackInfoAlbum = "";
        radio.trackInfoYear = "";
        radio.trackInfoShoutcast = "";
        radio.trackInfoDescription = item.description;
        radio.refreshTrackInfoViews();
        radio.showingTrackInfo = true;
        radio.showDialog(2);
    }

}
