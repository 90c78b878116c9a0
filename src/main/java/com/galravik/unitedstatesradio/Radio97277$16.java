/*
 * Fills the activity's track-info fields for one item from the returned tags and then shows dialog
 * 2; when the tags are null, artist, album and year are blanked, while title and description
 * always come from the item.
 */
package com.galravik.unitedstatesradio;

final class Radio97277$16
  implements TrackInfoCallback
{
  final Radio97277 activity;
  final AudioItem item;

  Radio97277$16(Radio97277 activity, AudioItem item)
  {
    this.activity = activity;
    this.item = item;
  }

  @Override
  public final void onTrackInfo(AudioTags trackInfo)
  {
    activity.removeDialog(3);
    activity.resetTrackInfo();
    activity.trackInfoTitle = item.title;

    if (trackInfo != null)
    {
      activity.trackInfoArtist = trackInfo.artist;
      activity.trackInfoAlbum = trackInfo.album;
      activity.trackInfoYear = trackInfo.year;
    }
    else
    {
      activity.trackInfoArtist = "";
      activity.trackInfoAlbum = "";
      activity.trackInfoYear = "";
    }
    activity.trackInfoShoutcast = "";
    activity.trackInfoDescription = item.description;
    // The fields are assigned before refreshTrackInfo so the refresh shows the new values.
    activity.refreshTrackInfo();
    activity.showingTrackInfo = true;
    activity.dismissTrackInfoDialogs();
    activity.showDialog(2);
  }
}
