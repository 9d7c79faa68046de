/*
 * Keeps a cache of downloaded audio files in a bound Android service. The service passes each
 * store call on to its current AudioCacheMap and guards against the map being null. Downloads,
 * deletions and whole-cache saves and loads are handed to other services or tasks. Their result
 * broadcasts come back through three inner receivers, which update item state and re-announce each
 * outcome as package-scoped AudioCache broadcasts. switchFile chains a save of the loaded cache
 * file to a load of the new one through pendingFileName. onCreate must run before use, because it
 * builds the map and registers the receivers; onDestroy undoes both and drops the map.
 */
package com.selvavel.doaa_lfaraj;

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

public class AudioCacheService extends Service
    implements AudioCacheStore
  {
    /**
     * Path to load once the save that is running now reports back; switchFile sets it, and
     * startLoad or the LOADED handler clears it when that path's load begins or ends.
     */
    private           String                    pendingFileName  = "";
    /**
     * Path whose contents are in cache; only the LOADED handler sets it, and while it is empty
     * switchFile loads directly instead of saving first.
     */
    private           String                    loadedFileName   = "";
    /**
     * Current map; the LOADED handler replaces it and onDestroy sets it to null, so every
     * delegating method checks it and falls back to a default.
     */
    private           AudioCacheStore           cache            = new AudioCacheMap();
    /**
     * Outside listener; the status listener installed on the map forwards each change here after
     * broadcasting it.
     */
    private           StatusListener            listener         = null;
    /**
     * saving and savingFileName track the one save this service waits for: startSave skips a
     * second request for the same path, and the saver receiver only acts on a broadcast whose
     * FILENAME equals savingFileName.
     */
    private           boolean                   saving           = false;
    private           String                    savingFileName   = null;
    /**
     * The same bookkeeping for loads, used by startLoad and the loader receiver.
     */
    private           boolean                   loading          = false;
    private           String                    loadingFileName  = null;
    /**
     * Each receiver is created and registered once in onCreate and unregistered and nulled in
     * onDestroy, so a non-null field means it is registered.
     */
    private           FileDownloaderReceiver    downloaderReceiver = null;
    private           AudioCacheLoaderReceiver  loaderReceiver   = null;
    private           AudioCacheSaverReceiver   saverReceiver    = null;
    private final     Handler                   handler          = new Handler();

    /**
     * Returns CacheItem.empty() once onDestroy has dropped the map, so callers never get null from
     * here.
     */
    @Override
    public final CacheItem getItem (String key)
    {
      return (cache != null ? cache.getItem(key) : CacheItem.empty());
    }

    @Override
    public final String getCachePath ()
    { return (cache != null ? cache.getCachePath() : ""); }

    /**
     * Stores the listener on the service rather than on the map; the forwarding listener given to
     * each map reads this field at call time, so it also covers a map loaded later.
     */
    @Override
    public final void setListener (StatusListener listener)
    { this.listener = listener; }

    /**
     * Like the other setters below, this does nothing when the map is gone, with no error raised.
     */
    @Override
    public final void setProgress (final String key, final int progress)
    {
      if (cache != null) cache.setProgress(key, progress);
    }

    @Override
    public final void setItemState (String key, int progress, CacheItem.Status status)
    {
      if (cache != null) cache.setItemState(key, progress, status);
    }

    @Override
    public final void setItemStatus (String key, CacheItem.Status status)
    {
      if (cache != null) cache.setItemStatus(key, status);
    }

    @Override
    public final void setItemPath (String key, String path)
    {
      if (cache != null) cache.setItemPath(key, path);
    }

    @Override
    public final void setItemDownloaded (String key, boolean downloaded)
    {
      if (cache != null) cache.setItemDownloaded(key, downloaded);
    }

    @Override
    public final boolean hasItem (String key)
    { return (cache != null ? cache.hasItem(key) : false); }

    /**
     * Returns false for a null or empty key, a missing map or unavailable storage. Returns true
     * when the item is already on disk or when a download request has been handed to
     * FileDownloader; true does not mean the download has succeeded. Later progress arrives
     * through FileDownloaderReceiver.
     */
    public final boolean download (final String key, final boolean overwrite, final boolean autoplay)
    {
      if (cache == null || key == null || key.length() == 0)
        return (false); // cache not ready or key passed that is null or of zero-length
      // With overwrite off, an item counts as present only if the map marks it cached and its file
      // still exists; if the file has vanished, the code falls through to a fresh download.
      if (!overwrite) // no overwrite?
        if (cache.isCached(key)) // item in cache marked as cached?
          {
            final String toPath = cache.getFilePath(key); // current cached path
            final File   file   = new File(toPath);
            if (file.exists())
              {
                // Marks the existing file usable and tells listeners where it is, passing autoplay
                // on so a waiting player can start without a download.
                cache.setItemStatus(key, CacheItem.Status.READY); // now item is ready for use
                { // tell listeners the file is already cached
                  final Intent broadcastIntent = new Intent();
                  broadcastIntent.setAction("com.selvavel.doaa_lfaraj.AudioCache.broadcast.ALREADY_IN_CACHE");
                  broadcastIntent.addCategory("android.intent.category.DEFAULT");
                  broadcastIntent.putExtra("com.selvavel.doaa_lfaraj.extra.FROM_URI", key);
                  broadcastIntent.putExtra("com.selvavel.doaa_lfaraj.extra.TO_PATH", toPath);
                  broadcastIntent.putExtra("com.selvavel.doaa_lfaraj.extra.AUTOPLAY", autoplay);
                  sendAppBroadcast(broadcastIntent);
                }
                return (true); // already in cache at toPath
              }
          }
      if (!StorageHelper.isAvailable())
        return (false); // storage not available
      // Queued until the downloader sends its DOWNLOADING broadcast.
      cache.setItemStatus(key, CacheItem.Status.QUEUED); // queued for download
      final File destDir = new File(cache.getCachePath());
      // Makes sure the cache directory exists before a temp path inside it is handed out; the
      // result is ignored.
      destDir.mkdirs();
      final String toPath = cache.createTempPath(key);
      cache.setItemPath(key, toPath); // set current path to temporary cache file
      final Intent intent = new Intent(this, FileDownloader.class);
      intent.putExtra("com.selvavel.doaa_lfaraj.extra.FROM_URI", key);
      intent.putExtra("com.selvavel.doaa_lfaraj.extra.TO_PATH", cache.getFilePath(key)); // now tempPath
      intent.putExtra("com.selvavel.doaa_lfaraj.extra.ACCEPT_HEADER", "audio/*");
      intent.putExtra("com.selvavel.doaa_lfaraj.extra.AUTOPLAY", autoplay);
      intent.putExtra("com.selvavel.doaa_lfaraj.extra.OVERWRITE", false);
      final ArrayList<String> unacceptables = new ArrayList<String>();
      unacceptables.add("text/html");
      intent.putStringArrayListExtra("com.selvavel.doaa_lfaraj.extra.UNACCEPTABLE_MIME_TYPES", unacceptables);
      startService(intent);
      return (true);
    }

    @Override
    public final boolean isCached (final String key)
    { return (cache != null ? cache.isCached(key) : false); }

    /**
     * Error broadcast with an empty FILE extra, used when a save, a load or a download fails
     * without a message.
     */
    final void broadcastError ()
    {
      final Intent broadcastIntent = new Intent();
      broadcastIntent.setAction("com.selvavel.doaa_lfaraj.AudioCache.broadcast.ERROR");
      broadcastIntent.addCategory("android.intent.category.DEFAULT");
      broadcastIntent.putExtra("com.selvavel.doaa_lfaraj.extra.FILE", "");
      sendAppBroadcast(broadcastIntent);
    }

    /**
     * Sends the enum constant's name as the STATUS extra, so receivers compare it against
     * CacheItem.Status names.
     */
    final void broadcastStatus(String key, CacheItem.Status status)
    {
      final Intent broadcastIntent = new Intent();
      broadcastIntent.setAction("com.selvavel.doaa_lfaraj.AudioCache.broadcast.STATUS_CHANGE");
      broadcastIntent.addCategory("android.intent.category.DEFAULT");
      broadcastIntent.putExtra("com.selvavel.doaa_lfaraj.extra.STATUS", status.name());
      broadcastIntent.putExtra("com.selvavel.doaa_lfaraj.extra.FILE", key);
      sendAppBroadcast(broadcastIntent);
    }

    @Override
    public final CacheItem.Status getStatus (String key)
    { return (cache != null ? cache.getStatus(key) : CacheItem.Status.NONE); }

    @Override
    public final String getFilePath (final String key)
    { return (cache != null ? cache.getFilePath(key) : ""); }

    @Override
    public final String getFileName (final String key)
    { return (cache != null ? cache.getFileName(key) : ""); }

    @Override
    public final String createTempPath (final String key)
    { return (cache != null ? cache.createTempPath(key) : ""); }

    /**
     * Setting the package limits delivery to receivers inside this app.
     */
    private void sendAppBroadcast (Intent intent)
    {
      intent.setPackage(getPackageName());
      sendBroadcast(intent);
    }

    /**
     * From API 33 a runtime receiver must declare whether it is exported; RECEIVER_NOT_EXPORTED
     * keeps other apps' broadcasts out, and older versions use the plain call.
     */
    private void registerAppReceiver (BroadcastReceiver receiver, IntentFilter filter)
    {
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU)
        registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
      else
        registerReceiver(receiver, filter);
    }

    /**
     * Sends the whole map as a parcel to AudioCacheSaver. The cast assumes cache is an
     * AudioCacheMap, which holds because only AudioCacheMap instances are ever assigned to it. A
     * repeat request for the path already being saved is dropped.
     */
    private void startSave(String savePath)
    {
      if (savePath != null && savePath.length() > 0 && cache != null)
        if (!savePath.equals(savingFileName))
          {
            final Intent intent = new Intent(this, AudioCacheSaver.class);
            intent.putExtra("com.selvavel.doaa_lfaraj.extra.AUDIO_CACHE", (AudioCacheMap)cache);
            intent.putExtra("com.selvavel.doaa_lfaraj.extra.FILENAME", savePath);
            saving         = true;
            savingFileName = savePath;
            startService(intent);
          }
    }

    /**
     * Asks AudioCacheLoader to read a map from loadPath; the result replaces cache in
     * AudioCacheLoaderReceiver. A matching pendingFileName is cleared here so a later saver result
     * does not start the same load again.
     */
    final void startLoad(String loadPath)
    {
      if (loadPath != null && loadPath.length() > 0 && cache != null)
        if (!loadPath.equals(loadingFileName))
          {
            final Intent intent = new Intent(this, AudioCacheLoader.class);
            intent.putExtra("com.selvavel.doaa_lfaraj.extra.FILENAME", loadPath);
            loading         = true;
            loadingFileName = loadPath;
            startService(intent);
            if (loadPath.equals(pendingFileName))
              pendingFileName = "";
          }
    }

    /**
     * newPath must not be null. Case by case: with nothing loaded, the load starts at once; with a
     * different file loaded, for example loaded a.dat and new b.dat, pendingFileName becomes b.dat
     * and a.dat is saved, and the saver receiver then loads b.dat on SAVED, CANCELLED or ERROR;
     * with the same file loaded, any pending switch is dropped. An empty path does nothing.
     */
    public final void switchFile (final String newPath)
    {
      if (newPath.length() > 0)
        if (loadedFileName == null || loadedFileName.length() == 0)
          startLoad(newPath);
        else if (!newPath.equals(loadedFileName))
          {
            pendingFileName = newPath;
            startSave(loadedFileName);
          }
        else
          pendingFileName = "";
    }

    /**
     * Sends a CANCEL action to FileDownloader only for an item whose status is DOWNLOADING; the
     * item's status changes later, when the downloader's CANCELLED broadcast reaches
     * FileDownloaderReceiver.
     */
    public final void cancelDownload (String key)
    {
      if (cache == null || key == null || key.length() == 0)
        return; // nothing to do
      final CacheItem.Status status = cache.getStatus(key);
      if (status == CacheItem.Status.QUEUED)
        {
        } else if (status == CacheItem.Status.DOWNLOADING)
        {
          final Intent intent = new Intent("com.selvavel.doaa_lfaraj.FileDownloader.action.CANCEL", null, getApplicationContext(), FileDownloader.class);
          intent.putExtra("com.selvavel.doaa_lfaraj.extra.FROM_URI", key);
          startService(intent);
        }
    }

    /**
     * Returns true whenever the key was cached, even though deleting an existing file finishes
     * later on FileDeleteTask. The callback then resets the item and broadcasts DELETED, or
     * broadcasts an error with the path. If the file is already gone, the item is reset at once
     * and nothing is broadcast. Returns false for a bad key, a missing map, unavailable storage or
     * an item that is not cached.
     */
    public final boolean deleteCachedFile (final String key)
    {
      if (cache == null || key == null || key.length() == 0)
        return (false); // cache is not set or key is not valid
      if (!StorageHelper.isAvailable())
        return (false); // storage not available
      if (cache.isCached(key)) // is cached?
        { // yes
          final String path = cache.getFilePath(key);
          if (path != null && path.length() > 0)
            {
              final File file = new File(path);
              if (file.exists())
                new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
                    @Override
                    public void onResult (boolean deleted)
                    {
                      if (deleted)
                        { // the delegates check cache, which onDestroy may have cleared meanwhile
                          setItemDownloaded(key, false);
                          setItemStatus(key, CacheItem.Status.READY);
                          broadcastDeleted(key, path);
                        }
                      else
                        {
                          // The message takes the path as its format argument, and the broadcast
                          // carries the key as FILE.
                          final String errorMessage = getString(R.string.unable_to_delete_file, path);
                          broadcastError(key, errorMessage);
                        }
                    }
                }).execute(path);
              else
                {
                  // Direct map calls are fine here because this runs on the same call that checked
                  // cache at the top.
                  cache.setItemDownloaded(key, false);
                  cache.setItemStatus(key, CacheItem.Status.READY);
                }
            }
          return (true); // handled
        }
      return (false); // not handled since file not cached
    }

    /**
     * Shared by the saver and loader receivers; FILENAME carries the cache file path, not an item
     * key.
     */
    final void broadcastCancelled (String cancelledFile)
    {
      final Intent broadcastIntent = new Intent();
      broadcastIntent.setAction("com.selvavel.doaa_lfaraj.AudioCache.broadcast.CANCELLED");
      broadcastIntent.addCategory("android.intent.category.DEFAULT");
      broadcastIntent.putExtra("com.selvavel.doaa_lfaraj.extra.FILENAME", cancelledFile);
      sendAppBroadcast(broadcastIntent);
    }

    /**
     * Each bind gets a new ServiceBinder that wraps this instance, so a client can call the public
     * methods directly.
     */
    @Override
    public IBinder onBind(Intent intent)
    {
      return (new ServiceBinder<AudioCacheService>(this));
    }

    /**
     * Replaces a null map or the shared EMPTY map with a fresh one. It installs the listener that
     * turns each status change into a STATUS_CHANGE broadcast and then calls the outside listener.
     * It registers each receiver that is not yet registered and resets the matching saving or
     * loading state.
     */
    @Override
    public void onCreate()
    {
      if (cache == null || cache == AudioCacheMap.EMPTY)
        cache = new AudioCacheMap();
      cache.setListener(new StatusListener() {
          @Override
          public void onStatusChanged(String key, CacheItem.Status status)
          {
            broadcastStatus(key, status);
            if (AudioCacheService.this.listener != null)
              AudioCacheService.this.listener.onStatusChanged(key, status);
          }
      });
      if (downloaderReceiver == null)
        {
          final IntentFilter intentFilter = new IntentFilter("com.selvavel.doaa_lfaraj.FileDownloader.broadcast.DOWNLOADED");
          intentFilter.addAction("com.selvavel.doaa_lfaraj.FileDownloader.broadcast.DOWNLOADING");
          intentFilter.addAction("com.selvavel.doaa_lfaraj.FileDownloader.broadcast.CANCELLED");
          intentFilter.addAction("com.selvavel.doaa_lfaraj.FileDownloader.broadcast.ERROR");
          intentFilter.addCategory("android.intent.category.DEFAULT");
          downloaderReceiver = new FileDownloaderReceiver();
          if (downloaderReceiver != null)
            registerAppReceiver(downloaderReceiver, intentFilter);
        }
      if (saverReceiver == null)
        {
          final IntentFilter intentFilter = new IntentFilter("com.selvavel.doaa_lfaraj.AudioCacheSaver.broadcast.SAVED");
          intentFilter.addAction("com.selvavel.doaa_lfaraj.AudioCacheSaver.broadcast.CANCELLED");
          intentFilter.addAction("com.selvavel.doaa_lfaraj.AudioCacheSaver.broadcast.ERROR");
          intentFilter.addCategory("android.intent.category.DEFAULT");
          saverReceiver = new AudioCacheSaverReceiver();
          if (saverReceiver != null)
            {
              registerAppReceiver(saverReceiver, intentFilter);
              saving = false;
              savingFileName = "";
            }
        }
      if (loaderReceiver == null)
        {
          final IntentFilter intentFilter = new IntentFilter("com.selvavel.doaa_lfaraj.AudioCacheLoader.broadcast.LOADED");
          intentFilter.addAction("com.selvavel.doaa_lfaraj.AudioCacheLoader.broadcast.CANCELLED");
          intentFilter.addAction("com.selvavel.doaa_lfaraj.AudioCacheLoader.broadcast.ERROR");
          intentFilter.addCategory("android.intent.category.DEFAULT");
          loaderReceiver = new AudioCacheLoaderReceiver();
          if (loaderReceiver != null)
            {
              registerAppReceiver(loaderReceiver, intentFilter);
              loading = false;
              loadingFileName = "";
            }
        }
    }

    /**
     * Returning true makes Android call onRebind, not onBind, when clients bind again after all
     * have unbound.
     */
    @Override
    public boolean onUnbind (Intent intent)
    { return (true); }

    /**
     * The order matters here. Clearing savingFileName first keeps startSave's same-path check from
     * skipping the final save, and the save must start before cache is set to null, since
     * startSave needs the map to parcel it. Because the saver receiver is already unregistered,
     * this instance never sees that save's result.
     */
    @Override
    public void onDestroy()
    {
      if (downloaderReceiver != null)
        {
          unregisterReceiver(downloaderReceiver);
          downloaderReceiver = null;
        }
      if (saverReceiver != null)
        {
          unregisterReceiver(saverReceiver);
          saverReceiver = null;
          saving = false;
          savingFileName = "";
        }
      if (loaderReceiver != null)
        {
          unregisterReceiver(loaderReceiver);
          loaderReceiver = null;
          loading = false;
          loadingFileName = "";
        }
      startSave(loadedFileName);
      if (cache != null)
        cache.setListener(null);
      cache = null;
    }

    /**
     * START and SET_ITEM change nothing. SAVE_CACHE and LOAD_CACHE fall back to a fixed file name
     * when FILENAME is missing or empty, and DOWNLOAD and DELETE ignore the results of their
     * calls. The intent and its action are read without null checks.
     */
    @Override
    public int onStartCommand (Intent intent, int flags, int startId)
    {
      final String action = intent.getAction();
      if (action.equals("com.selvavel.doaa_lfaraj.AudioCache.action.START"))
        {
        }
      else if (action.equals("com.selvavel.doaa_lfaraj.AudioCache.action.SAVE_CACHE")) // save current cache
        {
          String savePath = intent.getStringExtra("com.selvavel.doaa_lfaraj.extra.FILENAME");
          if (savePath == null || savePath.length() == 0)
            savePath = "com.selvavel.doaa_lfaraj_cache.dat";
          startSave(savePath);
        }
      else if (action.equals("com.selvavel.doaa_lfaraj.AudioCache.action.LOAD_CACHE")) // load current cache
        {
          String loadPath = intent.getStringExtra("com.selvavel.doaa_lfaraj.extra.FILENAME");
          if (loadPath == null || loadPath.length() == 0)
            loadPath = "com.selvavel.doaa_lfaraj_cache.dat";
          startLoad(loadPath);
        }
      else if (action.equals("com.selvavel.doaa_lfaraj.AudioCache.action.SET_ITEM"))
        {
        }
      else if (action.equals("com.selvavel.doaa_lfaraj.AudioCache.action.DOWNLOAD")) // download or redownload a key
        {
          final String fromUri = intent.getStringExtra("com.selvavel.doaa_lfaraj.extra.FROM_URI");
          final boolean overwrite = intent.getBooleanExtra("com.selvavel.doaa_lfaraj.extra.OVERWRITE", false);
          final boolean autoplay = intent.getBooleanExtra("com.selvavel.doaa_lfaraj.extra.AUTOPLAY", false);
          download(fromUri, overwrite, autoplay);
        }
      else if (action.equals("com.selvavel.doaa_lfaraj.AudioCache.action.DELETE")) // delete file that already downloaded
        {
          String fromUri = intent.getStringExtra("com.selvavel.doaa_lfaraj.extra.FROM_URI");
          deleteCachedFile(fromUri);
        }
      // START_NOT_STICKY means Android does not recreate the service on its own after killing it.
      return (Service.START_NOT_STICKY);
    }

    /**
     * Reacts to FileDownloader broadcasts only for keys this map already holds, so downloads
     * started elsewhere are ignored; each outcome becomes a status change, and DOWNLOADING,
     * DOWNLOADED and ERROR also send an AudioCache broadcast.
     */
    public class FileDownloaderReceiver
      extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
          final String action = intent.getAction();
          if ("com.selvavel.doaa_lfaraj.FileDownloader.broadcast.DOWNLOADING".equals(action))
            {
              final String fromUri = intent.getStringExtra("com.selvavel.doaa_lfaraj.extra.FROM_URI");
              if (fromUri == null || fromUri.length() == 0 || !cache.hasItem(fromUri))
                return; // not my item
              final String toPath = intent.getStringExtra("com.selvavel.doaa_lfaraj.extra.TO_PATH");
              // TO_PATH is passed on as the downloader reported it, which is normally the temp
              // path set in download.
              cache.setItemStatus(fromUri, CacheItem.Status.DOWNLOADING);
              broadcastDownloading(fromUri, toPath);
            }
          if ("com.selvavel.doaa_lfaraj.FileDownloader.broadcast.DOWNLOADED".equals(action))
            {
              final String fromUri = intent.getStringExtra("com.selvavel.doaa_lfaraj.extra.FROM_URI");
              if (fromUri == null || fromUri.length() == 0 || !cache.hasItem(fromUri))
                return; // not my file
              final String toPath = intent.getStringExtra("com.selvavel.doaa_lfaraj.extra.TO_PATH");
              // The downloaded flag is set before the status moves to DOWNLOADED; autoplay is
              // passed through from the original request.
              cache.setItemDownloaded(fromUri, true);
              cache.setItemStatus(fromUri, CacheItem.Status.DOWNLOADED);
              final boolean autoplay = intent.getBooleanExtra("com.selvavel.doaa_lfaraj.extra.AUTOPLAY", false);
              broadcastDownloaded(fromUri, toPath, autoplay);
            }
          else if ("com.selvavel.doaa_lfaraj.FileDownloader.broadcast.CANCELLED".equals(action))
            {
              final String fromUri = intent.getStringExtra("com.selvavel.doaa_lfaraj.extra.FROM_URI");
              if (fromUri == null || fromUri.length() == 0 || !cache.hasItem(fromUri))
                return; // not my file
              // Only the item status changes here; the cancel broadcast in this class is kept for
              // cache files.
              cache.setItemStatus(fromUri, CacheItem.Status.CANCELLED);
            }
          else if ("com.selvavel.doaa_lfaraj.FileDownloader.broadcast.ERROR".equals(action))
            {
              final String fromUri = intent.getStringExtra("com.selvavel.doaa_lfaraj.extra.FROM_URI");
              if (fromUri == null || fromUri.length() == 0 || !cache.hasItem(fromUri))
                return; // not my file
              cache.setItemStatus(fromUri, CacheItem.Status.ERROR);
              // When the downloader supplies a message, it goes out in the FILE extra of the ERROR
              // broadcast; otherwise FILE is empty.
              final String errorMessage = intent.getStringExtra("com.selvavel.doaa_lfaraj.extra.ERROR_MESSAGE");
              if (errorMessage != null && errorMessage.length() > 0)
                {
                  final Intent broadcastIntent = new Intent();
                  broadcastIntent.setAction("com.selvavel.doaa_lfaraj.AudioCache.broadcast.ERROR");
                  broadcastIntent.addCategory("android.intent.category.DEFAULT");
                  broadcastIntent.putExtra("com.selvavel.doaa_lfaraj.extra.FILE", errorMessage);
                  sendAppBroadcast(broadcastIntent);
                }
              else
                broadcastError();
            }
        }
    }

    /**
     * Announces a finished delete; FROM_URI is the item key and TO_PATH the removed file.
     */
    void broadcastDeleted(final String key, final String filePath)
    {
      final Intent broadcastIntent = new Intent();
      broadcastIntent.setAction("com.selvavel.doaa_lfaraj.AudioCache.broadcast.DELETED");
      broadcastIntent.addCategory("android.intent.category.DEFAULT");
      broadcastIntent.putExtra("com.selvavel.doaa_lfaraj.extra.FROM_URI", key);
      broadcastIntent.putExtra("com.selvavel.doaa_lfaraj.extra.TO_PATH", filePath);
      sendAppBroadcast(broadcastIntent);
    }
    /**
     * Unlike the no-argument form, this one carries ERROR_MESSAGE and names the item key in FILE;
     * it is used when a delete fails.
     */
    void broadcastError(final String errorFile, final String errorMessage)
    {
      final Intent broadcastIntent = new Intent();
      broadcastIntent.setAction("com.selvavel.doaa_lfaraj.AudioCache.broadcast.ERROR");
      broadcastIntent.addCategory("android.intent.category.DEFAULT");
      broadcastIntent.putExtra("com.selvavel.doaa_lfaraj.extra.ERROR_MESSAGE", errorMessage);
      broadcastIntent.putExtra("com.selvavel.doaa_lfaraj.extra.FILE", errorFile);
      sendAppBroadcast(broadcastIntent);
    }
    void broadcastDownloading (final String fromUri, final String toPath)
    {
      final Intent broadcastIntent = new Intent();
      broadcastIntent.setAction("com.selvavel.doaa_lfaraj.AudioCache.broadcast.DOWNLOADING");
      broadcastIntent.addCategory("android.intent.category.DEFAULT");
      broadcastIntent.putExtra("com.selvavel.doaa_lfaraj.extra.FROM_URI", fromUri);
      broadcastIntent.putExtra("com.selvavel.doaa_lfaraj.extra.TO_PATH", toPath);
      sendAppBroadcast(broadcastIntent);
    }
    void broadcastDownloaded (final String fromUri, final String toPath, boolean autoplay)
    {
      final Intent broadcastIntent = new Intent();
      broadcastIntent.setAction("com.selvavel.doaa_lfaraj.AudioCache.broadcast.DOWNLOADED");
      broadcastIntent.addCategory("android.intent.category.DEFAULT");
      broadcastIntent.putExtra("com.selvavel.doaa_lfaraj.extra.FROM_URI", fromUri);
      broadcastIntent.putExtra("com.selvavel.doaa_lfaraj.extra.TO_PATH", toPath);
      broadcastIntent.putExtra("com.selvavel.doaa_lfaraj.extra.AUTOPLAY", autoplay);
      sendAppBroadcast(broadcastIntent);
    }
    /**
     * Acts only on a result whose FILENAME matches savingFileName. SAVED, CANCELLED and ERROR each
     * clear the saving state and then start any pending load, so a switch goes ahead even when the
     * save did not succeed.
     */
    public class AudioCacheSaverReceiver
      extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
          final String action = intent.getAction();
          if ("com.selvavel.doaa_lfaraj.AudioCacheSaver.broadcast.SAVED".equals(action))
            {
              final String savedFile = intent.getStringExtra("com.selvavel.doaa_lfaraj.extra.FILENAME");
              if (savedFile != null)
                if (savedFile.equals(savingFileName))
                  {
                    broadcastSaved(savedFile);
                    saving         = false;
                    savingFileName = "";
                    if (pendingFileName != null && pendingFileName.length() > 0)
                      {
                        startLoad(pendingFileName);
                        pendingFileName = "";
                      }
                  }
            }
          else if ("com.selvavel.doaa_lfaraj.AudioCacheSaver.broadcast.CANCELLED".equals(action))
            {
              final String cancelledFile = intent.getStringExtra("com.selvavel.doaa_lfaraj.extra.FILENAME");
              if (cancelledFile != null)
                if (cancelledFile.equals(savingFileName))
                  {
                    broadcastCancelled(cancelledFile);
                    saving         = false;
                    savingFileName = "";
                    if (pendingFileName != null && pendingFileName.length() > 0)
                      {
                        startLoad(pendingFileName);
                        pendingFileName = "";
                      }
                  }
            }
          else if ("com.selvavel.doaa_lfaraj.AudioCacheSaver.broadcast.ERROR".equals(action))
            {
              final String errorFile = intent.getStringExtra("com.selvavel.doaa_lfaraj.extra.FILENAME");
              if (errorFile != null)
                if (errorFile.equals(savingFileName))
                  {
                    broadcastError();
                    saving         = false;
                    savingFileName = "";
                    if (pendingFileName != null && pendingFileName.length() > 0)
                      {
                        startLoad(pendingFileName);
                        pendingFileName = "";
                      }
                  }
            }
        }
        /**
         * Announces the saved cache file path to the app.
         */
        final void broadcastSaved(final String savedFile)
        {
          final Intent broadcastIntent = new Intent();
          broadcastIntent.setAction("com.selvavel.doaa_lfaraj.AudioCache.broadcast.SAVED");
          broadcastIntent.addCategory("android.intent.category.DEFAULT");
          broadcastIntent.putExtra("com.selvavel.doaa_lfaraj.extra.FILENAME", savedFile);
          sendAppBroadcast(broadcastIntent);
        }
    }
    /**
     * Acts only on a result whose FILENAME matches loadingFileName. On LOADED it swaps in the map
     * from the parcel and records which file it came from; CANCELLED and ERROR leave cache and
     * loadedFileName as they were and just clear the loading state.
     */
    public class AudioCacheLoaderReceiver
      extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
          final String action = intent.getAction();
          if ("com.selvavel.doaa_lfaraj.AudioCacheLoader.broadcast.LOADED".equals(action))
            {
              final String loadedFile = intent.getStringExtra("com.selvavel.doaa_lfaraj.extra.FILENAME");
              if (loadedFile != null)
                if (loadedFile.equals(loadingFileName))
                  {
                    loadedFileName = loadedFile;
                    // The old map is replaced without removing its listener; only the new map is
                    // wired to broadcasts from now on.
                    cache = (AudioCacheMap)intent.getParcelableExtra("com.selvavel.doaa_lfaraj.extra.AUDIO_CACHE");
                    if (loadedFile.equals(pendingFileName))
                      pendingFileName = "";
                    // The new map gets the same forwarding listener that onCreate installs, so
                    // status changes keep reaching broadcasts and the outside listener.
                    cache.setListener(new StatusListener() {
                        @Override
                        public void onStatusChanged(String key, CacheItem.Status status)
                        {
                          broadcastStatus(key, status);
                          if (AudioCacheService.this.listener != null)
                            AudioCacheService.this.listener.onStatusChanged(key, status);
                        }
                  });
                    broadcastLoaded(loadedFile);
                    loading         = false;
                    loadingFileName = "";
                  }
            }
          else if ("com.selvavel.doaa_lfaraj.AudioCacheLoader.broadcast.CANCELLED".equals(action))
            {
              final String cancelledFile = intent.getStringExtra("com.selvavel.doaa_lfaraj.extra.FILENAME");
              if (cancelledFile != null)
                if (cancelledFile.equals(loadingFileName))
                  {
                    broadcastCancelled(cancelledFile);
                    loading         = false;
                    loadingFileName = "";
                  }
            }
          else if ("com.selvavel.doaa_lfaraj.AudioCacheLoader.broadcast.ERROR".equals(action))
            {
              final String errorFile = intent.getStringExtra("com.selvavel.doaa_lfaraj.extra.FILENAME");
              if (errorFile != null)
                if (errorFile.equals(loadingFileName))
                  {
                    broadcastError();
                    loading         = false;
                    loadingFileName = "";
                  }
            }
        }
        /**
         * Announces the loaded cache file path to the app.
         */
        final void broadcastLoaded(final String loadedFile)
        {
          final Intent broadcastIntent = new Intent();
          broadcastIntent.setAction("com.selvavel.doaa_lfaraj.AudioCache.broadcast.LOADED");
          broadcastIntent.addCategory("android.intent.category.DEFAULT");
          broadcastIntent.putExtra("com.selvavel.doaa_lfaraj.extra.FILENAME", loadedFile);
          sendAppBroadcast(broadcastIntent);
        }
    }

}
