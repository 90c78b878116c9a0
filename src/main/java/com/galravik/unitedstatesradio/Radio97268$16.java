/*
 * Callback that takes a tag lookup result for one item, fills the activity's track-info fields
 * from it and from the item, and then shows dialog 2 after removing dialog 3.
 */
package com.galravik.unitedstatesradio;

final class Radio97268$16 implements TrackInfoCallback {
    final  Radio97268              radio;
    final  AudioItem       item;

    Radio97268$16(Radio97268 activity, AudioItem audioItem) {
            radio = activity;
            item = audioItem;
    }

    @Override
    public final void onTrackInfo(AudioTags trackInfo) {
            radio.removeDialog(3);
            radio.resetTrackInfo();
            radio.trackInfoTitle = item.title;
            // A null result still shows the dialog, with artist, album and year set to empty
            // strings; the title and description always come from the item and the shoutcast field
            // is always cleared.
            if (trackInfo != null) {
                    radio.trackInfoArtist = trackInfo.artist;
                    radio.trackInfoAlbum = trackInfo.album;
                    radio.trackInfoYear = trackInfo.year;
            } else {
                    radio.trackInfoArtist = "";
                    radio.trackInfoAlbum = "";
                    radio.trackInfoYear = "";
            }
            radio.trackInfoShoutcast = "";
            radio.trackInfoDescription = item.description;
            // The fields are refreshed on screen before showingTrackInfo is set and the other
            // track-info dialogs are dismissed.
            radio.refreshTrackInfo();
            radio.showingTrackInfo = true;
            radio.dismissTrackInfoDialogs();
            radio.showDialog(2);
    }
}
