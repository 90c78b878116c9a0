/*
 * Shows track info built only from the captured AudioItem's title and description, with artist,
 * album, year and shoutcast left empty, by refreshing the activity's fields and showing dialog 2
 * after removing dialog 3.
 */
package com.galravik.unitedstatesradio;

final class Radio97272$17
  implements Runnable
{
  final Radio97272 radio;
  final AudioItem item;

  Radio97272$17(Radio97272 activity, AudioItem paramAudioItem)
  {
    this.radio = activity;
    this.item = paramAudioItem;
  }

  @Override
  public final void run()
  {
    radio.removeDialog(3);
    radio.resetTrackInfo();
    radio.dismissTrackInfoDialogs();
    radio.trackInfoTitle = item.title;
    radio.trackInfoArtist = "";
    radio.trackInfoAlbum = "";
    radio.trackInfoYear = "";
    radio.trackInfoShoutcast = "";
    radio.trackInfoDescription = item.description;
    radio.refreshTrackInfo();
    radio.showingTrackInfo = true;
    radio.showDialog(2);
  }
}
