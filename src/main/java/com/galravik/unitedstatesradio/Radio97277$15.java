/*
 * Forwards stream metadata for one audio item to the activity's track-info display, and records
 * the URL on the activity when an error arrives with code -3 or -1.
 */
package com.galravik.unitedstatesradio;

final class Radio97277$15
  implements StreamInfoTask.PlaybackListener
{
  final Radio97277 activity;
  final AudioItem item;

  Radio97277$15(Radio97277 activity, AudioItem item)
  {
    this.activity = activity;
    this.item = item;
  }

  @Override
  public final void onError(String url, int errorCode)
  {
    if ((errorCode == -3) || (errorCode == -1))
      this.activity.lastBadUrl = url;
  }

  @Override
  public final void onMetadataReceived(StreamMetadata streamInfo)
  {
    this.activity.showTrackInfo(this.item, streamInfo);
  }
}
