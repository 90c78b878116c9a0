package com.galravik.unitedstatesradio;

/**
 * Fills the track dialog from the item alone, clearing artist, album, year and comment so nothing
 * from an earlier track shows.
 */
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
    Radio97293.access$5200(this.activity);
    Radio97293.access$5400(this.activity);
    this.activity.trackTitle = this.item.title;
    this.activity.trackArtist = "";
    this.activity.trackAlbum = "";
    this.activity.trackYear = "";
    this.activity.trackComment = "";
    this.activity.trackDescription = this.item.description;
    Radio97293.access$5000(this.activity);
    this.activity.showTrackInfo = true;
    this.activity.showDialog(2);
  }
}
