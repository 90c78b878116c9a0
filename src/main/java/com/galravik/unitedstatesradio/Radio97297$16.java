/*
 * Callback for a tag lookup on the captured audio item. It clears the activity's track-info
 * fields, fills them from the tags and the item, then swaps dialog id 3 for dialog id 2. infoReady
 * forwards to onTrackInfo, so both interfaces end in the same path.
 */
package com.galravik.unitedstatesradio;

final class Radio97297$16 implements TrackInfoCallback, UrlInfoListener {
    final Radio97297 this$0;
    final AudioItem val$currentAudioItem;
    
    Radio97297$16(Radio97297 this$0, AudioItem item) {
        super();
        this.this$0 = this$0;
        this.val$currentAudioItem = item;
    }

    @Override
    public final void onTrackInfo(AudioTags info) {
        this.this$0.removeDialog(3);
        this.this$0.resetTrackInfo();
        this.this$0.trackInfoTitle = this.val$currentAudioItem.title;
        // With no tags, artist, album and year become empty strings, so values from an earlier
        // item are not kept.
        if (info != null) {
            this.this$0.trackInfoArtist = info.artist;
            this.this$0.trackInfoAlbum = info.album;
            this.this$0.trackInfoYear = info.year;
        } else {
            this.this$0.trackInfoArtist = "";
            this.this$0.trackInfoAlbum = "";
            this.this$0.trackInfoYear = "";
        }
        this.this$0.trackInfoShoutcast = "";
        this.this$0.trackInfoDescription = this.val$currentAudioItem.description;
        this.this$0.refreshTrackInfo();
        // The flag is set before the other track-info dialogs are dismissed and dialog id 2 is
        // shown.
        this.this$0.showingTrackInfo = true;
        this.this$0.dismissTrackInfoDialogs();
        this.this$0.showDialog(2);
    }

    @Override
    public final void infoReady(AudioTags tags) {
        onTrackInfo(tags);
    }
}
