/*
 * Runnable that shows the track-info dialog for one item from its title and description alone,
 * with the artist, album, year and shoutcast fields blanked.
 */
package com.galravik.unitedstatesradio;

/**
 * The same display as Radio97268$16 with no lookup result, except dismissTrackInfoDialogs runs before the
 * fields are set.
 */
final class Radio97268$17 implements Runnable {
    final  Radio97268              radio;
    final  AudioItem       item;

    Radio97268$17(Radio97268 activity, AudioItem audioItem) {
            radio = activity;
            item = audioItem;
    }

    @Override
    public final void run() {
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
            // showingTrackInfo is set before showDialog(2), in the same order as the lookup
            // callback.
            radio.showingTrackInfo = true;
            radio.showDialog(2);
    }
}
