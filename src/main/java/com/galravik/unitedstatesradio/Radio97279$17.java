/*
 * Shows dialog 2 for an item without tag data: after the download and the timeout are stopped,
 * only the item's title and description are filled in.
 */
package com.galravik.unitedstatesradio;

	final class ShowTrackInfoErrorHandler implements Runnable {

		final Radio97279 activity;
		final AudioItem audioItem;
		ShowTrackInfoErrorHandler(Radio97279 inActivity, AudioItem item) {
			activity = inActivity;
			audioItem = item;
		}

		@Override
		public final void run() {
			// Removes the in-progress dialog
			activity.removeDialog(3);
			
			// Cancel any in-progress download
			activity.cancelDownload();
			activity.cancelTrackInfoTimeout();
						
			activity.trackInfoTitle = audioItem.title;
			// Empty strings clear tag fields left from an earlier item.
			activity.trackInfoArtist = "";
			activity.trackInfoAlbum = "";
			activity.trackInfoYear = "";
			activity.trackInfoShoutcast = "";
			activity.trackInfoDescription = audioItem.description;
			activity.markTrackInfoRefreshed();
			activity.showingTrackInfo = true;
			activity.showDialog(2);				
		}
	}
