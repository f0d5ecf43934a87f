/*
 * Keeps every entry in one access-ordered LinkedHashMap guarded by the map's own monitor. Setters
 * create entries on demand through item(), which may evict. Status changes notify statusListener
 * outside the lock; evictions notify deleteListener inside it. save and load stream one binary
 * record per key, checking a CancelToken between records.
 */
package com.mivorio.dev459376.app973202;

import android.content.Context;
import android.os.Environment;
import android.webkit.URLUtil;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The audio cache: one CacheItem per URI, kept in the order of use. Past its size the least
 * recently used entry that is not pinned is dropped and its file deleted. The map is saved to and
 * loaded from a file in the app's private files.
 */
public class AudioCacheMap {

    /**
     * Called for each evicted entry whose file existed, with the key as first argument, the
     * absolute path and whether deletion succeeded; it runs while the map's lock is held.
     */
    public interface DeleteListener {
        void onDelete(String fileName, String path, boolean deleted);
    }

    public static final AudioCacheMap EMPTY = new AudioCacheMap();

    public StatusListener statusListener;
    public DeleteListener deleteListener;

    /**
     * Entry count above which trim starts evicting; pinned entries can keep the map above it.
     */
    private final int size;
    /**
     * Access order: get and put move a key to the end, so iteration starts at the least recently
     * used entry; containsKey and plain iteration do not reorder.
     */
    private final LinkedHashMap<String, CacheItem> items = new LinkedHashMap<>(16, 0.75f, true);

    public AudioCacheMap() {
        this(AudioCacheService.getDefaultCacheSize(), null);
    }

    public AudioCacheMap(int size, DeleteListener deleteListener) {
        this.size = size;
        this.deleteListener = deleteListener;
    }

    /**
     * Returns the live entry, so callers must hold the lock; trim runs only when a new key is
     * added.
     */
    private CacheItem item(String key) {
        CacheItem item = items.get(key);
        if (item == null) {
            item = new CacheItem();
            items.put(key, item);
            trim();
        }
        return item;
    }

    /**
     * Walks from the least recently used entry, skips pinned ones (cached true) and removes the
     * rest until the count is at most size or the walk ends. Example: size 2 with A pinned, then
     * B, then C: A is skipped and B removed, leaving A and C.
     */
    private void trim() {
        Iterator<Map.Entry<String, CacheItem>> entries = items.entrySet().iterator();
        while (items.size() > size && entries.hasNext()) {
            Map.Entry<String, CacheItem> entry = entries.next();
            CacheItem item = entry.getValue();
            if (item.cached) continue;
            entries.remove();
            File file = new File(getDirectory(), item.fileName);
            // An entry with no recorded file name, or whose file is gone, is dropped without a
            // deletion or a callback.
            if (item.fileName.length() > 0 && file.exists()) {
                boolean deleted = file.delete();
                if (deleteListener != null) deleteListener.onDelete(entry.getKey(), file.getAbsolutePath(), deleted);
            }
        }
    }

    /**
     * An absent key gives CacheItem.empty() and creates no entry, unlike the setters; a present
     * key's lookup counts as a use.
     */
    public synchronized CacheItem getItem(String key) {
        CacheItem item = items.get(key);
        return item != null ? item.copy() : CacheItem.empty();
    }

    public synchronized CacheItem.CacheState getStatus(String key) {
        CacheItem item = items.get(key);
        return item != null ? item.state : CacheItem.CacheState.NONE;
    }

    /**
     * The key is created if missing, and the listener runs after the lock is released, so it can
     * call back into the map.
     */
    public void setStatus(String key, CacheItem.CacheState status) {
        synchronized (this) {
            item(key).state = status;
        }
        if (statusListener != null) statusListener.onStatusChanged(key, status);
    }

    /**
     * -1 means no entry for the key.
     */
    public synchronized int getProgress(String key) {
        CacheItem item = items.get(key);
        return item != null ? item.progress : -1;
    }

    public synchronized void setProgress(String key, int progress) {
        item(key).progress = progress;
    }

    /**
     * Progress and status are set under separate lock holds, so a reader in between may see the
     * new progress with the old status.
     */
    public void setProgressWithStatus(String key, int progress, CacheItem.CacheState status) {
        synchronized (this) {
            item(key).progress = progress;
        }
        setStatus(key, status);
    }

    public synchronized boolean contains(String key) {
        return items.containsKey(key);
    }

    public synchronized boolean isDownloaded(String key) {
        CacheItem item = items.get(key);
        return item != null && item.cached;
    }

    /**
     * The cached flag is also the pin: trim skips entries with it set, and isDownloaded reports
     * it.
     */
    public synchronized void setPinned(String key, boolean pinned) {
        item(key).cached = pinned;
    }

    /**
     * True while the entry is marked as having its downloaded file, whatever its path says: the
     * same mark as isDownloaded.
     */
    public boolean hasFile(String key) {
        return isDownloaded(key);
    }

