/*
 * Runnable that fills Radio97276's track-info fields from one AudioItem alone, blanking artist,
 * album, year and shoutcast, then opens dialog 2.
 */
package com.galravik.unitedstatesradio;

final class Radio97276ShowTrackInfoTask implements Runnable {
    final Radio97276 radio;
    final AudioItem item;

    Radio97276ShowTrackInfoTask(Radio97276 radio, AudioItem item) {
        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void run() {
        radio.removeDialog(3);
        radio.resetTrackInfo();
        this.radio.dismissTrackInfoDialogs();
        this.radio.trackInfoTitle = this.item.title;
        this.radio.trackInfoArtist = "";
        this.radio.trackInfoAlbum = "";
        this.radio.trackInfoYear = "";
        this.radio.trackInfoShoutcast = "";
        this.radio.trackInfoDescription = this.item.description;
        // refreshTrackInfo runs only after every field is set, and showingTrackInfo is set before
        // showDialog(2).
        this.radio.refreshTrackInfo();
        this.radio.showingTrackInfo = true;
        this.radio.showDialog(2);
    }
}
