/*
 * Runnable that fills the activity's track-info fields from one audio item: title and description
 * come from the item, while artist, album, year and shoutcast are blanked. Dialog 3 is removed and
 * the dialog is prepared before the fields are set; the views are then refreshed, track info is
 * marked as showing, and dialog 2 is shown.
 */
package com.galravik.unitedstatesradio;

final class ItemInfoDialogTask implements Runnable {
    final AudioItem audioItem;
    final com.galravik.unitedstatesradio.Radio97283 activity;

    ItemInfoDialogTask(com.galravik.unitedstatesradio.Radio97283 activity, AudioItem audioItem) {
        this.activity = activity;
        this.audioItem = audioItem;
    }

    @Override
    public final void run() {
        this.activity.removeDialog(3);
        this.activity.resetTrackInfo();
        this.activity.prepareTrackInfoDialog();
        this.activity.trackInfoTitle = this.audioItem.title;
        this.activity.trackInfoArtist = "";
        this.activity.trackInfoAlbum = "";
        this.activity.trackInfoYear = "";
        this.activity.trackInfoShoutcast = "";
        this.activity.trackInfoDescription = this.audioItem.description;
        this.activity.updateTrackInfoViews();
        this.activity.showingTrackInfo = true;
        this.activity.showDialog(2);
    }
}
