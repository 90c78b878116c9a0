package com.galravik.unitedstatesradio;

/**
 * A null trackInfo blanks artist, album and year instead of keeping the previous item's values; the
 * title is the tags' own, or the item's when they have none.
 * Views are updated and showingTrackInfo set before the dialog is prepared and shown.
 */
final class TrackInfoDialogCallback implements TrackInfoCallback {
    final com.galravik.unitedstatesradio.Radio97283 activity;
    final AudioItem audioItem;

    TrackInfoDialogCallback(com.galravik.unitedstatesradio.Radio97283 activity, AudioItem audioItem) {
        this.activity = activity;
        this.audioItem = audioItem;
    }

    @Override
    public final void onTrackInfo(AudioTags trackInfo) {
        this.activity.removeDialog(3);
        this.activity.resetTrackInfo();
        this.activity.trackInfoTitle = (trackInfo != null && trackInfo.title.length() > 0) ? trackInfo.title : this.audioItem.title;
        if (trackInfo != null) {
            this.activity.trackInfoArtist = trackInfo.artist;
            this.activity.trackInfoAlbum = trackInfo.album;
            this.activity.trackInfoYear = trackInfo.year;
        } else {
            this.activity.trackInfoArtist = "";
            this.activity.trackInfoAlbum = "";
            this.activity.trackInfoYear = "";
        }
        this.activity.trackInfoShoutcast = "";
        this.activity.trackInfoDescription = this.audioItem.description;
        this.activity.updateTrackInfoViews();
        this.activity.showingTrackInfo = true;
        this.activity.prepareTrackInfoDialog();
        this.activity.showDialog(2);
    }
}
