/*
 * Keeps an in-memory audio cache map keyed by source URI, forwards every AudioCacheStore call to
 * it, and coordinates downloading, deleting, saving and loading that map. Requests arrive either
 * as start intents through onStartCommand or as direct calls through the binder from onBind.
 * Downloads, saves and loads are handed to the FileDownloader, AudioCacheSaver and
 * AudioCacheLoader services; their reply broadcasts come back to three receivers registered in
 * onCreate. The receivers update item state and rebroadcast under this service's own actions. The
 * saving and loading flags, their filenames and pendingFileName ensure a load requested during a
 * save runs only after the saver replies. A completed load replaces the whole map, and onDestroy
 * saves the map back to the last loaded filename.
 */
package com.syvatec.anjingkacili;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;

import java.io.File;
import java.util.ArrayList;

/**
 * Each store method checks cache for null and returns a neutral default (empty item, empty string,
 * false or Status.NONE) or does nothing, so calls arriving after onDestroy are harmless.
 */
public class AudioCacheService extends Service implements AudioCacheStore {

    /**
     * Actions understood by onStartCommand; START and SET_ITEM only get the service running.
     */
    public static final String START    = "com.syvatec.anjingkacili.AudioCache.action.START";
    public static final String SAVE_CACHE = "com.syvatec.anjingkacili.AudioCache.action.SAVE_CACHE";
    public static final String LOAD_CACHE = "com.syvatec.anjingkacili.AudioCache.action.LOAD_CACHE";
    public static final String SET_ITEM  = "com.syvatec.anjingkacili.AudioCache.action.SET_ITEM";
    public static final String DOWNLOAD  = "com.syvatec.anjingkacili.AudioCache.action.DOWNLOAD";
    public static final String DELETE    = "com.syvatec.anjingkacili.AudioCache.action.DELETE";

    // extras
    private static final String FROM_URI = "com.syvatec.anjingkacili.extra.FROM_URI";
    /**
     * Extra keys are shared with the helper services and with listeners of this service's
     * broadcasts, so a renamed key must change on both sides.
     */
    private static final String TO_PATH = "com.syvatec.anjingkacili.extra.TO_PATH";
    private static final String AUTOPLAY = "com.syvatec.anjingkacili.extra.AUTOPLAY";
    private static final String OVERWRITE = "com.syvatec.anjingkacili.extra.OVERWRITE";
    private static final String ACCEPT_HEADER = "com.syvatec.anjingkacili.extra.ACCEPT_HEADER";
    private static final String UNACCEPTABLE_MIME_TYPES = "com.syvatec.anjingkacili.extra.UNACCEPTABLE_MIME_TYPES";
    private static final String FILE = "com.syvatec.anjingkacili.extra.FILE";
    private static final String FILENAME = "com.syvatec.anjingkacili.extra.FILENAME";
    private static final String STATUS = "com.syvatec.anjingkacili.extra.STATUS";
    private static final String ERROR_MESSAGE = "com.syvatec.anjingkacili.extra.ERROR_MESSAGE";
    private static final String AUDIO_CACHE = "com.syvatec.anjingkacili.extra.AUDIO_CACHE";

    // broadcasts sent by this service
    private static final String AC_ALREADY_IN_CACHE = "com.syvatec.anjingkacili.AudioCache.broadcast.ALREADY_IN_CACHE";
    private static final String AC_ERROR = "com.syvatec.anjingkacili.AudioCache.broadcast.ERROR";
    private static final String AC_STATUS_CHANGE = "com.syvatec.anjingkacili.AudioCache.broadcast.STATUS_CHANGE";
    private static final String AC_DELETED = "com.syvatec.anjingkacili.AudioCache.broadcast.DELETED";
    private static final String AC_CANCELLED = "com.syvatec.anjingkacili.AudioCache.broadcast.CANCELLED";
    private static final String AC_DOWNLOADING = "com.syvatec.anjingkacili.AudioCache.broadcast.DOWNLOADING";
    private static final String AC_DOWNLOADED = "com.syvatec.anjingkacili.AudioCache.broadcast.DOWNLOADED";
    private static final String AC_SAVED = "com.syvatec.anjingkacili.AudioCache.broadcast.SAVED";
    private static final String AC_LOADED = "com.syvatec.anjingkacili.AudioCache.broadcast.LOADED";

