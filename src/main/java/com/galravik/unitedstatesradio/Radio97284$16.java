/*
 * Callback bound to one AudioItem: it fills Radio97284's track info fields from the received tags,
 * falling back to the item where the tags are missing, and then opens the track info dialog.
 */
package com.galravik.unitedstatesradio;

final class Radio97284$16 implements TrackInfoCallback {
    final Radio97284 this_;
    final AudioItem val$item;

    Radio97284$16(Radio97284 r1, AudioItem audioItem) {
        this.this_ = r1;
        this.val$item = audioItem;
    }

    @Override
    public final void onTrackInfo(AudioTags trackInfo) {
        // Dialog 3 is removed and prepareTrackInfo runs before any field is set, so the new values
        // are written afterwards.
        this.this_.removeDialog(3);
        this.this_.prepareTrackInfo();
        // The title is the tags' own, or the item's when they have none.
        this.this_.trackInfoTitle = (trackInfo != null && trackInfo.title.length() > 0) ? trackInfo.title : this.val$item.title;
        // Null tags leave artist, album and year as empty strings rather than null.
        if (trackInfo != null) {
            this.this_.trackInfoArtist = trackInfo.artist;
            this.this_.trackInfoAlbum = trackInfo.album;
            this.this_.trackInfoYear = trackInfo.year;
        } else {
            this.this_.trackInfoArtist = "";
            this.this_.trackInfoAlbum = "";
            this.this_.trackInfoYear = "";
        }
        // The shoutcast field is always cleared, and the description always comes from the item
        // rather than the tags.
        this.this_.trackInfoShoutcast = "";
        this.this_.trackInfoDescription = this.val$item.description;
        // populateTrackInfo runs only after every field has been set, and dialog 2 is shown last.
        this.this_.populateTrackInfo();
        this.this_.showingTrackInfo = true;
        this.this_.updateTrackInfoMenu();
        this.this_.showDialog(2);
    }
}
