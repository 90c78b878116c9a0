/*
 * Forwards stream playback callbacks to the Radio97272 activity: metadata goes to showTrackInfo
 * for the captured AudioItem, and error codes -3 and -1 store the error text in lastBadHtml.
 */
package com.galravik.unitedstatesradio;

final class Radio97272$15 implements StreamInfoTask.PlaybackListener {
	final /* synthetic */ Radio97272 radio;
	final /* synthetic */ AudioItem item;

  Radio97272$15(Radio97272 param, AudioItem paramAudioItem)
  {
    radio = param;
    item = paramAudioItem;
  }

  @Override
  public final void onMetadataReceived(StreamMetadata paramStreamMetadata) {
		radio.showTrackInfo(item, paramStreamMetadata);
  }

  @Override
  public final void onError(String paramString, int paramInt) {
		// Only codes -3 and -1 are recorded; every other code is ignored.
		if ((paramInt == -3) || (paramInt == -1))
			radio.lastBadHtml = paramString;
  }
}