    // broadcasts received from the downloader, saver and loader services
    private static final String FD_DOWNLOADED = "com.syvatec.anjingkacili.FileDownloader.broadcast.DOWNLOADED";
    private static final String FD_DOWNLOADING = "com.syvatec.anjingkacili.FileDownloader.broadcast.DOWNLOADING";
    private static final String FD_CANCELLED = "com.syvatec.anjingkacili.FileDownloader.broadcast.CANCELLED";
    private static final String FD_ERROR = "com.syvatec.anjingkacili.FileDownloader.broadcast.ERROR";
    /**
     * Saver and loader replies carry the FILENAME extra; the receivers compare it with
     * savingFileName or loadingFileName and ignore replies for any other file.
     */
    private static final String SAVER_SAVED = "com.syvatec.anjingkacili.AudioCacheSaver.broadcast.SAVED";
    private static final String SAVER_CANCELLED = "com.syvatec.anjingkacili.AudioCacheSaver.broadcast.CANCELLED";
    private static final String SAVER_ERROR = "com.syvatec.anjingkacili.AudioCacheSaver.broadcast.ERROR";
    private static final String LOADER_LOADED = "com.syvatec.anjingkacili.AudioCacheLoader.broadcast.LOADED";
    private static final String LOADER_CANCELLED = "com.syvatec.anjingkacili.AudioCacheLoader.broadcast.CANCELLED";
    private static final String LOADER_ERROR = "com.syvatec.anjingkacili.AudioCacheLoader.broadcast.ERROR";

    /**
     * Set only when a load completes. onDestroy saves to this name; while it stays empty,
     * startSave returns at once and nothing is saved.
     */
    String loadedFileName = "";
    /**
     * Holds a single deferred load. A second startLoad during the same save overwrites it, so only
     * the latest requested file is loaded afterwards.
     */
    String pendingFileName = "";

    /**
     * Replaced wholesale by the map parcelled back from AudioCacheLoader, and set to null in
     * onDestroy.
     */
    AudioCacheStore cache = new AudioCacheMap();
    @Override
    public final CacheItem getItem(String from_uri) { return (cache != null) ? cache.getItem(from_uri) : CacheItem.empty(); }
    @Override
    public final String getCacheDirectory() { return (cache != null) ? cache.getCacheDirectory() : ""; }

    private final Handler handler = new Handler();

    public AudioCacheService() {
        super();
    }

    // set status listener
    private StatusListener statusListener = null;
    /**
     * The external listener is kept here rather than on the map. The forwarding listener installed
     * on each map calls it, so it still receives events after a load swaps the map.
     */
    @Override
    public final void setStatusListener(StatusListener listener) { statusListener = listener; }

    // set methods
    @Override
    public final void setPriority(String from_uri, int priority) {
        // Like the other setters, this is silently ignored once onDestroy has cleared cache.
        if (cache != null) cache.setPriority(from_uri, priority);
    }
    @Override
    public final void setStatusWithPriority(String from_uri, int priority, CacheItem.Status status) {
        if (cache != null) cache.setStatusWithPriority(from_uri, priority, status);
    }
    @Override
    public final void setStatus(String from_uri, CacheItem.Status status) {
        if (cache != null) cache.setStatus(from_uri, status);
    }
    @Override
    public final void setPath(String from_uri, String to_path) {
        if (cache != null) cache.setPath(from_uri, to_path);
    }
    @Override
    public final  void setFlag(String from_uri, boolean flag) {
        if (cache != null) cache.setFlag(from_uri, flag);
    }

