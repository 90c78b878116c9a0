/*
 * Passes stream metadata for one audio item to Radio97287's track display; on error code -3 or -1
 * it records the failing URL in lastFailedUrl.
 */
package com.galravik.unitedstatesradio;

final class Radio97287$15 implements StreamInfoTask.PlaybackListener {
	final Radio97287 radio;
	final AudioItem item;

	Radio97287$15(Radio97287 pDestClass, AudioItem pAudioItem) {
		radio = pDestClass;
		item = pAudioItem;
	}

	@Override
	public final void onMetadataReceived(StreamMetadata pStreamMetadata) {
		radio.showTrackInfo(item, pStreamMetadata);
	}

	@Override
	public final void onError(String pPlaybackUrl, int pErrorCode) {
		if (pErrorCode == -3 || pErrorCode == -1) {
			radio.lastFailedUrl = pPlaybackUrl;
		}
	}
}
