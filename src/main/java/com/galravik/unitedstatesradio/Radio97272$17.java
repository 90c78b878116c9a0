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
    Radio97272.resetTrackInfoState(radio);
    Radio97272.showTrackInfoPanel(radio);
    radio.trackInfoTitle = item.title;
    radio.trackInfoArtist = "";
    radio.trackInfoAlbum = "";
    radio.trackInfoYear = "";
    radio.trackInfoShoutcast = "";
    radio.trackInfoDescription = item.description;
    Radio97272.updateTrackInfoViews(radio);
    radio.showingTrackInfo = true;
    radio.showDialog(2);
  }
}
