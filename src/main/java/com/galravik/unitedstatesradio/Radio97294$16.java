/*
 * Fills the Radio97294 screen's track-info fields for one audio item from the received tags, then
 * removes dialog 3 and shows dialog 2.
 */
package com.galravik.unitedstatesradio;

final class Radio97294$16 implements TrackInfoCallback {
	final /* synthetic */ Radio97294 this$0;
	final /* synthetic */ AudioItem val$item;

	Radio97294$16(Radio97294 paramK_9Activity, AudioItem paramAudioItem) {
		this.this$0 = paramK_9Activity;
		this.val$item = paramAudioItem;
	}

	@Override
	public final void onTrackInfo(AudioTags paramTrackInfo) {
		this.this$0.removeDialog(3);
		this.this$0.clearTrackInfo();
		this.this$0.trackInfoTitle = this.val$item.title;
		// A null tags result still shows the dialog, with artist, album and year set to empty
		// strings.
		if (paramTrackInfo != null) {
			this.this$0.trackInfoArtist = paramTrackInfo.artist;
			this.this$0.trackInfoAlbum = paramTrackInfo.album;
			this.this$0.trackInfoYear = paramTrackInfo.year;
		}
		else {
			this.this$0.trackInfoArtist = "";
			this.this$0.trackInfoAlbum = "";
			this.this$0.trackInfoYear = "";
		}
		// The Shoutcast field is cleared whether or not tags arrived.
		this.this$0.trackInfoShoutcast = "";
		this.this$0.trackInfoDescription = this.val$item.description;
		this.this$0.refreshTrackInfoViews();
		// The flag is set before the dialog is prepared and shown.
		this.this$0.showingTrackInfo = true;
		this.this$0.prepareTrackInfoDialog();
		this.this$0.showDialog(2);
	}
}
