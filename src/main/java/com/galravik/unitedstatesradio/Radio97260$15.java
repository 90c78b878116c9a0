package com.galravik.unitedstatesradio;

/**
 * Playback listener bound to one radio and item. A resolved stream is passed to showTrackInfo
 * together with that item.
 */
final class Radio97260$15
	implements StreamInfoTask.PlaybackListener
{
	final Radio97260 radio;
	final AudioItem item;
	
	Radio97260$15 (final Radio97260 radio, final AudioItem item)
	{
		this.radio = radio;
		this.item = item;
	}
	
	@Override
	public final void onMetadataReceived (final StreamMetadata stream)
	{
		radio.showTrackInfo(item, stream);
	}

	@Override
	public final void onError (final String lastBadHtml, final int errorCode)
	{
		// The HTML is kept only for codes -3 and -1. Other codes leave lastBadHtml unchanged.
		if (errorCode == -3 || errorCode == -1)
			radio.lastBadHtml = lastBadHtml;
	}
}
