/*
 * Shows the track-info dialog for one audio item using only its title and description, leaving
 * artist, album, year and Shoutcast blank.
 */
package com.galravik.unitedstatesradio;

final class Radio97294$17 implements Runnable {
	final /* synthetic */ Radio97294 this$0;
	final /* synthetic */ AudioItem val$item;

	Radio97294$17(Radio97294 paramK_9Activity, AudioItem paramAudioItem) {
		this.this$0 = paramK_9Activity;
		this.val$item = paramAudioItem;
	}

	@Override
	public final void run() {
		this.this$0.removeDialog(3);
		this.this$0.clearTrackInfo();
		// Here the dialog is prepared before the fields are set; refreshTrackInfoViews then pushes
		// the values.
		this.this$0.prepareTrackInfoDialog();
		this.this$0.trackInfoTitle = this.val$item.title;
		this.this$0.trackInfoArtist = "";
		this.this$0.trackInfoAlbum = "";
		this.this$0.trackInfoYear = "";
		this.this$0.trackInfoShoutcast = "";
		this.this$0.trackInfoDescription = this.val$item.description;
		this.this$0.refreshTrackInfoViews();
		this.this$0.showingTrackInfo = true;
		this.this$0.showDialog(2);
	}
}
