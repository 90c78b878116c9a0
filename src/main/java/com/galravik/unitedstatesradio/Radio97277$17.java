/*
 * Shows the item's own title and description as track info with every tag field blank, after
 * removing dialog 3 and dismissing any open track-info dialogs, and ends by showing dialog 2.
 */
package com.galravik.unitedstatesradio;

final class Radio97277$17
  implements Runnable
{
  final Radio97277 activity;
  final AudioItem item;

  Radio97277$17(Radio97277 activity, AudioItem item)
  {
    this.activity = activity;
    this.item = item;
  }

  @Override
  public final void run()
  {
    activity.removeDialog(3);
    activity.resetTrackInfo();
    activity.dismissTrackInfoDialogs();
    activity.trackInfoTitle = item.title;
    activity.trackInfoArtist = "";
    activity.trackInfoAlbum = "";
    activity.trackInfoYear = "";
    activity.trackInfoShoutcast = "";
    activity.trackInfoDescription = item.description;
    // All fields are set before the refresh, so the display never mixes in old values.
    activity.refreshTrackInfo();
    activity.showingTrackInfo = true;
    activity.showDialog(2);
  }
}
