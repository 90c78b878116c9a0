/*
 * Stream-info listener for one AudioItem: metadata is handed to the activity's showTrackInfo with
 * that item, while errors with code -3 or -1 store their message in the activity's lastBad7Html
 * field and other codes are ignored.
 */
package com.galravik.unitedstatesradio;

final class Radio97293$15
  implements StreamInfoTask.PlaybackListener
{
  final Radio97293 activity;
  final AudioItem item;

  Radio97293$15(Radio97293 paramRadio97293, AudioItem paramAudioItem)
  {
    this.activity = paramRadio97293;
    this.item = paramAudioItem;
  }
  
  @Override
  public final void onMetadataReceived(StreamMetadata paramMetadata)
  {
    this.activity.showTrackInfo(this.item, paramMetadata);
  }
  
  @Override
  public final void onError(String paramString, int paramInt)
  {
    if ((paramInt == -3) || (paramInt == -1)) {
      this.activity.lastBad7Html = paramString;
    }
  }
}
