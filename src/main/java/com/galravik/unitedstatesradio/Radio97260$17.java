/*
 * Runnable that shows dialog 2 for one item using only its title and description, with the artist,
 * album, year and shoutcast fields set to empty strings.
 */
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
		radio.resetTrackInfo();
		// Dialogs are dismissed here, before the fields are filled.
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
