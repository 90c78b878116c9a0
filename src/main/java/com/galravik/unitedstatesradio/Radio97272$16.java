/*
 * Fills the Radio97272 activity's track-info fields from the captured AudioItem and the received
 * AudioTags and then shows dialog 2. When no tags arrive, artist, album and year are set to empty
 * strings, and the shoutcast field is always cleared.
 */
package com.galravik.unitedstatesradio;

final class Radio97272$16 implements TrackInfoCallback {
	final /* synthetic */ Radio97272 radio;
	final /* synthetic */ AudioItem item;

  Radio97272$16(Radio97272 param, AudioItem paramAudioItem)
  {
    radio = param;
    item = paramAudioItem;
  }

  @Override
  public final void onTrackInfo(AudioTags trackInfo) {
		// Dialog 3 is removed and the old values are reset before the new ones are filled in.
		radio.removeDialog(3);
		radio.resetTrackInfo();

		radio.trackInfoTitle = item.title;
		if (trackInfo != null) {
			radio.trackInfoArtist = trackInfo.artist;
			radio.trackInfoAlbum = trackInfo.album;
			radio.trackInfoYear = trackInfo.year;
		} else {
			radio.trackInfoArtist = "";
			radio.trackInfoAlbum = "";
			radio.trackInfoYear = "";
		}
		radio.trackInfoShoutcast = "";
		radio.trackInfoDescription = item.description;
		radio.refreshTrackInfo();
		radio.showingTrackInfo = true;
		radio.dismissTrackInfoDialogs();
		radio.showDialog(2);
  }
}