    /**
     * The path of the key's file in the cache's folder, empty when it has none.
     */
    public synchronized String getFilePath(String key) {
        CacheItem item = items.get(key);
        return item != null && item.fileName.length() > 0 ? new File(getDirectory(), item.fileName).getAbsolutePath() : "";
    }

    /**
     * Records the key's file, a file of the cache's folder, by its name.
     */
    public synchronized void setFilePath(String key, String path) {
        // Only the last path segment is stored; getFilePath rebuilds the path under getDirectory,
        // whatever folder was passed in.
        item(key).fileName = new File(path).getName();
    }

    /**
     * The key whose file is at the path, empty when none.
     */
    public synchronized String getKey(String path) {
        // A linear search by file name in access order, so the first match wins if two keys share
        // a name.
        String name = new File(path).getName();
        for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
            if (entry.getValue().fileName.equals(name)) return entry.getKey();
        }
        return "";
    }

    /**
     * The folder of the downloaded files, in the app's own part of the external storage.
     */
    public String getDirectory() {
        return new File(Environment.getExternalStorageDirectory(),
                "Android/data/" + AudioCacheMap.class.getPackage().getName() + "/files/audio_cache").getAbsolutePath();
    }

    /**
     * A file in the cache's folder for the URI, named after it.
     */
    public String makeFilePath(String key) {
        // Prefixes the key's hash in hex, so two URLs that both end in episode.mp3 get different
        // names unless their hashes match.
        String name = Integer.toHexString(key.hashCode()) + "_" + URLUtil.guessFileName(key, null, null);
        return new File(getDirectory(), name).getAbsolutePath();
    }

    /**
     * Takes in the other map's entries for the keys this one lacks.
     */
    public void mergeFrom(AudioCacheMap other) {
        // The other map's entries are copied under its lock before this map is locked, so the two
        // locks are never held together.
        LinkedHashMap<String, CacheItem> copies = new LinkedHashMap<>();
        synchronized (other) {
            for (Map.Entry<String, CacheItem> entry : other.items.entrySet()) {
                copies.put(entry.getKey(), entry.getValue().copy());
            }
        }
        synchronized (this) {
            for (Map.Entry<String, CacheItem> entry : copies.entrySet()) {
                // Keys already present keep their values; merged keys are appended as most
                // recently used, so trim evicts older local entries first.
                if (!items.containsKey(entry.getKey())) items.put(entry.getKey(), entry.getValue());
            }
            trim();
        }
    }

    /**
     * Writes the entries to the named file of the app's private files, replacing it only when the
     * whole map is written. A cancelled save leaves the old file.
     */
    public void save(Context context, String filename, CancelToken cancelToken) throws IOException {
        // Snapshot under the lock, so the disk writes do not hold it.
        LinkedHashMap<String, CacheItem> copies = new LinkedHashMap<>();
        synchronized (this) {
            for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
                copies.put(entry.getKey(), entry.getValue().copy());
            }
        }
        String partName = filename + ".part";
        try (DataOutputStream out = new DataOutputStream(context.openFileOutput(partName, Context.MODE_PRIVATE))) {
            // The count is the snapshot size even when cancelling stops the loop early; such a
            // file is deleted, not renamed into place.
            out.writeInt(copies.size());
            for (Map.Entry<String, CacheItem> entry : copies.entrySet()) {
                if (cancelToken.isCancelled()) break;
                CacheItem item = entry.getValue();
                out.writeUTF(entry.getKey());
                out.writeUTF(item.fileName);
                out.writeUTF(item.state.name());
                out.writeInt(item.progress);
                out.writeBoolean(item.cached);
            }
        }
        File part = context.getFileStreamPath(partName);
        if (cancelToken.isCancelled()) {
            part.delete();
        } else if (!part.renameTo(context.getFileStreamPath(filename))) {
            throw new IOException("Unable to write " + filename);
        }
    }

    /**
     * Reads the entries of the named file of the app's private files into this map; throws
     * FileNotFoundException when there is none. A cancelled load stops where it is.
     */
    public void load(Context context, String filename, CancelToken cancelToken) throws IOException {
        // The record layout must match save: key, file name, state name, progress, pinned flag.
        // Entries go in as read without trim, so a loaded map can exceed size until a new key
        // arrives. An unknown state name makes valueOf throw IllegalArgumentException.
        try (DataInputStream in = new DataInputStream(context.openFileInput(filename))) {
            int count = in.readInt();
            for (int i = 0; i < count && !cancelToken.isCancelled(); i++) {
                String key = in.readUTF();
                CacheItem item = new CacheItem();
                item.fileName = in.readUTF();
                item.state = CacheItem.CacheState.valueOf(in.readUTF());
                item.progress = in.readInt();
                item.cached = in.readBoolean();
                synchronized (this) {
                    items.put(key, item);
                }
            }
        }
    }
}
