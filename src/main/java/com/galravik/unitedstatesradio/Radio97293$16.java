package com.galravik.unitedstatesradio;

final class Radio97293$16
  implements TrackInfoListener
{
  final Radio97293 activity;
  final AudioItem item;

  Radio97293$16(Radio97293 paramRadio97293, AudioItem paramAudioItem)
  {
    this.activity = paramRadio97293;
    this.item = paramAudioItem;
  }
  
  @Override
  public final void onTrackInfo(TrackInfo paramTrackInfo)
  {
    // Dialog 3 is removed before dialog 2 is shown. Title and description always come from the
    // item, not from the lookup.
    this.activity.removeDialog(3);
    Radio97293.access$5200(this.activity);
    this.activity.trackTitle = this.item.title;
    // A null result still shows the dialog, with artist, album and year blanked so an earlier
    // track's values don't remain.
    if (paramTrackInfo != null)
    {
      this.activity.trackArtist = paramTrackInfo.artist;
      this.activity.trackAlbum = paramTrackInfo.album;
      this.activity.trackYear = paramTrackInfo.year;
    }
    else
    {
      this.activity.trackArtist = "";
      this.activity.trackAlbum = "";
      this.activity.trackYear = "";
    }
    this.activity.trackComment = "";
    this.activity.trackDescription = this.item.description;
    Radio97293.access$5000(this.activity);
    this.activity.showTrackInfo = true;
    Radio97293.access$5400(this.activity);
    this.activity.showDialog(2);
  }
}
