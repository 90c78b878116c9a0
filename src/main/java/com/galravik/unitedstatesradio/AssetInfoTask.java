package com.galravik.unitedstatesradio;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

import java.io.IOException;

/**
 * Reads the tags of an audio asset, and closes the asset's descriptor.
 */
public class AssetInfoTask extends TrackInfoTask<AssetFileDescriptor, AudioTags> {
    private final UrlInfoListener listener;

    public AssetInfoTask(UrlInfoListener listener) {
        this.listener = listener;
    }

    @Override
    protected AudioTags doInBackground(AssetFileDescriptor... assets) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try (AssetFileDescriptor asset = assets[0]) {
            retriever.setDataSource(asset.getFileDescriptor(), asset.getStartOffset(),
                asset.getLength());
            return new AudioTags(retriever);
        }
        catch (IOException | RuntimeException e) {
            return null;
        }
        finally {
            try {
                retriever.release();
            }
            catch (IOException e) {
                // Nothing is left to free.
            }
        }
    }

    @Override
    protected void onPostExecute(AudioTags tags) {
        listener.infoReady(tags);
    }
}
