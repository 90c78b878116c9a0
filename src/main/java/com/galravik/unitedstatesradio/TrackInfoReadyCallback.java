package com.galravik.unitedstatesradio;

/**
 * Fills the track info fields on radio and shows the track info dialog when the fetched info
 * arrives.
 */
final class TrackInfoReadyCallback implements TrackInfoCallback {

    /** Currently played track item.*/
    final AudioItem item;

    /** Outer radio. */
    final Radio97275 radio;

    TrackInfoReadyCallback(Radio97275 activity, AudioItem audioItem) {
        radio = activity;
        item = audioItem;
    }

    /** Called when the task is done, calls dialog to show
     * collected info about the (now new) currently played track. */
    @Override
    public final void onTrackInfo(AudioTags trackInfo) {
        // dialog 3: waiting for track info, dialog 2: track info
        radio.removeDialog(3);
        radio.resetTrackInfo();
        radio.trackInfoTitle = item.title;
        if (trackInfo != null) {
            radio.trackInfoArtist = trackInfo.artist;
            radio.trackInfoAlbum = trackInfo.album;
            radio.trackInfoYear = trackInfo.year;
        } else {
            // Without fetched info, only the title and description are shown. The fields are
            // cleared so values from an earlier track do not appear.
            radio.trackInfoArtist = "";
            radio.trackInfoAlbum = "";
            radio.trackInfoYear = "";
        }
        // Always cleared, so no station text is shown for a track.
        radio.trackInfoShoutcast = "";
        radio.trackInfoDescription = item.description;
        // The dialog is built from the fields set above, so they must all be assigned first.
        radio.refreshTrackInfo();
        radio.showingTrackInfo = true;
        radio.dismissTrackInfoDialogs();
        radio.showDialog(2);
    }
}
