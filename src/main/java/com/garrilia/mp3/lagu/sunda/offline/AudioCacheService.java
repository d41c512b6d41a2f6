/*
 * Tracks the download and cache state of audio URIs in an AudioCacheMap tied to a named cache
 * file. It drives FileDownloader, AudioCacheSaver, AudioCacheLoader and AudioCacheUpdater through
 * intents, and their results come back as local broadcasts to receivers registered in onCreate.
 * Clients either bind for the AudioCacheApi methods or send start-command actions. A static
 * registry keeps maps across file switches, and startSaver registers the map there before giving
 * AudioCacheSaver only its key. Status changes stamp lastChangeTime and finished saves stamp
 * lastSaveTime, so saveIfChanged writes only after new changes; started downloads keep the service
 * in the foreground until the last one ends.
 */
package com.garrilia.mp3.lagu.sunda.offline;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class AudioCacheService extends Service implements AudioCacheApi {
    /**
     * Static, so every instance and its receivers share it. It is created on first registration
     * and entries stay after onDestroy. As a ConcurrentHashMap it cannot hold null values, which
     * is why registerCacheMap removes the entry when given a null map.
     */
    private static Map<String, AudioCacheMap> cacheMaps;

    /**
     * Ignores a null or empty key, and a null map removes the key's entry instead of storing it.
     * For example, registerCacheMap("a", m) followed by registerCacheMap("a", null) leaves no
     * entry for "a".
     */
    public static void registerCacheMap(String fileKey, AudioCacheMap map) {
        if (fileKey != null && fileKey.length() > 0) {
            if (cacheMaps == null) {
                cacheMaps = new ConcurrentHashMap<>();
            }
            if (cacheMaps != null) {
                if (map != null) {
                    cacheMaps.put(fileKey, map);
                } else {
                    cacheMaps.remove(fileKey);
                }
            }
        }
    }

    /**
     * Returns null for a null or empty key, for a key never registered, and before the registry
     * has been created.
     */
    public static AudioCacheMap getCacheMap(String fileKey) {
        AudioCacheMap map = null;
        if (fileKey != null && fileKey.length() > 0 && cacheMaps != null) {
            map = cacheMaps.get(fileKey);
        }
        return map;
    }


    /**
     * Key of the cache file whose map is cacheMap, "" while none is chosen. Downloads are tagged
     * with it, and the receivers compare tags against it to tell results for this file from
     * results for others.
     */
    private String currentFile = "";
    /**
     * Key of the load in flight, set by loadFile and cleared when the loader reports an end for
     * it. Until then a second loadFile for the same key is skipped.
     */
    private String loadingFile;
    /**
     * Key of the save in flight, set by startSaver and cleared by AudioCacheSaverReceiver. It
     * blocks a second save of the same key and filters out saver results for other keys.
     */
    private String savingFile;
    /**
     * When non-empty, the saver receiver starts a load for this key once the running save ends,
     * and loadFile clears it when it loads that key.
     */
    private String queuedFile = "";

    /**
     * Reports deletions made through the map: success becomes a DELETED broadcast, and failure
     * becomes an ERROR broadcast naming the path.
     */
    private AudioCacheMap.CacheMapListener mapListener = new AudioCacheMap.CacheMapListener() {
        @Override
        public final void onDeleteResult(String uri, String path, boolean success) {
            if (success) {
                broadcastDeleted(uri, path);
            } else {
                broadcastErrorMessage(uri, getString(R.string.unable_to_delete_file, path));
            }
        }
    };

    /**
     * The map currently served. selectFile and a merged load replace it, and onDestroy sets it to
     * null, so the accessors check for null first.
     */
    private AudioCacheMap cacheMap = new AudioCacheMap(mapListener);
    private NotificationCompat.Builder notificationBuilder;
    /**
     * Downloads begun by download() that have not ended yet. It is decremented on each end
     * reported for a current or pending URI and clamped at zero; reaching zero saves the map if
     * changed and leaves the foreground.
     */
    private int activeDownloads;
    private NotificationManager notificationManager;

    private AudioCacheLoaderReceiver loaderReceiver;
    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheUpdaterReceiver updaterReceiver;
    private FileDownloaderReceiver downloaderReceiver;
    /**
     * Set in onCreate. Every receiver registration and broadcast here goes through it, so they
     * stay inside the app process.
     */
    LocalBroadcastManager broadcastManager;

    /**
     * Installed as the status listener of each map this service uses. Each status change stamps
     * lastChangeTime, which keeps hasUnsavedChanges true until a later save finishes, then sends
     * STATUS_CHANGE and forwards to statusListener when one is set.
     */
    private StatusListener statusBroadcaster = new StatusListener() {
        @Override
        public final void setStatus(String uri, CacheItem.CacheItemState state) {
            lastChangeTime = System.currentTimeMillis();
            broadcastStatusChange(uri, state);
            if (statusListener != null) {
                statusListener.setStatus(uri, state);
            }
        }

    };

    private StatusListener statusListener;


    @Override
    public IBinder onBind(Intent intent) {
        // Each bind gets a new ServiceBinder wrapping this instance.
        return new ServiceBinder<>(this);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
        notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        // Notification channels exist from Android O on, and the id "audio_cache" must match the
        // one in getNotificationBuilder. The channel is low importance, shows no badge, lights or
        // vibration, and is hidden on the lock screen.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {

            String audioCacheChannel = getString(R.string.audio_manager_notification_channel);
            NotificationChannel mNotificationChannel = new NotificationChannel(
                    "audio_cache", audioCacheChannel, NotificationManager.IMPORTANCE_LOW);
            mNotificationChannel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            mNotificationChannel.setShowBadge(false);
            mNotificationChannel.enableLights(false);
            mNotificationChannel.enableVibration(false);
            notificationManager.createNotificationChannel(mNotificationChannel);
        }
        // Makes sure a live map, rather than AudioCacheMap.EMPTY, is in place before the status
        // listener is attached.
        if (cacheMap == null || cacheMap == AudioCacheMap.EMPTY) {
            cacheMap = new AudioCacheMap(mapListener);
        }
        cacheMap.statusListener = statusBroadcaster;
        // Each receiver is registered once, with a filter naming every action its onReceive
        // handles; an action added to a receiver must also be added here or it never arrives. A
        // filter holding CATEGORY_DEFAULT matches intents that carry no category or only that one.
        if (downloaderReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.garrilia.mp3.lagu.sunda.offline.FileDownloader.broadcast.DOWNLOADED");
            intentFilter.addAction("com.garrilia.mp3.lagu.sunda.offline.FileDownloader.broadcast.DOWNLOADING");
            intentFilter.addAction("com.garrilia.mp3.lagu.sunda.offline.FileDownloader.broadcast.PROGRESS");
            intentFilter.addAction("com.garrilia.mp3.lagu.sunda.offline.FileDownloader.broadcast.CANCELLED");
            intentFilter.addAction("com.garrilia.mp3.lagu.sunda.offline.FileDownloader.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            downloaderReceiver = new FileDownloaderReceiver();
            if (downloaderReceiver != null) {
                broadcastManager.registerReceiver(downloaderReceiver, intentFilter);
            }
        }
        if (saverReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.garrilia.mp3.lagu.sunda.offline.AudioCacheSaver.broadcast.SAVED");
            intentFilter.addAction("com.garrilia.mp3.lagu.sunda.offline.AudioCacheSaver.broadcast.CANCELLED");
            intentFilter.addAction("com.garrilia.mp3.lagu.sunda.offline.AudioCacheSaver.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheSaverReceiver();
            if (saverReceiver != null) {
                broadcastManager.registerReceiver(saverReceiver, intentFilter);
                savingFile = "";
            }
        }
        if (loaderReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.garrilia.mp3.lagu.sunda.offline.AudioCacheLoader.broadcast.LOADED");
            intentFilter.addAction("com.garrilia.mp3.lagu.sunda.offline.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            intentFilter.addAction("com.garrilia.mp3.lagu.sunda.offline.AudioCacheLoader.broadcast.CANCELLED");
            intentFilter.addAction("com.garrilia.mp3.lagu.sunda.offline.AudioCacheLoader.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheLoaderReceiver();
            if (loaderReceiver != null) {
                broadcastManager.registerReceiver(loaderReceiver, intentFilter);
                loadingFile = "";
            }
        }
        if (updaterReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.garrilia.mp3.lagu.sunda.offline.AudioCacheUpdater.broadcast.SAVED");
            intentFilter.addAction("com.garrilia.mp3.lagu.sunda.offline.AudioCacheUpdater.broadcast.CANCELLED");
            intentFilter.addAction("com.garrilia.mp3.lagu.sunda.offline.AudioCacheUpdater.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            updaterReceiver = new AudioCacheUpdaterReceiver();
            if (updaterReceiver != null) {
                broadcastManager.registerReceiver(updaterReceiver, intentFilter);
            }
        }
    }

    @Override
    public void onDestroy() {
        // Receivers are removed first, so no late result touches state that is being torn down.
        if (downloaderReceiver != null) {
            broadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }
        if (saverReceiver != null) {
            broadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            savingFile = "";
        }
        if (loaderReceiver != null) {
            broadcastManager.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingFile = "";
        }
        if (updaterReceiver != null) {
            broadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }
        // Must run before cacheMap is cleared below, because startSaver needs the map; it
        // registers the map under currentFile and starts AudioCacheSaver.
        saveIfChanged();
        // Detaching the listeners lets the map outlive the service without calling back into it.
        if (cacheMap != null) {
            cacheMap.statusListener = null;
            cacheMap.listener = null;
        }
        // Maps switched away from stay in the static registry; they keep no listener of this service.
        if (cacheMaps != null) {
            for (AudioCacheMap map : cacheMaps.values()) {
                map.statusListener = null;
                map.listener = null;
            }
        }
        cacheMap = null;
        super.onDestroy();
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Dispatches on the action, and START and SET_ITEM only start the service.
        // START_NOT_STICKY means the system does not recreate the service after killing it unless
        // start intents are still pending.
        String action = intent.getAction();
        if (action.equals("com.garrilia.mp3.lagu.sunda.offline.AudioCache.action.START")) {
        } else if (action.equals("com.garrilia.mp3.lagu.sunda.offline.AudioCache.action.SAVE_CACHE")) {
            String fileKey = intent.getStringExtra("com.garrilia.mp3.lagu.sunda.offline.extra.FILENAME");
            // A missing or empty FILENAME falls back to the current file.
            if ((fileKey == null || fileKey.length() == 0) && currentFile != null && currentFile.length() > 0) {
                fileKey = currentFile;
            }
            // With ONLY_IF_CHANGED true, the save is skipped when nothing changed since the last
            // finished save; for example, lastChangeTime 1000 and lastSaveTime 2000 means no save.
            // Without the flag, saveCache is called regardless.
            if (intent.getBooleanExtra("com.garrilia.mp3.lagu.sunda.offline.extra.ONLY_IF_CHANGED", false) == false
                    || hasUnsavedChanges()) {
                saveCache(fileKey);
            }
        } else if (action.equals("com.garrilia.mp3.lagu.sunda.offline.AudioCache.action.LOAD_CACHE")) {
            String filename = intent.getStringExtra("com.garrilia.mp3.lagu.sunda.offline.extra.FILENAME");
            if ((filename == null || filename.length() == 0) && currentFile != null && currentFile.length() > 0) {
                filename = currentFile;
            }
            // loadFile skips the call when the key is null, empty or already loading.
            loadFile(filename);
        } else if (action.equals("com.garrilia.mp3.lagu.sunda.offline.AudioCache.action.SET_ITEM")) {
        } else if (action.equals("com.garrilia.mp3.lagu.sunda.offline.AudioCache.action.DOWNLOAD")) {
            String fromUri = intent.getStringExtra("com.garrilia.mp3.lagu.sunda.offline.extra.FROM_URI");
            // OVERWRITE is passed as download's force argument, which skips the already-cached
            // check.
            boolean overwrite = intent.getBooleanExtra("com.garrilia.mp3.lagu.sunda.offline.extra.OVERWRITE", false);
            boolean autoplay = intent.getBooleanExtra("com.garrilia.mp3.lagu.sunda.offline.extra.AUTOPLAY", false);
            PendingIntent autoplayIntent = intent.getParcelableExtra("com.garrilia.mp3.lagu.sunda.offline.extra.AUTOPLAY_INTENT");
            download(fromUri, overwrite, autoplay, autoplayIntent);
        } else if (action.equals("com.garrilia.mp3.lagu.sunda.offline.AudioCache.action.DELETE")) {
            String fromUri = intent.getStringExtra("com.garrilia.mp3.lagu.sunda.offline.extra.FROM_URI");
            deleteCachedFile(fromUri);
        }
        return START_NOT_STICKY;
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // Returning true asks the system to call onRebind when a client binds again after all
        // clients had unbound.
        return true;
    }

    private boolean hasUnsavedChanges() {
        // Both stamps start at 0, so this is false until the first status change.
        return lastChangeTime > lastSaveTime;
    }

    private void startSaver(String fileKey, AudioCacheMap cacheMap) {
        // Skips a null or empty key, a missing map, or a key already being saved. The map is
        // registered under the key before the start, and the intent carries only the key.
        // ContextCompat.startForegroundService uses startForegroundService on Android O and later,
        // which requires the started service to call startForeground soon after.
        if (fileKey != null && fileKey.length() > 0 && cacheMap != null && !fileKey.equals(savingFile)) {
            Intent intent = new Intent(this, AudioCacheSaver.class);
            registerCacheMap(fileKey, cacheMap);
            intent.putExtra("com.garrilia.mp3.lagu.sunda.offline.extra.FILENAME", fileKey);
            savingFile = fileKey;
            ContextCompat.startForegroundService(this, intent);
        }
    }

    /**
     * If no map is registered for the key, an empty map becomes current and the file is loaded
     * from disk. Otherwise the registered map is reused with this service's listeners reattached.
     * When merge is true, the entries of the outgoing map are merged into it first.
     */
    private void selectFile(String fileKey, boolean merge) {
        // A registry miss means nothing is held in memory for this key yet.
        AudioCacheMap map = getCacheMap(fileKey);
        if (map == null) {
            cacheMap = new AudioCacheMap(mapListener);
            cacheMap.statusListener = statusBroadcaster;
            registerCacheMap(fileKey, cacheMap);
            // The loader's LOADED result for this key reaches AudioCacheLoaderReceiver after
            // currentFile has been set below. That receiver then calls selectFile(key, true) again
            // and this time finds the map registered here.
            loadFile(fileKey);
        } else {
            map.listener = mapListener;
            map.statusListener = statusBroadcaster;
            // The merge is skipped when the registered map is already the current one.
            if (merge && cacheMap != null && map != cacheMap) {
                map.mergeFrom(cacheMap);
            }
            cacheMap = map;
        }
        currentFile = fileKey;
    }

    /**
     * setStatus, setProgress and setDownloaded forward to the current map and do nothing once
     * onDestroy has cleared it.
     */
    public final void setStatus(String uri, CacheItem.CacheItemState status) {
        if (cacheMap != null) {
            cacheMap.setStatus(uri, status);
        }
    }

    public final void setProgress(String uri, int progress) {
        if (cacheMap != null) {
            cacheMap.setProgress(uri, progress);
        }
    }

    public final void setDownloaded(String uri, boolean downloaded) {
        if (cacheMap != null) {
            cacheMap.setDownloaded(uri, downloaded);
        }
    }

    /**
     * With no map this falls back to CacheItem.empty(), and isTracked, isCached and getPath below
     * fall back to false, false and "".
     */
    public final CacheItem getItem(String uri) {
        if (cacheMap != null) {
            return cacheMap.getItem(uri);
        }
        return CacheItem.empty();
    }

    public final boolean isTracked(String uri) {
        boolean tracked = false;
        if (cacheMap != null) {
            tracked = cacheMap.isTracked(uri);
        }
        return tracked;
    }

    public final boolean isCached(String uri) {
        boolean cached = false;
        if (cacheMap != null) {
            cached = cacheMap.isCached(uri);
        }
        return cached;
    }

    public final String getPath(String uri) {
        String path = "";
        if (cacheMap != null) {
            path = cacheMap.getPath(uri);
        }
        return path;
    }

    /**
     * The full path of a file in the cache folder, given its name as CacheItem.fileName keeps it.
     */
    public final String getCachedFilePath(String fileName) {
        // Joins the map's directory with the name; for example, directory "/data/cache" and
        // "a.mp3" give "/data/cache/a.mp3". Returns "" when there is no map.
        String path = "";
        if (cacheMap != null) {
            path = new File(cacheMap.getDirectory(), fileName).getAbsolutePath();
        }
        return path;
    }

    public final boolean deleteCachedFile(final String uri) {
        boolean deleting = false;
        if (cacheMap != null) {
            // Nothing is done, and false is returned, for a null or empty uri or when
            // ConnectionPolicy.canDownload() returns false.
            if (uri == null || uri.length() <= 0 || !ConnectionPolicy.canDownload()) {
            } else if (cacheMap.isCached(uri)) {
                final String path = cacheMap.getPath(uri);
                if (path != null && path.length() > 0) {
                    File file = new File(path);
                    // A file that is already gone is simply marked not downloaded and READY, with
                    // no DELETED broadcast.
                    if (file.exists()) {
                        FileDeleter deleter = new FileDeleter(new FileDeleter.DeleteCallback() {
                            @Override
                            public final void onResult(boolean result) {
                                // On success the entry reverts to not downloaded and READY before
                                // DELETED is sent, and on failure the entry is left as it was. The
                                // callback uses whichever map is current when it runs.
                                if (result) {
                                    cacheMap.setDownloaded(uri, false);
                                    cacheMap.setStatus(uri, CacheItem.CacheItemState.READY);
                                    broadcastDeleted(uri, path);
                                } else {
                                    broadcastErrorMessage(uri, getString(R.string.unable_to_delete_file, path));
                                }
                            }
                        });
                        deleter.execute(path);
                    } else {
                        cacheMap.setDownloaded(uri, false);
                        cacheMap.setStatus(uri, CacheItem.CacheItemState.READY);
                    }
                }
                deleting = true;
            }
        }
        return deleting;
    }

    boolean isPendingDownload(String uri) {
        // A null set stands for no pending downloads, because the set is dropped whenever it
        // empties.
        return pendingDownloads != null && uri != null && pendingDownloads.contains(uri);
    }

    public void cancelDownload(String uri) {
        // Only QUEUED or DOWNLOADING items are cancelled. The request is tagged with currentFile
        // and a timestamp, and the counters are updated when FileDownloaderReceiver gets CANCELLED
        // for the uri.
        if (cacheMap != null && uri != null && uri.length() > 0) {
            CacheItem.CacheItemState status = cacheMap.getStatus(uri);
            if (status == CacheItem.CacheItemState.QUEUED || status == CacheItem.CacheItemState.DOWNLOADING) {
                Intent intent = new Intent("com.garrilia.mp3.lagu.sunda.offline.FileDownloader.action.CANCEL", null, getApplicationContext(), FileDownloader.class);
                intent.putExtra("com.garrilia.mp3.lagu.sunda.offline.extra.FROM_URI", uri);
                intent.putExtra("com.garrilia.mp3.lagu.sunda.offline.extra.TIMESTAMP", System.currentTimeMillis());
                intent.putExtra("com.garrilia.mp3.lagu.sunda.offline.extra.AUDIO_CACHE_FILENAME", currentFile);
                startService(intent);
            }
        }
    }

    private void saveIfChanged() {
        // Only the current file is saved; maps of other files in the registry are left alone.
        if (hasUnsavedChanges()) {
            startSaver(currentFile, cacheMap);
        }
    }

    private void saveCache(String key) {
        // Saves the current map under the given key, which need not be currentFile.
        startSaver(key, cacheMap);
    }

    void loadFile(String key) {
        // A repeated request for the key already loading is dropped until a loader result clears
        // loadingFile. Unlike the saver, the loader is started as an ordinary service.
        if (key != null && key.length() > 0 && !key.equals(loadingFile)) {
            Intent intent = new Intent(this, AudioCacheLoader.class);
            intent.putExtra("com.garrilia.mp3.lagu.sunda.offline.extra.FILENAME", key);
            loadingFile = key;
            startService(intent);
            if (key.equals(queuedFile)) {
                queuedFile = "";
            }
        }
    }

    public void preload(String fileKey) {
        // Reads the flag that markNotFound writes; for example, key "x" checks "notfound_x" in the
        // "AudioCacheService" preferences. A flagged file, or the current file, is not loaded.
        if (fileKey.length() > 0) {
            boolean notFound = false;
            if (fileKey != null && fileKey.length() > 0) {
                SharedPreferences sharedPreferences = getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
                if (sharedPreferences != null) {
                    notFound = sharedPreferences.getBoolean("notfound_" + fileKey, false);
                }
            }
            if (notFound == false && !fileKey.equals(currentFile)) {
                // Loads the file so that it gets merged into the current map and then deleted
                Intent intent = new Intent(this, AudioCacheLoader.class);
                intent.putExtra("com.garrilia.mp3.lagu.sunda.offline.extra.FILENAME", fileKey);
                // MERGE_AND_DELETE makes AudioCacheLoaderReceiver merge the current map into the
                // loaded one and make that map current, then delete the file and flag it not
                // found.
                intent.putExtra("com.garrilia.mp3.lagu.sunda.offline.extra.MERGE_AND_DELETE", true);
                startService(intent);
            }
        }
    }


    public void switchFile(String fileKey) {
        // An empty key is ignored, and switching to the current file does nothing.
        if (fileKey.length() > 0) {
            if (cacheMap != null) {
                if (fileKey.equals(currentFile)) {
                } else {
                    // With a file already selected, its map is kept in the registry and saved
                    // under its own key, then the new file is selected without merging.
                    if (currentFile != null && currentFile.length() > 0) {
                        registerCacheMap(currentFile, cacheMap);
                        saveCache(currentFile);
                        selectFile(fileKey, false);
                    } else {
                        // With no file selected yet, the entries gathered so far are merged into
                        // the new file's map when one is already registered.
                        selectFile(fileKey, true);
                    }
                }
            } else {
                // After onDestroy has cleared the map, the file is selected afresh.
                selectFile(fileKey, false);
            }
        }
    }


    private NotificationCompat.Builder getNotificationBuilder() {
        // Built once and reused, so values set for one notification carry over: download() resets
        // the text but not a progress bar set by PROGRESS updates. The channel id matches the one
        // created in onCreate.
        if (notificationBuilder == null) {
            notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), "audio_cache")
                    .setContentTitle(getString(R.string.status_downloading))
                    .setCategory(Notification.CATEGORY_SERVICE)
                    .setSmallIcon(android.R.drawable.stat_sys_download)
                    .setTicker("")
                    .setOnlyAlertOnce(true)
                    .setOngoing(true)
                    .setShowWhen(false)
            ;
        }
        return notificationBuilder;
    }


    /**
     * URIs whose download was started or reported DOWNLOADING and has not ended. A URI in this set
     * makes download() return true without starting again.
     */
    private Set<String> pendingDownloads;

    private void addPendingDownload(String uri) {
        // Created on demand, and being a set it keeps one entry for a URI added twice.
        if (pendingDownloads == null) {
            pendingDownloads = new ArraySet<>();
        }
        pendingDownloads.add(uri);
    }

    /**
     * Wall-clock milliseconds of the last status change and of the last SAVED result, which
     * hasUnsavedChanges compares.
     */
    private long lastChangeTime;
    private long lastSaveTime;

    public final boolean downloadFile(String uri) {
        // A plain download, with no forced refetch and no autoplay.
        return download(uri, false, false, null);
    }

    public final boolean download(String uri, boolean force, boolean play, PendingIntent autoplayIntent) {
        // A URI already downloading returns true at once, before the map is even checked.
        if (isPendingDownload(uri)) {
            return true;
        }
        if (cacheMap != null) {
            if (uri != null && uri.length() > 0) {
                // Without force, a cached entry whose file still exists is only reset to READY and
                // announced as ALREADY_IN_CACHE. If the file is gone, the code falls through and
                // downloads it again.
                if (!force && cacheMap.isCached(uri)) {
                    String filename = cacheMap.getPath(uri);
                    if (new File(filename).exists()) {
                        cacheMap.setStatus(uri, CacheItem.CacheItemState.READY);
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction("com.garrilia.mp3.lagu.sunda.offline.AudioCache.broadcast.ALREADY_IN_CACHE");
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        broadcastIntent.putExtra("com.garrilia.mp3.lagu.sunda.offline.extra.FROM_URI", uri);
                        broadcastIntent.putExtra("com.garrilia.mp3.lagu.sunda.offline.extra.TO_PATH", filename);
                        broadcastManager.sendBroadcast(broadcastIntent);
                        return true;
                    }
                }
                // When ConnectionPolicy.canDownload() returns false nothing starts and false is
                // returned, as with no map or an empty uri.
                if (ConnectionPolicy.canDownload()) {
                    Notification notification = getNotificationBuilder()
                            .setContentText("")
                            .build();
                    // Every started download keeps the service in the foreground until it ends
                    activeDownloads++;
                    // Every PROGRESS update uses this same notification id, so each one replaces
                    // this notification.
                    startForeground(R.id.audio_download_notification, notification);
                    cacheMap.setStatus(uri, CacheItem.CacheItemState.QUEUED);
                    File dir = new File(cacheMap.getDirectory());
                    dir.mkdirs();
                    // The map derives the target path and stores it in the entry before the
                    // downloader starts, and the intent reads it back from the map.
                    String filename = cacheMap.createPath(uri);
                    cacheMap.setPath(uri, filename);
                    Intent intent = new Intent(this, FileDownloader.class);
                    intent.putExtra("com.garrilia.mp3.lagu.sunda.offline.extra.FROM_URI", uri);
                    intent.putExtra("com.garrilia.mp3.lagu.sunda.offline.extra.TO_PATH", cacheMap.getPath(uri));
                    intent.putExtra("com.garrilia.mp3.lagu.sunda.offline.extra.ACCEPT_HEADER", "audio/*");
                    intent.putExtra("com.garrilia.mp3.lagu.sunda.offline.extra.AUTOPLAY", play);
                    // Tags the download with the file selected now, and the receiver uses the tag
                    // to route the result even after a switch.
                    intent.putExtra("com.garrilia.mp3.lagu.sunda.offline.extra.AUDIO_CACHE_FILENAME", currentFile);
                    intent.putExtra("com.garrilia.mp3.lagu.sunda.offline.extra.TIMESTAMP", System.currentTimeMillis());
                    if (autoplayIntent != null) {
                        intent.putExtra("com.garrilia.mp3.lagu.sunda.offline.extra.AUTOPLAY_INTENT", autoplayIntent);
                    }
                    boolean overwrite = false;
                    intent.putExtra("com.garrilia.mp3.lagu.sunda.offline.extra.OVERWRITE", overwrite);
                    ArrayList<String> mimeTypes = new ArrayList<>();
                    mimeTypes.add("text/html");
                    intent.putStringArrayListExtra("com.garrilia.mp3.lagu.sunda.offline.extra.UNACCEPTABLE_MIME_TYPES", mimeTypes);
                    startService(intent);
                    // The URI is marked pending after the start, so a second download() for it
                    // returns early.
                    addPendingDownload(uri);
                    return true;
                }
            }
        }
        return false;
    }


    public class AudioCacheSaverReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Acts only on results for savingFile, so results for another key are ignored. Each of
            // SAVED, CANCELLED and ERROR clears savingFile so the key can be saved again, and
            // starts the load held in queuedFile.
            String action = intent.getAction();
            if ("com.garrilia.mp3.lagu.sunda.offline.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                String key = intent.getStringExtra("com.garrilia.mp3.lagu.sunda.offline.extra.FILENAME");
                if (key != null && key.equals(savingFile)) {
                    // Stamping when the save ends makes every change recorded before this moment
                    // count as saved.
                    lastSaveTime = System.currentTimeMillis();
                    broadcastCacheSaved(key);
                    savingFile = "";
                    if (queuedFile != null && queuedFile.length() > 0) {
                        loadFile(queuedFile);
                        queuedFile = "";
                    }
                }
            } else if ("com.garrilia.mp3.lagu.sunda.offline.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                String key = intent.getStringExtra("com.garrilia.mp3.lagu.sunda.offline.extra.FILENAME");
                if (key != null && key.equals(savingFile)) {
                    broadcastCancelled(key);
                    savingFile = "";
                    if (queuedFile != null && queuedFile.length() > 0) {
                        loadFile(queuedFile);
                        queuedFile = "";
                    }
                }
            } else if ("com.garrilia.mp3.lagu.sunda.offline.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                String key = intent.getStringExtra("com.garrilia.mp3.lagu.sunda.offline.extra.FILENAME");
                if (key != null && key.equals(savingFile)) {
                    broadcastError();
                    savingFile = "";
                    if (queuedFile != null && queuedFile.length() > 0) {
                        loadFile(queuedFile);
                        queuedFile = "";
                    }
                }
            }
        }
    }

    public class AudioCacheLoaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // The MERGE_AND_DELETE extra on the result picks between the preload path and the
            // plain load path.
            if ("com.garrilia.mp3.lagu.sunda.offline.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                String key = intent.getStringExtra("com.garrilia.mp3.lagu.sunda.offline.extra.FILENAME");
                if (key != null && key.length() > 0) {
                    boolean merge = intent.getBooleanExtra("com.garrilia.mp3.lagu.sunda.offline.extra.MERGE_AND_DELETE", false);
                    if (merge) {
                        // A merge is done only for a file other than the current one that has a
                        // map registered under its key.
                        if (!key.equals(currentFile)) {
                            AudioCacheMap map = getCacheMap(key);
                            if (map != null) {
                                if (map != null) {
                                    map.listener = mapListener;
                                    map.statusListener = statusBroadcaster;
                                    // The current map's entries are merged into the loaded map,
                                    // which becomes current and is registered under currentFile.
                                    if (map != cacheMap && cacheMap != null) {
                                        map.mergeFrom(cacheMap);
                                    }
                                    cacheMap = map;
                                    registerCacheMap(currentFile, cacheMap);
                                }
                                // The merged file is no longer needed
                                File file = getFileStreamPath(key);
                                // getFileStreamPath resolves the key inside the app's private
                                // files directory, and the file is deleted with a callback that
                                // ignores the result.
                                final String path = file.getAbsolutePath();
                                if (file.exists()) {
                                    FileDeleter deleter = new FileDeleter(new FileDeleter.DeleteCallback() {
                                        @Override
                                        public final void onResult(boolean result) {
                                        }
                                    });
                                    deleter.execute(path);
                                }
                                // The file is flagged so preload skips it, and it is dropped from
                                // the registry. Stamping lastChangeTime makes the next
                                // saveIfChanged write the merged map under currentFile.
                                markNotFound(AudioCacheService.this, key);
                                if (key.length() > 0 && cacheMaps != null) {
                                    cacheMaps.remove(key);
                                }
                                lastChangeTime = System.currentTimeMillis();
                                broadcastLoaded(key);
                            }
                        }
                    } else {
                        // A plain load is applied only if its file is still the current one.
                        if (key.equals(currentFile)) {
                            // selectFile(key, true) takes the map registered under the key and
                            // merges the in-memory map into it when the two differ.
                            selectFile(key, true);
                            if (key.equals(queuedFile)) {
                                queuedFile = "";
                            }
                            // The loaded entries count as a change, so they are written again on
                            // the next saveIfChanged.
                            lastChangeTime = System.currentTimeMillis();
                            broadcastLoaded(key);
                            loadingFile = "";
                        }
                    }
                }
            } else if ("com.garrilia.mp3.lagu.sunda.offline.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                String key = intent.getStringExtra("com.garrilia.mp3.lagu.sunda.offline.extra.FILENAME");
                if (key != null && key.equals(loadingFile)) {
                    broadcastCancelled(key);
                    loadingFile = "";
                }
            } else if ("com.garrilia.mp3.lagu.sunda.offline.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                String key = intent.getStringExtra("com.garrilia.mp3.lagu.sunda.offline.extra.FILENAME");
                boolean merge = intent.getBooleanExtra("com.garrilia.mp3.lagu.sunda.offline.extra.MERGE_AND_DELETE", false);
                // A missing file during a preload is flagged so later preloads skip it; otherwise
                // it is an error only when it matches the load in flight.
                if (merge) {
                    markNotFound(AudioCacheService.this, key);
                } else {
                    if (key != null && key.equals(loadingFile)) {
                        broadcastError();
                        loadingFile = "";
                    }
                }
            } else if ("com.garrilia.mp3.lagu.sunda.offline.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                String key = intent.getStringExtra("com.garrilia.mp3.lagu.sunda.offline.extra.FILENAME");
                boolean merge = intent.getBooleanExtra("com.garrilia.mp3.lagu.sunda.offline.extra.MERGE_AND_DELETE", false);
                // Errors during a preload are dropped without a broadcast.
                if (merge) {
                } else {
                    if (key != null && key.equals(loadingFile)) {
                        broadcastError();
                        loadingFile = "";
                    }
                }
            }
        }
    }

    // Remembers that the file is gone so it is not preloaded again
    private static void markNotFound(Context context, String key) {
        // apply writes the flag asynchronously, and preload reads it back under "notfound_" plus
        // the key.
        if (key != null && key.length() > 0) {
            SharedPreferences sharedPreferences = context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
            if (sharedPreferences != null) {
                SharedPreferences.Editor preferencesEditor = sharedPreferences.edit();
                if (preferencesEditor != null) {
                    preferencesEditor.putBoolean("notfound_" + key, true);
                    preferencesEditor.apply();
                }
            }
        }
    }

    public class FileDownloaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // current is true when the download was tagged with currentFile. Results for other
            // files are still handled when the uri is tracked in the current map, and DOWNLOADED
            // for another file is also passed to AudioCacheUpdater.
            String audioCacheFileName = intent.getStringExtra("com.garrilia.mp3.lagu.sunda.offline.extra.AUDIO_CACHE_FILENAME");
            boolean current = (audioCacheFileName != null && audioCacheFileName.equals(currentFile));
            if ("com.garrilia.mp3.lagu.sunda.offline.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                String fromUri = intent.getStringExtra("com.garrilia.mp3.lagu.sunda.offline.extra.FROM_URI");
                // Skipped for an empty uri, or for one that is neither current nor tracked.
                if (fromUri == null || fromUri.length() <= 0 || (!current && !cacheMap.isTracked(fromUri))) {
                } else {
                    String filename = intent.getStringExtra("com.garrilia.mp3.lagu.sunda.offline.extra.TO_PATH");
                    cacheMap.setStatus(fromUri, CacheItem.CacheItemState.DOWNLOADING);
                    // Re-adding keeps isPendingDownload true while the download runs, so
                    // download() does not start it again.
                    addPendingDownload(fromUri);
                    Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction("com.garrilia.mp3.lagu.sunda.offline.AudioCache.broadcast.DOWNLOADING");
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcastIntent.putExtra("com.garrilia.mp3.lagu.sunda.offline.extra.FROM_URI", fromUri);
                    broadcastIntent.putExtra("com.garrilia.mp3.lagu.sunda.offline.extra.TO_PATH", filename);
                    broadcastManager.sendBroadcast(broadcastIntent);
                }
            }
            if ("com.garrilia.mp3.lagu.sunda.offline.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                String fromUri = intent.getStringExtra("com.garrilia.mp3.lagu.sunda.offline.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    if (current || cacheMap.isTracked(fromUri)) {
                        String filename = intent.getStringExtra("com.garrilia.mp3.lagu.sunda.offline.extra.TO_PATH");
                        cacheMap.setDownloaded(fromUri, true);
                        cacheMap.setStatus(fromUri, CacheItem.CacheItemState.DOWNLOADED);
                        // A download for another cache file is played and reported once
                        // AudioCacheUpdater has saved it there (below).
                        boolean otherFile = !current && audioCacheFileName != null && !audioCacheFileName.isEmpty();
                        if (!otherFile && intent.getBooleanExtra("com.garrilia.mp3.lagu.sunda.offline.extra.AUTOPLAY", false)) {
                            PendingIntent play = intent.getParcelableExtra("com.garrilia.mp3.lagu.sunda.offline.extra.AUTOPLAY_INTENT");
                            if (play != null) {
                                try {
                                    play.send();
                                } catch (PendingIntent.CanceledException e) {
                                }
                            }
                        }
                        // Computed before the uri is removed from the pending set just below,
                        // since that removal would make isPendingDownload false.
                        boolean active = (current || isPendingDownload(fromUri));
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(fromUri);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        if (!otherFile) {
                            broadcastDownloaded(fromUri, filename);
                        }
                        // Only downloads counted as active lower the foreground count. The last
                        // one saves if changed, and stopForeground(true) also removes the
                        // notification.
                        if (active) {
                            activeDownloads--;
                            if (activeDownloads <= 0) {
                                activeDownloads = 0;
                                saveIfChanged();
                                stopForeground(true);
                            }
                        }
                    }
                    // Runs whether or not the uri is tracked in the current map.
                    if (!current) {
                        // The download belongs to another cache file, so that file is updated separately
                        String key = audioCacheFileName;
                        String uri = fromUri;
                        String path = intent.getStringExtra("com.garrilia.mp3.lagu.sunda.offline.extra.TO_PATH");
                        if (key != null && !key.isEmpty() && uri != null && !uri.isEmpty() && path != null && !path.isEmpty()) {
                            Intent updateIntent = new Intent("com.garrilia.mp3.lagu.sunda.offline.AudioCacheUpdater.action.SET_DOWNLOADED", null, getApplicationContext(), AudioCacheUpdater.class);
                            if (intent != null) {
                                // Copies every downloader extra, AUTOPLAY and AUTOPLAY_INTENT
                                // included, then overrides the cache file, key and path.
                                updateIntent.putExtras(intent.getExtras());
                            }
                            updateIntent.putExtra("com.garrilia.mp3.lagu.sunda.offline.extra.AUDIO_CACHE_FILENAME", key);
                            updateIntent.putExtra("com.garrilia.mp3.lagu.sunda.offline.extra.KEY", uri);
                            updateIntent.putExtra("com.garrilia.mp3.lagu.sunda.offline.extra.PATH", path);
                            // Started as a foreground service, as the saver is.
                            ContextCompat.startForegroundService(AudioCacheService.this, updateIntent);
                        }
                    }
                }
            } else if ("com.garrilia.mp3.lagu.sunda.offline.FileDownloader.broadcast.PROGRESS".equals(action)) {
                String fromUri = intent.getStringExtra("com.garrilia.mp3.lagu.sunda.offline.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 && (current || cacheMap.isTracked(fromUri))) {
                    // Byte counts are cast to int for the notification's progress bar.
                    long progress = intent.getLongExtra("com.garrilia.mp3.lagu.sunda.offline.extra.PROGRESS_BYTES", 0);
                    long total = intent.getLongExtra("com.garrilia.mp3.lagu.sunda.offline.extra.TOTAL_BYTES", 0);
                    // The notification text is the last path segment; for example,
                    // "/music/song.mp3" gives "song.mp3". A path with no separator is used whole,
                    // and a missing path gives "".
                    String title = "";
                    String path = intent.getStringExtra("com.garrilia.mp3.lagu.sunda.offline.extra.TO_PATH");
                    if (path != null) {
                        title = path;
                        int pos = title.lastIndexOf('/');
                        if (pos < 0) {
                            pos = title.lastIndexOf('\\');
                        }
                        if (pos >= 0) {
                            title = title.substring(pos + 1);
                        }
                    }
                    Notification notification = getNotificationBuilder()
                            .setContentText(title)
                            .setProgress((int) total, (int) progress, false)
                            .build();
                    // Uses the same id as the foreground notification, so the progress replaces
                    // its content.
                    notificationManager.notify(R.id.audio_download_notification, notification);
                }
            } else if ("com.garrilia.mp3.lagu.sunda.offline.FileDownloader.broadcast.CANCELLED".equals(action)) {
                String fromUri = intent.getStringExtra("com.garrilia.mp3.lagu.sunda.offline.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 && (current || cacheMap.isTracked(fromUri))) {
                    // A cancelled download ends like a finished one, but apart from the status
                    // change nothing is broadcast.
                    cacheMap.setStatus(fromUri, CacheItem.CacheItemState.CANCELLED);
                    boolean active = (current || isPendingDownload(fromUri));
                    if (active) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(fromUri);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            } else if ("com.garrilia.mp3.lagu.sunda.offline.FileDownloader.broadcast.ERROR".equals(action)) {
                String fromUri = intent.getStringExtra("com.garrilia.mp3.lagu.sunda.offline.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 && (current || cacheMap.isTracked(fromUri))) {
                    cacheMap.setStatus(fromUri, CacheItem.CacheItemState.ERROR);
                    // A non-empty ERROR_MESSAGE from the downloader is passed on; otherwise a
                    // generic error is sent.
                    String errorMessage = intent.getStringExtra("com.garrilia.mp3.lagu.sunda.offline.extra.ERROR_MESSAGE");
                    if (errorMessage != null && errorMessage.length() > 0) {
                        broadcastErrorMessage(errorMessage);
                    } else {
                        broadcastError();
                    }
                    boolean active = (current || isPendingDownload(fromUri));
                    if (active) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(fromUri);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            }
        }
    }

    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Handles results of AudioCacheUpdater, which is started for downloads tagged with
            // another file. SAVED plays the autoplay intent and reports DOWNLOADED, and ends the
            // download in the foreground count when the uri is still pending. CANCELLED and ERROR
            // only end pending downloads and send nothing.
            if ("com.garrilia.mp3.lagu.sunda.offline.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                String key = intent.getStringExtra("com.garrilia.mp3.lagu.sunda.offline.extra.KEY");
                if (key != null && key.length() > 0) {
                    String path = intent.getStringExtra("com.garrilia.mp3.lagu.sunda.offline.extra.PATH");
                    boolean autoplay = intent.getBooleanExtra("com.garrilia.mp3.lagu.sunda.offline.extra.AUTOPLAY", false);
                    if (autoplay) {
                        PendingIntent play = intent.getParcelableExtra("com.garrilia.mp3.lagu.sunda.offline.extra.AUTOPLAY_INTENT");
                        if (play != null) {
                            try {
                                play.send();
                            } catch (PendingIntent.CanceledException e) {
                            }
                        }
                    }
                    // A uri still pending here was not counted down by FileDownloaderReceiver,
                    // which removes a uri only when it is current or tracked, so this is where it
                    // ends.
                    if (isPendingDownload(key)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(key);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }

                        broadcastDownloaded(key, path);

                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    } else {
                        broadcastDownloaded(key, path);
                    }
                }
            } else if ("com.garrilia.mp3.lagu.sunda.offline.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                String key = intent.getStringExtra("com.garrilia.mp3.lagu.sunda.offline.extra.KEY");
                if (key != null && key.length() > 0 && isPendingDownload(key)) {
                    if (pendingDownloads != null) {
                        pendingDownloads.remove(key);
                        if (pendingDownloads.isEmpty()) {
                            pendingDownloads = null;
                        }
                    }
                    activeDownloads--;
                    if (activeDownloads <= 0) {
                        activeDownloads = 0;
                        saveIfChanged();
                        stopForeground(true);
                    }
                }
            } else if ("com.garrilia.mp3.lagu.sunda.offline.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                String key = intent.getStringExtra("com.garrilia.mp3.lagu.sunda.offline.extra.KEY");
                if (key != null && key.length() > 0 && isPendingDownload(key)) {
                    if (pendingDownloads != null) {
                        pendingDownloads.remove(key);
                        if (pendingDownloads.isEmpty()) {
                            pendingDownloads = null;
                        }
                    }
                    activeDownloads--;
                    if (activeDownloads <= 0) {
                        activeDownloads = 0;
                        saveIfChanged();
                        stopForeground(true);
                    }
                }
            }
        }
    }

    /**
     * These helpers send through the local manager with CATEGORY_DEFAULT, and SAVED, LOADED and
     * CANCELLED carry the cache file key in FILENAME.
     */
    void broadcastCacheSaved(String filename) {
        Intent intent = new Intent();
        intent.setAction("com.garrilia.mp3.lagu.sunda.offline.AudioCache.broadcast.SAVED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.garrilia.mp3.lagu.sunda.offline.extra.FILENAME", filename);
        broadcastManager.sendBroadcast(intent);
    }

    void broadcastLoaded(String filename) {
        Intent intent = new Intent();
        intent.setAction("com.garrilia.mp3.lagu.sunda.offline.AudioCache.broadcast.LOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.garrilia.mp3.lagu.sunda.offline.extra.FILENAME", filename);
        broadcastManager.sendBroadcast(intent);
    }

    void broadcastCancelled(String filename) {
        Intent intent = new Intent();
        intent.setAction("com.garrilia.mp3.lagu.sunda.offline.AudioCache.broadcast.CANCELLED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.garrilia.mp3.lagu.sunda.offline.extra.FILENAME", filename);
        broadcastManager.sendBroadcast(intent);
    }

    void broadcastError() {
        Intent intent = new Intent();
        intent.setAction("com.garrilia.mp3.lagu.sunda.offline.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.garrilia.mp3.lagu.sunda.offline.extra.FILE", "");
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Carries only the message; the overload below adds FILE, which callers here fill with the
     * uri.
     */
    void broadcastErrorMessage(String message) {
        Intent intent = new Intent();
        intent.setAction("com.garrilia.mp3.lagu.sunda.offline.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.garrilia.mp3.lagu.sunda.offline.extra.ERROR_MESSAGE", message);
        broadcastManager.sendBroadcast(intent);
    }

    void broadcastErrorMessage(String fileKey, String message) {
        Intent intent = new Intent();
        intent.setAction("com.garrilia.mp3.lagu.sunda.offline.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.garrilia.mp3.lagu.sunda.offline.extra.ERROR_MESSAGE", message);
        intent.putExtra("com.garrilia.mp3.lagu.sunda.offline.extra.FILE", fileKey);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * DELETED and DOWNLOADED carry the uri in FROM_URI and the file path in TO_PATH.
     */
    void broadcastDeleted(String uri, String path) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction("com.garrilia.mp3.lagu.sunda.offline.AudioCache.broadcast.DELETED");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra("com.garrilia.mp3.lagu.sunda.offline.extra.FROM_URI", uri);
        broadcastIntent.putExtra("com.garrilia.mp3.lagu.sunda.offline.extra.TO_PATH", path);
        broadcastManager.sendBroadcast(broadcastIntent);
    }

    void broadcastDownloaded(String uri, String path) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction("com.garrilia.mp3.lagu.sunda.offline.AudioCache.broadcast.DOWNLOADED");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra("com.garrilia.mp3.lagu.sunda.offline.extra.FROM_URI", uri);
        broadcastIntent.putExtra("com.garrilia.mp3.lagu.sunda.offline.extra.TO_PATH", path);
        broadcastManager.sendBroadcast(broadcastIntent);
    }

    /**
     * Sends the state as its enum name in STATUS and the uri in FILE, so receivers can restore the
     * state with valueOf.
     */
    void broadcastStatusChange(String uri, CacheItem.CacheItemState status) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction("com.garrilia.mp3.lagu.sunda.offline.AudioCache.broadcast.STATUS_CHANGE");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra("com.garrilia.mp3.lagu.sunda.offline.extra.STATUS", status.name());
        broadcastIntent.putExtra("com.garrilia.mp3.lagu.sunda.offline.extra.FILE", uri);
        broadcastManager.sendBroadcast(broadcastIntent);
    }
}
