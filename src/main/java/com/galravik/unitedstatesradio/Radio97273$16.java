/*
 * Callback that fills the radio's track info fields and shows dialog 2. The title and description
 * come from the bound item; artist, album and year come from the tags.
 */
package com.galravik.unitedstatesradio;

final class Radio97273$16 implements TrackInfoCallback {

	Radio97273$16(Radio97273 radio97273, AudioItem audioItem) {
		radio = radio97273;
		item = audioItem;

	}


	@Override
	public final void onTrackInfo(AudioTags w)
	{
		radio.removeDialog(3);
		radio.resetTrackInfo();
		radio.trackInfoTitle = item.title;
		// With null tags, artist, album and year are blanked so no values remain from an earlier
		// track; the Shoutcast field is always blanked.
		if(w != null)
		{
			radio.trackInfoArtist = w.artist;
			radio.trackInfoAlbum = w.album;
			radio.trackInfoYear = w.year;
		} else
		{
			radio.trackInfoArtist = "";
			radio.trackInfoAlbum = "";
			radio.trackInfoYear = "";
		}
		radio.trackInfoShoutcast = "";
		radio.trackInfoDescription = item.description;
		radio.refreshTrackInfo();
		radio.showingTrackInfo = true;
		// The old dialog is removed after the fields are applied and before it is shown.
		radio.dismissTrackInfoDialogs();
		radio.showDialog(2);
	}

	final Radio97273 radio;
	final AudioItem item;
}
