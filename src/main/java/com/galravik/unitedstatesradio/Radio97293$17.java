/*
 * Fallback that shows dialog 2 for an item when no tags are available, after removing dialog 3 and
 * dismissing the open track-info dialogs. Only title and description are filled from the item;
 * artist, album, year and the shoutcast field are cleared.
 */
package com.galravik.unitedstatesradio;

final class Radio97293$17
  implements Runnable
{
  final Radio97293 activity;
  final AudioItem item;

  Radio97293$17(Radio97293 paramRadio97293, AudioItem paramAudioItem)
  {
    this.activity = paramRadio97293;
    this.item = paramAudioItem;
  }
  
  @Override
  public final void run()
  {
    this.activity.removeDialog(3);
    this.activity.resetTrackInfo();
    this.activity.dismissTrackInfoDialogs();
    this.activity.trackInfoTitle = this.item.title;
    this.activity.trackInfoArtist = "";
    this.activity.trackInfoAlbum = "";
    this.activity.trackInfoYear = "";
    this.activity.trackInfoShoutcast = "";
    this.activity.trackInfoDescription = this.item.description;
    this.activity.refreshTrackInfo();
    this.activity.showingTrackInfo = true;
    this.activity.showDialog(2);
  }
}
