package com.galravik.unitedstatesradio;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Downloads FROM_URI to the file TO_PATH, one request at a time, writing to TO_PATH + ".part" until
 * the file is complete. It reports DOWNLOADING, PROGRESS, DOWNLOADED, CANCELLED and ERROR as local
 * broadcasts that carry the request's extras. An HTTP error, a failed connection or an answer of
 * one of UNACCEPTABLE_MIME_TYPES ends in ERROR. Without OVERWRITE an existing file is kept and
 * reported as DOWNLOADED. A CANCEL stops the downloads of its FROM_URI requested up to its TIMESTAMP.
 */
public class FileDownloader extends IntentService {
    private static final String ACTION_CANCEL = "com.galravik.unitedstatesradio.FileDownloader.action.CANCEL";
    private static final String BROADCAST_PREFIX = "com.galravik.unitedstatesradio.FileDownloader.broadcast.";
    private static final String EXTRA_FROM_URI = "com.galravik.unitedstatesradio.extra.FROM_URI";
    private static final String EXTRA_TO_PATH = "com.galravik.unitedstatesradio.extra.TO_PATH";
    private static final String EXTRA_TIMESTAMP = "com.galravik.unitedstatesradio.extra.TIMESTAMP";

    /** For each URI, the time of its last CANCEL: downloads requested until then stop. */
    private final Map<String, Long> cancelTimes = new ConcurrentHashMap<>();
    private LocalBroadcastManager localBroadcastManager;

    public FileDownloader() {
        super("FileDownloader");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A CANCEL is recorded here, because onHandleIntent only runs after the running download
        // ends. The super call still queues the intent, where it does nothing.
        if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
            String key = intent.getStringExtra(EXTRA_FROM_URI);
            if (key != null) {
                cancelTimes.put(key, intent.getLongExtra(EXTRA_TIMESTAMP, System.currentTimeMillis()));
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }

    private boolean isCancelled(Intent request) {
        Long cancelTime = cancelTimes.get(request.getStringExtra(EXTRA_FROM_URI));
        return (cancelTime != null) && (cancelTime >= request.getLongExtra(EXTRA_TIMESTAMP, 0));
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null || ACTION_CANCEL.equals(intent.getAction())) {
            return;
        }
        String uri = intent.getStringExtra(EXTRA_FROM_URI);
        File file = new File(intent.getStringExtra(EXTRA_TO_PATH));
        File temp = new File(file.getPath() + ".part");
        if (!intent.getBooleanExtra("com.galravik.unitedstatesradio.extra.OVERWRITE", false) && file.exists()) {
            localBroadcastManager.sendBroadcast(event("DOWNLOADED", intent));
            return;
        }
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(uri).openConnection();
            String accept = intent.getStringExtra("com.galravik.unitedstatesradio.extra.ACCEPT_HEADER");
            if (accept != null) {
                connection.setRequestProperty("Accept", accept);
            }
            int code = connection.getResponseCode();
            if (code != HttpURLConnection.HTTP_OK) {
                broadcastError(intent, uri, code + " " + connection.getResponseMessage());
                return;
            }
            String type = connection.getContentType();
            String mimeType = (type == null) ? "" : type.split(";")[0].trim().toLowerCase(Locale.US);
            ArrayList<String> unacceptable = intent.getStringArrayListExtra("com.galravik.unitedstatesradio.extra.UNACCEPTABLE_MIME_TYPES");
            if (unacceptable != null && unacceptable.contains(mimeType)) {
                broadcastError(intent, uri, mimeType);
                return;
            }
            localBroadcastManager.sendBroadcast(event("DOWNLOADING", intent));
            long total = Math.max(connection.getContentLengthLong(), 0);
            long done = 0;
            long lastProgressTime = 0;
            boolean cancelled = false;
            try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(temp)) {
                byte[] buffer = new byte[8192];
                int count;
                while (!(cancelled = isCancelled(intent)) && (count = in.read(buffer)) > 0) {
                    out.write(buffer, 0, count);
                    done += count;
                    // at most two progress broadcasts a second
                    long now = System.currentTimeMillis();
                    if (now - lastProgressTime >= 500) {
                        lastProgressTime = now;
                        Intent progress = event("PROGRESS", intent);
                        progress.putExtra("com.galravik.unitedstatesradio.extra.PROGRESS_BYTES", done);
                        progress.putExtra("com.galravik.unitedstatesradio.extra.TOTAL_BYTES", total);
                        localBroadcastManager.sendBroadcast(progress);
                    }
                }
            }
            if (cancelled) {
                temp.delete();
                localBroadcastManager.sendBroadcast(event("CANCELLED", intent));
            } else if (temp.renameTo(file)) {
                localBroadcastManager.sendBroadcast(event("DOWNLOADED", intent));
            } else {
                temp.delete();
                broadcastError(intent, uri, file.getPath());
            }
        } catch (IOException e) {
            temp.delete();
            broadcastError(intent, uri, e.toString());
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    /** A broadcast of the event with the request's extras. */
    private Intent event(String name, Intent request) {
        Intent intent = new Intent(BROADCAST_PREFIX + name);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtras(request);
        return intent;
    }

    private void broadcastError(Intent request, String uri, String reason) {
        Intent intent = event("ERROR", request);
        intent.putExtra("com.galravik.unitedstatesradio.extra.ERROR_MESSAGE", getString(R.string.unable_to_download_file, uri, reason));
        localBroadcastManager.sendBroadcast(intent);
    }
}
