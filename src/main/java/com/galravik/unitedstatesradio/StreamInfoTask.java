package com.galravik.unitedstatesradio;

import android.text.Html;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Reads the status of a live stream from its SHOUTcast server's 7.html page, which lies beside
 * the stream URL: CURRENT,STATUS,PEAK,MAX,UNIQUE,BITRATE,SONGTITLE inside the page's body.
 */
public class StreamInfoTask extends TrackInfoTask<String, StreamMetadata> {

    /** Receives the metadata of the stream that is playing, or why there is none. */
    public interface PlaybackListener {
        void onError(String line, int code);

        void onMetadataReceived(StreamMetadata metadata);
    }

    private static final int TIMEOUT = 10000;

    private final StreamInfoListener listener;

    public StreamInfoTask(StreamInfoListener listener) {
        this.listener = listener;
    }

    @Override
    protected StreamMetadata doInBackground(String... streamUris) {
        try {
            HttpURLConnection connection = (HttpURLConnection)new URL(new URL(streamUris[0]),
                "7.html").openConnection();
            connection.setConnectTimeout(TIMEOUT);
            connection.setReadTimeout(TIMEOUT);
            // A SHOUTcast v1 server sends the page only to browsers, and the stream to others.
            connection.setRequestProperty("User-Agent", "Mozilla/5.0");
            try {
                if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                    return StreamMetadata.empty();
                }
                return parse(read(connection.getInputStream()));
            }
            finally {
                connection.disconnect();
            }
        }
        catch (IOException | RuntimeException e) {
            return StreamMetadata.empty();
        }
    }

    @Override
    protected void onPostExecute(StreamMetadata metadata) {
        listener.infoReady(metadata);
    }

    private static String read(InputStream in) throws IOException {
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[1024];
            for (int count; (count = in.read(buffer)) != -1; ) {
                out.write(buffer, 0, count);
            }
            // A SHOUTcast v1 server writes the page in ISO-8859-1.
            return out.toString("ISO-8859-1");
        }
        finally {
            in.close();
        }
    }

    /** The song title is last, so commas in it stay part of it. */
    private static StreamMetadata parse(String page) {
        String[] values = Html.fromHtml(page).toString().trim().split(",", 7);
        if (values.length < 7) {
            return StreamMetadata.empty();
        }
        try {
            return new StreamMetadata(number(values[0]), number(values[1]), number(values[2]),
                number(values[3]), number(values[4]), number(values[5]), values[6].trim());
        }
        catch (NumberFormatException e) {
            return StreamMetadata.empty();
        }
    }

    private static int number(String value) {
        return Integer.parseInt(value.trim());
    }
}
