/*
 * Forwards stream metadata for one captured audio item to the Radio97294 screen's track-info
 * display, and records error text only for codes -3 and -1.
 */
package com.galravik.unitedstatesradio;

final class Radio97294$15 implements StreamInfoTask.PlaybackListener {
	final /* synthetic */ Radio97294 this$0;
	final /* synthetic */ AudioItem val$item;

	Radio97294$15(Radio97294 paramK_9Activity, AudioItem paramAudioItem) {
		this.this$0 = paramK_9Activity;
		this.val$item = paramAudioItem;
	}

	@Override
	public final void onMetadataReceived(StreamMetadata paramStreamMetadata) {
		this.this$0.showTrackInfo(this.val$item, paramStreamMetadata);
	}

	@Override
	public final void onError(String paramString, int paramInt) {
		// Any other error code leaves lastBadHtml unchanged.
		if ((paramInt == -3) || (paramInt == -1))
			this.this$0.lastBadHtml = paramString;
	}
}
