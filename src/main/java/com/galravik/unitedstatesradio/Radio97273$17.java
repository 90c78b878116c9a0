package com.galravik.unitedstatesradio;

final class Radio97273$17
	implements Runnable
{

	Radio97273$17(Radio97273 radio97273, AudioItem audioItem1)
	{
		radio = radio97273;
		item = audioItem1;

	}


	@Override
	public final void run()
	{
		radio.removeDialog(3);
		Radio97273.clearTrackInfo(radio);
		// This opens the same dialog with only the item's title and description. Here
		// prepareTrackInfoDialog runs before the fields are filled.
		Radio97273.prepareTrackInfoDialog(radio);
		radio.trackInfoTitle = item.title;
		radio.trackInfoArtist = "";
		radio.trackInfoAlbum = "";
		radio.trackInfoYear = "";
		radio.trackInfoShoutcast = "";
		radio.trackInfoDescription = item.description;
		Radio97273.applyTrackInfoFields(radio);
		radio.showingTrackInfo = true;
		radio.showDialog(2);
	}

	final Radio97273 radio;
	final AudioItem item;
}
