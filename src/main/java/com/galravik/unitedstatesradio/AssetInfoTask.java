/*
 * Hands the first descriptor's start offset and length to the retriever, then passes the tags to
 * the listener in onPostExecute; an IOException passes null instead.
 */
package com.galravik.unitedstatesradio;

import android.content.res.AssetFileDescriptor;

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
        // Try-with-resources closes the descriptor whether reading succeeds or throws.
        try (AssetFileDescriptor asset = assets[0]) {
            return AudioTags.read(retriever -> retriever.setDataSource(asset.getFileDescriptor(),
                asset.getStartOffset(), asset.getLength()));
        }
        catch (IOException e) {
            return null;
        }
    }

    @Override
    protected void onPostExecute(AudioTags tags) {
        listener.infoReady(tags);
    }
}
