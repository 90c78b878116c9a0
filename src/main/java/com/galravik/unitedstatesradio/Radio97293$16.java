/*
 * Track-info callback for one item that fills the activity's track-info fields and shows dialog 2
 * after removing dialog 3. Title and description always come from the item; artist, album and year
 * come from the tags, or are empty strings when no tags arrive.
 */
package com.galravik.unitedstatesradio;

final class Radio97293$16
  implements TrackInfoCallback
{
  final Radio97293 activity;
  final AudioItem item;

  Radio97293$16(Radio97293 paramRadio97293, AudioItem paramAudioItem)
  {
    this.activity = paramRadio97293;
    this.item = paramAudioItem;
  }
  
  @Override
  public final void onTrackInfo(AudioTags paramTrackInfo)
  {
    this.activity.removeDialog(3);
    this.activity.resetTrackInfo();
    this.activity.trackInfoTitle = this.item.title;
    if (paramTrackInfo != null)
    {
      this.activity.trackInfoArtist = paramTrackInfo.artist;
      this.activity.trackInfoAlbum = paramTrackInfo.album;
      this.activity.trackInfoYear = paramTrackInfo.year;
    }
    else
    {
      this.activity.trackInfoArtist = "";
      this.activity.trackInfoAlbum = "";
      this.activity.trackInfoYear = "";
    }
    this.activity.trackInfoShoutcast = "";
    this.activity.trackInfoDescription = this.item.description;
    // Called after every field is set so the refresh sees the new values.
    this.activity.refreshTrackInfo();
    this.activity.showingTrackInfo = true;
    this.activity.dismissTrackInfoDialogs();
    this.activity.showDialog(2);
  }
}
