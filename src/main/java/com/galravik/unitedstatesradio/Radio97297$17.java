/*
 * Shows dialog id 2 for the captured item using only its title and description, with every tag
 * field blank. This matches Radio97297$16 with null tags, except that the other track-info dialogs
 * are dismissed before the fields are filled.
 */
package com.galravik.unitedstatesradio;

final class Radio97297$17 implements Runnable {
    final Radio97297 this$0;
    final AudioItem val$currentAudioItem;
    
    Radio97297$17(Radio97297 this$0, AudioItem item) {
        super();
        this.this$0 = this$0;
        this.val$currentAudioItem = item;
    }
    
    @Override
    public final void run() {
        this.this$0.removeDialog(3);
        this.this$0.resetTrackInfo();
        this.this$0.dismissTrackInfoDialogs();
        this.this$0.trackInfoTitle = this.val$currentAudioItem.title;
        this.this$0.trackInfoArtist = "";
        this.this$0.trackInfoAlbum = "";
        this.this$0.trackInfoYear = "";
        this.this$0.trackInfoShoutcast = "";
        this.this$0.trackInfoDescription = this.val$currentAudioItem.description;
        this.this$0.refreshTrackInfo();
        this.this$0.showingTrackInfo = true;
        this.this$0.showDialog(2);
    }
}