    /**
     * Returns true when a cached file already exists, in which case READY is set and
     * ALREADY_IN_CACHE is broadcast, or when a download was handed to FileDownloader. Returns
     * false for no cache, an empty URI, or no network. For example, overwrite=false with a cached
     * item whose file exists succeeds even offline.
     */
    public final boolean download(String from_uri, boolean overwrite, boolean autoplay) {
        if (cache == null) return false;
        if ( from_uri == null || from_uri.length() <= 0 ) return false;
        // A cached item whose file has gone from disk falls through here and is downloaded again.
        if (!overwrite && cache.isCached(from_uri)) {
            String to_path = cache.getPath(from_uri);
            File download = new File(to_path);
            if (download.exists()) {
                cache.setStatus(from_uri, CacheItem.Status.READY);
                Intent broadcast = new Intent();
                broadcast.setAction(AC_ALREADY_IN_CACHE);
                broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                broadcast.putExtra(FROM_URI,  from_uri);
                broadcast.putExtra(TO_PATH,   to_path);
                broadcast.putExtra(AUTOPLAY, autoplay);
                sendBroadcast(broadcast);
                return true;
            }
        }
        // The network check only decides whether the downloader is started; false means nothing
        // was queued and the status is left as it was.
        if (NetworkUtils.isAvailable()) {
            cache.setStatus(from_uri, CacheItem.Status.QUEUED);
            File dir = new File(cache.getCacheDirectory());
            // The cache directory is created so the downloader has somewhere to write; the mkdirs
            // result is not checked.
            dir.mkdirs();
            // The item's path is switched to the temp path before starting, and the downloader
            // receives that path back through getPath as TO_PATH.
            String temp_path = cache.getTempPath(from_uri);
            cache.setPath(from_uri, temp_path);

            Intent download = new Intent(AudioCacheService.this, FileDownloader.class);
            download.putExtra(FROM_URI,  from_uri);
            download.putExtra(TO_PATH,   cache.getPath(from_uri));
            download.putExtra(ACCEPT_HEADER, "audio/*");
            download.putExtra(AUTOPLAY, autoplay);
            // The downloader always receives OVERWRITE=false; the caller's overwrite only decides
            // whether the already-cached shortcut above is skipped.
            download.putExtra(OVERWRITE, false);
            ArrayList<String> mime_types = new ArrayList<String>();
            mime_types.add("text/html");
            download.putStringArrayListExtra(UNACCEPTABLE_MIME_TYPES, mime_types);
            startService(download);
            return true;
        }
        return false;
    }


    /**
     * Generic error with an empty FILE and no ERROR_MESSAGE, used whenever no specific message is
     * available.
     */
    final void broadcastError() {
        Intent broadcast = new Intent();
        broadcast.setAction(AC_ERROR);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(FILE, "");
        sendBroadcast(broadcast);
    }
    /**
     * The status travels as its enum name string under STATUS, with the URI under FILE.
     */
    final void broadcastStatusChange(String from_uri, CacheItem.Status status) {
        Intent broadcast = new Intent();
        broadcast.setAction(AC_STATUS_CHANGE);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(STATUS, status.name());
        broadcast.putExtra(FILE, from_uri);
        sendBroadcast(broadcast);
    }

    // get methods
    @Override
    public final boolean isLoaded(String from_uri)  { return (cache != null) ? cache.isLoaded(from_uri) : false; }
    @Override
    public final boolean isCached(String from_uri)  { return (cache != null) ? cache.isCached(from_uri) : false; }
    @Override
    public final CacheItem.Status getStatus(String from_uri)   { return (cache != null) ? cache.getStatus(from_uri)   : CacheItem.Status.NONE; }
    @Override
    public final String getPath(String from_uri) { return (cache != null) ? cache.getPath(from_uri) : "";}
    @Override
    public final String getFileName(String from_uri) { return (cache != null) ? cache.getFileName(from_uri) : "";}
    @Override
    public final String getTempPath(String from_uri) { return (cache != null) ? cache.getTempPath(from_uri) : "";}

    /**
     * Ignores an empty name, a missing cache, and a repeat of the file currently being saved.
     * Otherwise the whole map is passed as a parcelable extra, which requires cache to be an
     * AudioCacheMap.
     */
    final void startSave(String filename) {
        if (filename == null || filename.length() <= 0) return;
        if (cache == null) return;
        // Example: while "a.dat" is saving, startSave("a.dat") does nothing, but
        // startSave("b.dat") starts a second saver and replaces savingFileName, so any later reply
        // for "a.dat" is ignored.
        if (!filename.equals(savingFileName)) {
            Intent intent = new Intent(AudioCacheService.this, AudioCacheSaver.class);
            intent.putExtra(FILENAME, filename);
            intent.putExtra(AUDIO_CACHE, (AudioCacheMap)cache);
            // saving is set before the saver starts, so a startLoad arriving before the reply is
            // deferred through pendingFileName.
            saving = true;
            savingFileName = filename;
            startService(intent);
        }
    }

