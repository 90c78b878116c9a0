/*
 * Receives track info for one audio item, copies the item's title and description and the tags'
 * artist, album and year into the activity, cancels the info timeout and shows dialog 2.
 */
package com.galravik.unitedstatesradio;

	final class ShowTrackInfoCallback implements TrackInfoCallback {

		final Radio97279 activity;
		final AudioItem audioItem;
		ShowTrackInfoCallback(Radio97279 inActivity, AudioItem item) {
			activity = inActivity;
			audioItem = item;
		}

		@Override
		public final void onTrackInfo(AudioTags trackInfo) {
			// Removes the in-progress dialog
			activity.removeDialog(3);
			
			// Cancel any in-progress download
			activity.cancelDownload();
			
			activity.trackInfoTitle = audioItem.title;
			if (trackInfo != null) {
				activity.trackInfoArtist = trackInfo.artist;
				activity.trackInfoAlbum = trackInfo.album;
				activity.trackInfoYear = trackInfo.year;
			} else {
				// Null tags blank these fields so values from an earlier item are not shown.
				activity.trackInfoArtist = "";
				activity.trackInfoAlbum = "";
				activity.trackInfoYear = "";					
			}
			activity.trackInfoShoutcast = "";
			activity.trackInfoDescription = audioItem.description;
			activity.markTrackInfoRefreshed();
			activity.showingTrackInfo = true;
			activity.cancelTrackInfoTimeout();
			activity.showDialog(2);							
		}
	}
