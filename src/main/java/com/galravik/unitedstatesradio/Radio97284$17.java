/*
 * Fills Radio97284's track info for one AudioItem using only its title and description, leaves the
 * other fields empty, and shows the track info dialog.
 */
package com.galravik.unitedstatesradio;

final class Radio97284$17 implements Runnable {
    final Radio97284 this_;
    final AudioItem val$item;

    Radio97284$17(Radio97284 r1, AudioItem audioItem) {
        this.this_ = r1;
        this.val$item = audioItem;
    }

    @Override
    public final void run() {
        this.this_.removeDialog(3);
        this.this_.prepareTrackInfo();
        // Unlike the tag callback, this updates the menu before the fields are filled.
        this.this_.updateTrackInfoMenu();
        this.this_.trackInfoTitle = this.val$item.title;
        this.this_.trackInfoArtist = "";
        this.this_.trackInfoAlbum = "";
        this.this_.trackInfoYear = "";
        this.this_.trackInfoShoutcast = "";
        this.this_.trackInfoDescription = this.val$item.description;
        this.this_.populateTrackInfo();
        // showingTrackInfo is set before dialog 2 is shown.
        this.this_.showingTrackInfo = true;
        this.this_.showDialog(2);
    }
}
