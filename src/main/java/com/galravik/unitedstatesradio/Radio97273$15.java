/*
 * Playback listener bound to one radio screen and one audio item. Metadata is passed to the
 * radio's showTrackInfo for that item, and an error with code -3 or -1 stores its message in
 * lastBadHtml; other codes are ignored.
 */
package com.galravik.unitedstatesradio;

final class Radio97273$15 implements StreamInfoTask.PlaybackListener {

	Radio97273$15(Radio97273 radio97273, AudioItem audioItem) {
		radio = radio97273;
		item = audioItem;
	}


	@Override
	public final void onMetadataReceived(StreamMetadata w)
	{
		radio.showTrackInfo(item, w );
	}

	@Override
	public final void onError(String s, int i)
	{
		if(i == -3 || i == -1) radio.lastBadHtml = s;
	}

	final Radio97273 radio;
	final AudioItem item;
}
