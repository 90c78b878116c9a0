package com.galravik.unitedstatesradio;

final class BasicTrackInfoRunnable implements Runnable {
    final Radio97296 radio;
    final AudioItem item;

    BasicTrackInfoRunnable(Radio97296 radio, AudioItem item) {
        this.radio = radio;
        this.item = item;
    }

    // Implements Runnable
    @Override public final void run() {
        // Fallback that fills only the title and description from the item. Unlike
        // TrackInfoDialogCallback, dismissTrackInfoDialogs runs here before the fields are set.
        radio.removeDialog(3);

        radio.resetTrackInfo();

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
}
