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
	
	/**
	 * Dialog 3 is removed first. A null trackInfo gives empty strings, so no artist, album or year
	 * carries over from an earlier item.
	 */
	@Override
	public final void onTrackInfoLoaded (final TrackInfo trackInfo)
	{
		radio.removeDialog(3);
		Radio97260.access$5200(radio);
		
		radio.trackInfoTitle = item.title;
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
		Radio97260.access$5000(radio);
		// The flag is set before dialog 2 is shown.
		radio.showingTrackInfo = true;
		Radio97260.access$5400(radio);
		radio.showDialog(2);
	}
}
