package com.galravik.unitedstatesradio;

final class Radio97260$17
	implements Runnable
{
	final Radio97260 radio;
	final AudioItem item;
	
	Radio97260$17 (final Radio97260 radio, final AudioItem item)
	{
		this.radio = radio;
		this.item = item;
	}
	
	@Override
	public final void run ()
	{
		radio.removeDialog(3);
		Radio97260.access$5200(radio);
		Radio97260.access$5400(radio);
		radio.trackInfoTitle = item.title;
		radio.trackInfoArtist = "";
		radio.trackInfoAlbum = "";
		radio.trackInfoYear = "";
		radio.trackInfoShoutcast = "";
		radio.trackInfoDescription = item.description;
		Radio97260.access$5000(radio);
		radio.showingTrackInfo = true;
		radio.showDialog(2);
	}
}
