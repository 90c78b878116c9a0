package com.galravik.unitedstatesradio;

/** Shows the track info dialog with only the title and description of the track. */
final class DefaultInfoTask implements Runnable {

    final AudioItem item;
    final Radio97275 radio;

    DefaultInfoTask(Radio97275 activity, AudioItem audioItem) {
        radio = activity;
        item = audioItem;
    }

    /**
     * Every field is reset so values from an earlier track do not appear. The fields must be set
     * before makeTrackInfoDialog builds the dialog.
     */
    @Override
    public final void run() {
        // dialog 3: waiting for track info, dialog 2: track info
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
