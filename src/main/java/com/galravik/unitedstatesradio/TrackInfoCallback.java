package com.galravik.unitedstatesradio;

/**
 * Told the tags of a track whose info was asked for; null when they could not be read.
 */
interface TrackInfoCallback {
    void onTrackInfo(AudioTags trackInfo);
}