    /**
     * Starts an AudioCacheLoader unless a load of the same filename is already in flight. While a
     * save is in flight the filename waits as pendingFileName instead. If this filename was the
     * pending one, it is no longer pending once the load has started.
     */
    final void startLoad(String filename) {
        if ( filename == null || filename.length() <= 0 ) return;
        if ( cache == null ) return;
        // Deferring here keeps a load from replacing the map while the saver is still writing it
        // out; the saver receiver replays the pending name.
        if ( saving ) { pendingFileName = filename; return; }
        // A request for the file already loading is dropped. A different name starts another
        // loader and replaces loadingFileName, so replies for the earlier file are then ignored.
        if( !filename.equals( loadingFileName ) ) {
            Intent intent = new Intent( AudioCacheService.this, AudioCacheLoader.class );
            intent.putExtra( FILENAME, filename );
            loading = true;
            loadingFileName = filename;
            startService( intent );
            if ( filename.equals( pendingFileName ) ) pendingFileName = "";
        }
    }


    /**
     * Returns false when there is no cache, the URI is empty, no network is reported, or the item
     * is not cached. Otherwise it returns true at once. When the file exists, deletion runs in a
     * DeleteTask and the outcome arrives later as a DELETED or ERROR broadcast, unless the service
     * has been destroyed by then.
     */
    public final boolean deleteCachedFile(final String from_uri) {
        if (cache == null ) return false;
        if ( from_uri == null || from_uri.length() <= 0 ) return false;
        // The network check applies even though deletion is local; offline calls return false and
        // change nothing.
        if ( !NetworkUtils.isAvailable() ) return false;

        if (!cache.isCached(from_uri)) return false;

        final String path = cache.getPath(from_uri);
        // An empty stored path still returns true, with the item's state unchanged.
        if (path != null && path.length() > 0) {
            File file = new File(path);
            if (file.exists()) {
                DeleteTask task = new DeleteTask(new DeleteTask.DeleteCallback() {
                    @Override
                    public void onDeleted(boolean is_deleted) {
                        // The callback can run after onDestroy has set cache to null, and then it
                        // drops the result without broadcasting.
                        if (cache == null) return;
                        if (is_deleted) {
                            // A successful delete clears the cached flag but leaves the item in
                            // the map with status READY.
                            cache.setFlag(from_uri, false);
                            cache.setStatus(from_uri, CacheItem.Status.READY);
                            Intent deleted = new Intent();
                            deleted.setAction(AC_DELETED);
                            deleted.addCategory(Intent.CATEGORY_DEFAULT);
                            deleted.putExtra(FROM_URI, from_uri);
                            deleted.putExtra(TO_PATH, path);
                            sendBroadcast(deleted);
                        } else {
                            // send a broadcast
                            String error_msg = getString(R.string.unable_to_delete_file, path);
                            Intent error = new Intent();
                            error.setAction(AC_ERROR);
                            error.addCategory(Intent.CATEGORY_DEFAULT);
                            error.putExtra(ERROR_MESSAGE, error_msg);
                            error.putExtra(FILE, from_uri);
                            sendBroadcast(error);
                        }
                    }
                });
                task.execute(path);
            } else {
                // A file that is already gone is treated as deleted: same state change, but no
                // DELETED broadcast.
                cache.setFlag(from_uri, false);
                cache.setStatus(from_uri, CacheItem.Status.READY);
            }
        }
        return true;
    }

    /**
     * Saver and loader cancellations share this broadcast, which carries only the filename, so
     * listeners cannot tell a cancelled save from a cancelled load.
     */
    final void broadcastCancelled(String filename) {
        Intent ac_cancelled = new Intent();
        ac_cancelled.setAction(AC_CANCELLED);
        ac_cancelled.addCategory(Intent.CATEGORY_DEFAULT);
        ac_cancelled.putExtra( FILENAME, filename );
        sendBroadcast(ac_cancelled);
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Each bind gets a new binder that exposes this service as an AudioCacheStore.
        return new CacheBinder<AudioCacheStore>(this);
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // Returning true asks Android to call onRebind when clients bind again after all have
        // unbound.
        return true;
    }

