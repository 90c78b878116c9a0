/*
 * Callback bound to one radio and item: when tags arrive, it removes dialog 3, fills the radio's
 * track-info fields and shows dialog 2.
 */
package com.galravik.unitedstatesradio;

final class Radio97260$16
	implements TrackInfoCallback
{
	final Radio97260 radio;
	final AudioItem item;
	
	Radio97260$16 (final Radio97260 radio, final AudioItem item)
	{
		this.radio = radio;
		this.item = item;
	}
	
	@Override
	public final void onTrackInfo (final AudioTags trackInfo)
	{
		radio.removeDialog(3);
		radio.resetTrackInfo();
		
		radio.trackInfoTitle = item.title;
		// With null tags, the item's own title and description are still shown, and artist, album
		// and year are set to empty strings.
		if (trackInfo != null)
		{
			radio.trackInfoArtist = trackInfo.artist;
			radio.trackInfoAlbum = trackInfo.album;
			radio.trackInfoYear = trackInfo.year;
		}
		else
		{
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
