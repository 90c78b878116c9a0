package com.galravik.unitedstatesradio;

import android.app.ActivityThread;
import android.net.Uri;
import android.util.AtomicFile;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The items of one audio cache file, keyed by audio URI. It holds at most capacity items: adding
 * one more drops the least recently used item and deletes its cached file, which deleteListener is
 * told of. Each item caches its URI as a file in the cache directory, named after the URI's last
 * path segment. The methods are synchronized, as AudioCacheSaver and AudioCacheUpdater read and
 * write a map on their worker threads.
 */
public class AudioCacheMap {
    public interface DeleteListener {
        void onDeleted(String key, String path, boolean bSuccess);
    }

    /** A map that keeps no item. */
    public static final AudioCacheMap emptyCache = new AudioCacheMap(0, null);

    public DeleteListener deleteListener;
    public AudioCacheStatusListener statusListener;

    private final Map<String, CacheItem> items;

    public AudioCacheMap(final int capacity, DeleteListener deleteListener) {
        this.deleteListener = deleteListener;
        // In access order, so the eldest entry is the least recently used.
        items = new LinkedHashMap<String, CacheItem>(16, 0.75f, true) {
            @Override
            protected boolean removeEldestEntry(Map.Entry<String, CacheItem> eldest) {
                boolean evict = size() > capacity;
                if (evict && eldest.getValue().cached) {
                    deleteFile(eldest.getKey(), new File(getDirectory(), eldest.getValue().fileName).getPath());
                }
                return evict;
            }
        };
    }

    private void deleteFile(final String key, final String path) {
        FileDeleteTask task = new FileDeleteTask(new FileDeleteTask.FileDeleteCallback() {
            @Override
            public void onComplete(boolean result) {
                DeleteListener listener = deleteListener;
                if (listener != null) {
                    listener.onDeleted(key, path, result);
                }
            }
        });
        task.execute(path);
    }

    /**
     * The last path segment of a URI, decoded, with characters other than letters, digits, '.',
     * '_' and '-' replaced by '_'. A file name gives itself back.
     */
    static String fileNameOf(String uri) {
        String name = Uri.parse(uri).getLastPathSegment();
        name = (name == null) ? "" : name.replaceAll("[^\\w.-]", "_");
        return name.matches("\\.*") ? "audio" + name : name;
    }

    private CacheItem getOrAdd(String key) {
        CacheItem item = items.get(key);
        if (item == null) {
            String name = fileNameOf(key);
            for (CacheItem other : items.values()) {
                if (name.equals(other.fileName)) {
                    // another URI ends in the same name: keep the two files apart
                    name = Integer.toHexString(key.hashCode()) + "_" + name;
                    break;
                }
            }
            String displayName = Uri.parse(key).getLastPathSegment();
            item = new CacheItem(name, (displayName != null) ? displayName : name);
            items.put(key, item);
        }
        return item;
    }

    /** The folder holding the cached files, in the app's cache directory. */
    public String getDirectory() {
        return new File(ActivityThread.currentApplication().getCacheDir(), "audio").getPath();
    }

    public synchronized boolean contains(String key) {
        return items.containsKey(key);
    }

    public synchronized boolean isCached(String key) {
        CacheItem item = items.get(key);
        return (item != null) && item.cached;
    }

    /** The item of the key, or CacheItem.empty() when the key is not in the map. */
    public synchronized CacheItem getItem(String key) {
        CacheItem item = items.get(key);
        return (item != null) ? item : CacheItem.empty();
    }

    public synchronized CacheItem.CacheState getState(String key) {
        CacheItem item = items.get(key);
        return (item != null) ? item.state : CacheItem.CacheState.NONE;
    }

    /** The path of the key's file; for a key not in the map (a file name), the path it would have. */
    public synchronized String getItemPath(String key) {
        CacheItem item = items.get(key);
        return new File(getDirectory(), (item != null) ? item.fileName : fileNameOf(key)).getPath();
    }

    /** The path FileDownloader writes the key's file to until it is complete. */
    public synchronized String getTempPath(String key) {
        return getItemPath(key) + ".part";
    }

    public synchronized String getItemDisplayName(String key) {
        CacheItem item = items.get(key);
        return (item != null) ? item.displayName : "";
    }

    public synchronized void setTempPath(String key, String path) {
        getOrAdd(key).tempPath = path;
    }

    public synchronized void setFlag(String key, boolean cached) {
        getOrAdd(key).cached = cached;
    }

    public synchronized void setProgress(String key, int progress) {
        getOrAdd(key).progress = progress;
    }

    public void setProgressAndState(String key, int progress, CacheItem.CacheState state) {
        synchronized (this) {
            getOrAdd(key).progress = progress;
        }
        setState(key, state);
    }

    public void setState(String key, CacheItem.CacheState state) {
        synchronized (this) {
            getOrAdd(key).state = state;
        }
        AudioCacheStatusListener listener = statusListener;
        if (listener != null) {
            listener.onStatusChanged(key, state);
        }
    }

    /** Puts a copy of each item of the other map into this one, replacing the item of its key. */
    public void mergeFrom(AudioCacheMap other) {
        List<Map.Entry<String, CacheItem>> entries;
        synchronized (other) {
            entries = new ArrayList<>(other.items.entrySet());
        }
        synchronized (this) {
            for (Map.Entry<String, CacheItem> entry : entries) {
                CacheItem from = entry.getValue();
                CacheItem item = new CacheItem(from.fileName, from.displayName);
                item.cached = from.cached;
                item.state = from.state;
                item.progress = from.progress;
                items.put(entry.getKey(), item);
            }
        }
    }

    /** Writes the items to the file, least recently used first, replacing the file whole. */
    void writeTo(File file) throws IOException {
        AtomicFile atomicFile = new AtomicFile(file);
        FileOutputStream stream = atomicFile.startWrite();
        try {
            DataOutputStream out = new DataOutputStream(new BufferedOutputStream(stream));
            synchronized (this) {
                out.writeInt(items.size());
                for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
                    CacheItem item = entry.getValue();
                    out.writeUTF(entry.getKey());
                    out.writeUTF(item.fileName);
                    out.writeUTF(item.displayName);
                    out.writeBoolean(item.cached);
                    out.writeUTF(item.state.name());
                    out.writeInt(item.progress);
                }
            }
            out.flush();
            atomicFile.finishWrite(stream);
        } catch (IOException e) {
            atomicFile.failWrite(stream);
            throw e;
        }
    }

    /**
     * Reads a map written by writeTo. Throws FileNotFoundException when there is no such file, and
     * IOException or IllegalArgumentException when it is not such a file.
     */
    static AudioCacheMap readFrom(File file, int capacity) throws IOException {
        AudioCacheMap map = new AudioCacheMap(capacity, null);
        try (DataInputStream in = new DataInputStream(new BufferedInputStream(new AtomicFile(file).openRead()))) {
            for (int count = in.readInt(); count > 0; --count) {
                String key = in.readUTF();
                CacheItem item = new CacheItem(in.readUTF(), in.readUTF());
                item.cached = in.readBoolean();
                item.state = CacheItem.CacheState.valueOf(in.readUTF());
                item.progress = in.readInt();
                map.items.put(key, item);
            }
        }
        return map;
    }
}
