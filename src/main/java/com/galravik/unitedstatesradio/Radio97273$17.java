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
		radio.resetTrackInfo();
		// This opens the same dialog with only the item's title and description. Here
		// dismissTrackInfoDialogs runs before the fields are filled.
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

	final Radio97273 radio;
	final AudioItem item;
}