    @Override
    public void onCreate() {
        // The field initializer normally supplies a map already; this replaces a missing map or
        // the shared EMPTY instance with a fresh one.
        if (cache == null || cache == AudioCacheMap.EMPTY)
            cache = new AudioCacheMap();

        // Each status change on the map becomes a STATUS_CHANGE broadcast and is then passed to
        // the external listener. The loader receiver installs the same forwarding on every loaded
        // map.
        cache.setStatusListener(new StatusListener() {
            @Override
            public void onStatusChanged(String from_uri, CacheItem.Status status) {
                broadcastStatusChange(from_uri, status);
                if (statusListener != null)
                    statusListener.onStatusChanged(from_uri, status);
            }
        });

        if (downloaderReceiver == null) {
            IntentFilter downloader_filter = new IntentFilter(FD_DOWNLOADED);
            downloader_filter.addAction(FD_DOWNLOADING);
            downloader_filter.addAction(FD_CANCELLED);
            downloader_filter.addAction(FD_ERROR);
            downloader_filter.addCategory(Intent.CATEGORY_DEFAULT);
            downloaderReceiver = new FileDownloaderReceiver();
            if (downloaderReceiver != null) {
                registerAppReceiver(downloaderReceiver, downloader_filter);
            }
        }

        if ( saverReceiver == null ) {
            IntentFilter saver_filter = new IntentFilter( SAVER_SAVED );
            saver_filter.addAction( SAVER_CANCELLED );
            saver_filter.addAction( SAVER_ERROR );
            saver_filter.addCategory( Intent.CATEGORY_DEFAULT );
            saverReceiver = new AudioCacheSaverReceiver();
            if (saverReceiver != null) {
                registerAppReceiver(saverReceiver, saver_filter);
                // The saving state is reset together with registering the saver receiver, so no
                // reply from an earlier instance is awaited.
                saving = false;
                savingFileName = "";
            }
        }

        if ( loaderReceiver == null ) {
            IntentFilter loader_filter = new IntentFilter( LOADER_LOADED );
            loader_filter.addAction( LOADER_CANCELLED );
            loader_filter.addAction( LOADER_ERROR );
            loader_filter.addCategory( Intent.CATEGORY_DEFAULT );
            loaderReceiver = new AudioCacheLoaderReceiver();
            if (loaderReceiver != null) {
                registerAppReceiver(loaderReceiver, loader_filter);
                loading = false;
                loadingFileName = "";
            }
        }

    }

    private void registerAppReceiver(BroadcastReceiver receiver, IntentFilter filter) {
        // From Android 13 a registration can declare its export state; RECEIVER_NOT_EXPORTED keeps
        // broadcasts from other apps from reaching these receivers.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            registerReceiver(receiver, filter);
        }
    }

    @Override
    public void onDestroy() {
        // The receivers are unregistered first, so replies from helpers still running after this
        // point are not handled here.
        if( downloaderReceiver != null ) {
            unregisterReceiver( downloaderReceiver );
            downloaderReceiver = null;
        }
        if( saverReceiver != null ) {
            unregisterReceiver( saverReceiver );
            saverReceiver = null;
            saving = false;
            savingFileName = "";
        }
        if (loaderReceiver != null) {
            unregisterReceiver( loaderReceiver );
            loaderReceiver = null;
            loading = false;
            loadingFileName = "";
        }

        // The saving state was cleared just above, so the duplicate check in startSave cannot
        // block this final save of the last loaded file. If no load ever completed, the name is
        // empty and nothing is saved.
        startSave(loadedFileName);

        // The forwarding listener is detached and cache dropped, so later store calls fall back to
        // the defaults.
        if( cache != null )
            cache.setStatusListener( null );
        cache = null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        final String action = intent.getAction();
        // Actions are matched with equals on the intent's action.
        if (action.equals(START)) {
            // nothing to do
        }
        else if (action.equals(SAVE_CACHE)) {
            String filename = intent.getStringExtra(FILENAME);
            // A missing or empty FILENAME falls back to this fixed default, and LOAD_CACHE below
            // uses the same default so a plain save and load meet on one file.
            if (filename == null || filename.length() == 0) filename = "com.syvatec.anjingkacili_cache.dat";
            startSave(filename);
        }
        else if (action.equals(LOAD_CACHE)) {
            String filename = intent.getStringExtra(FILENAME);
            if (filename == null || filename.length() == 0) filename = "com.syvatec.anjingkacili_cache.dat";
            startLoad(filename);
        }
        else if (action.equals(SET_ITEM)) {
            // nothing to do
        }
        else if (action.equals(DOWNLOAD)) {
            String from_uri = intent.getStringExtra(FROM_URI);
            // Both flags default to false when the extras are absent.
            boolean overwrite = intent.getBooleanExtra(OVERWRITE, false);
            boolean autoplay = intent.getBooleanExtra(AUTOPLAY, false);
            download(from_uri, overwrite, autoplay);
        }
        else if (action.equals(DELETE)) {
            String from_uri = intent.getStringExtra(FROM_URI);
            deleteCachedFile(from_uri);
        }
        // START_NOT_STICKY: if Android kills the service, it is not recreated until another start
        // intent arrives.
        return START_NOT_STICKY;
    }

    private FileDownloaderReceiver downloaderReceiver;
    /**
     * Every downloader event is first checked against the current map with isLoaded, so events for
     * URIs it does not report as loaded, such as items from a map replaced by a load, are ignored.
     * A matching event updates the item status and, for progress, completion and errors, is
     * rebroadcast under this service's own action.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if (FD_DOWNLOADING.equals(action)) {
                String from_uri = intent.getStringExtra(FROM_URI);
                if (from_uri == null || from_uri.length() <= 0 || !cache.isLoaded(from_uri)) return;
                String to_path = intent.getStringExtra(TO_PATH);
                cache.setStatus(from_uri, CacheItem.Status.DOWNLOADING);
                Intent broadcast = new Intent();
                broadcast.setAction(AC_DOWNLOADING);
                broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                broadcast.putExtra(FROM_URI,  from_uri);
                broadcast.putExtra(TO_PATH,   to_path);
                sendBroadcast(broadcast);
            }
            if (FD_DOWNLOADED.equals(action)) {
                String from_uri = intent.getStringExtra(FROM_URI);
                if (from_uri == null || from_uri.length() <= 0 || !cache.isLoaded(from_uri)) return;
                String to_path = intent.getStringExtra(TO_PATH);
                // The cached flag is set before the DOWNLOADED status, so anything reacting to the
                // status change already sees isCached as true.
                cache.setFlag(from_uri, true);
                cache.setStatus(from_uri, CacheItem.Status.DOWNLOADED);
                boolean autoplay = intent.getBooleanExtra(AUTOPLAY, false);
                Intent broadcast = new Intent();
                broadcast.setAction(AC_DOWNLOADED);
                broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                broadcast.putExtra(FROM_URI,  from_uri);
                broadcast.putExtra(TO_PATH,   to_path);
                broadcast.putExtra(AUTOPLAY, autoplay);
                sendBroadcast(broadcast);
            }
            else if (FD_CANCELLED.equals(action)) {
                String from_uri = intent.getStringExtra(FROM_URI);
                if (from_uri == null || from_uri.length() <= 0 || !cache.isLoaded(from_uri)) return;
                // A cancelled download only updates the status; this service sends no separate
                // broadcast for it.
                cache.setStatus(from_uri, CacheItem.Status.CANCELLED);
            }
            else if (FD_ERROR.equals(action)) {
                String from_uri = intent.getStringExtra(FROM_URI);
                if (from_uri == null || from_uri.length() <= 0 || !cache.isLoaded(from_uri)) return;
                cache.setStatus(from_uri, CacheItem.Status.ERROR);
                String error_msg = intent.getStringExtra(ERROR_MESSAGE);
                // Without a message the generic error is sent with an empty FILE; with one, the
                // URI is included so listeners know which item failed.
                if (error_msg == null || error_msg.length() <= 0) {
                    broadcastError();
                }
                else {
                    Intent error = new Intent();
                    error.setAction(AC_ERROR);
                    error.addCategory(Intent.CATEGORY_DEFAULT);
                    error.putExtra(ERROR_MESSAGE, error_msg);
                    error.putExtra(FILE, from_uri);
                    sendBroadcast(error);
                }
            }
        }
    }

    /**
     * Set by startSave and startLoad, cleared by the matching receiver or onDestroy. The filenames
     * start as "" in onCreate.
     */
    private boolean saving;
    private boolean loading;
    private String savingFileName;
    private String loadingFileName;

    private AudioCacheSaverReceiver saverReceiver;
    /**
     * Each outcome (saved, cancelled or error) ends the save the same way: it reports the result,
     * clears the saving state, then replays any load deferred by startLoad.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent ) {
            final String action = intent.getAction();
            if ( SAVER_SAVED.equals( action ) ) {
                String filename = intent.getStringExtra( FILENAME );
                if ( filename == null || !filename.equals( savingFileName ) ) return;

                Intent broadcast = new Intent();
                broadcast.setAction( AC_SAVED );
                broadcast.addCategory( Intent.CATEGORY_DEFAULT );
                broadcast.putExtra( FILENAME, filename );
                sendBroadcast(broadcast);
                // saving must be false before the pending load is replayed, otherwise startLoad
                // would defer it again.
                saving = false;
                savingFileName = "";
                if ( pendingFileName != null && pendingFileName.length() > 0 ) {
                    startLoad( pendingFileName );
                    // Cleared here as well because startLoad keeps the name when that file is
                    // already loading.
                    pendingFileName = "";
                }
            }
            else if ( SAVER_CANCELLED.equals(action) ) {
                String filename = intent.getStringExtra( FILENAME );
                if ( filename == null || !filename.equals(savingFileName) ) return;
                broadcastCancelled( filename );
                saving = false;
                savingFileName = "";
                if ( pendingFileName != null && pendingFileName.length() > 0 ) {
                    startLoad( pendingFileName );
                    pendingFileName = "";
                }
            }
            else if ( SAVER_ERROR.equals(action) ) {
                String filename = intent.getStringExtra( FILENAME );
                if ( filename == null || !filename.equals(savingFileName) ) return;
                broadcastError();
                saving = false;
                savingFileName = "";
                if ( pendingFileName != null && pendingFileName.length() > 0 ) {
                    startLoad( pendingFileName );
                    pendingFileName = "";
                }
            }
        }
    }

    private AudioCacheLoaderReceiver loaderReceiver;
    /**
     * Replies for files other than loadingFileName are ignored. A successful load swaps in the
     * parcelled map and records its filename for the save in onDestroy.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent ) {
            final String action = intent.getAction();
            if ( LOADER_LOADED.equals(action) ) {
                String filename = intent.getStringExtra( FILENAME );
                if ( filename == null || !filename.equals(loadingFileName) ) return;

                loadedFileName = filename;
                // The received map replaces the current one entirely, including any items or
                // statuses changed since the load started.
                cache = (AudioCacheMap) intent.getParcelableExtra( AUDIO_CACHE );
                // A load that completes on its own also satisfies a pending request for the same
                // file.
                if ( filename.equals(pendingFileName) ) pendingFileName = "";
                // The new map gets the same forwarding listener as in onCreate, so status
                // broadcasts and the external listener keep working after the swap.
                cache.setStatusListener(new StatusListener() {
                    @Override
                    public void onStatusChanged(String from_uri, CacheItem.Status status) {
                        broadcastStatusChange(from_uri, status);
                        if (statusListener != null)
                            statusListener.onStatusChanged(from_uri, status);
                    }
                });
                Intent broadcast = new Intent();
                broadcast.setAction( AC_LOADED );
                broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                broadcast.putExtra( FILENAME, filename );
                sendBroadcast(broadcast);
                loading = false;
                loadingFileName = "";
            }
            else if ( LOADER_CANCELLED.equals(action) ) {
                String filename = intent.getStringExtra( FILENAME );
                if ( filename == null || !filename.equals(loadingFileName) ) return;
                // A cancelled or failed load leaves the current map and loadedFileName unchanged.
                broadcastCancelled( filename );
                loading = false;
                loadingFileName = "";
            }
            else if ( LOADER_ERROR.equals(action) ) {
                String filename = intent.getStringExtra( FILENAME );
                if ( filename == null || !filename.equals(loadingFileName) ) return;
                broadcastError();
                loading = false;
                loadingFileName = "";
            }
        }
    }
}
