/*
 * Keeps one current audio cache map and drives its loading, saving and file downloads by starting
 * AudioCacheLoader, AudioCacheSaver, FileDownloader and AudioCacheUpdater, then reacting to their
 * local broadcasts. Requests come through onStartCommand actions or the public methods; download
 * starts a downloader, records the key in pendingUrls and raises activeDownloadCount, which the
 * receivers lower on completion, cancellation or error, saving the cache and leaving the
 * foreground once it reaches zero. Status changes reported by the current map stamp
 * lastModifiedTime, and a finished save copies savingStartTime into lastSavedTime, so comparing
 * the two tells whether a save is due. A static registry, read through getCache, maps cache file
 * names to maps, and a non-empty pendingFileName is loaded once a running save ends.
 */
package com.Alravel.Sounds.Notification.Effects.Music.Ringtones;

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

/**
 * The public item accessors all delegate to currentCache and fall back to an empty string, false,
 * CacheItem.empty() or a no-op when it is null, as it is after onDestroy.
 */
public class AudioCacheService extends Service implements CacheOperations
{
	LocalBroadcastManager localBroadcastManager;
	/**
	 * Name of the cache file that currentCache belongs to; empty means none is selected. Receivers
	 * compare a downloader's AUDIO_CACHE_FILENAME extra with it to decide whether a reply belongs
	 * to this cache.
	 */
	String currentFileName = "";
	/**
	 * Name a running AudioCacheSaver was started for. startSaver refuses a second save of the same
	 * name while it is set, and saver broadcasts for any other name are ignored; every saver
	 * outcome clears it to "".
	 */
	private String savingFileName;
	/**
	 * Name a running AudioCacheLoader was started for; startLoader drops a request for the same
	 * name, and loader replies for other names change nothing outside the merge branch.
	 */
	private String loadingFileName;
	/**
	 * When non-empty, this name is loaded as soon as the running save ends, is cancelled or fails;
	 * startLoader clears it when it starts that name itself.
	 */
	private String pendingFileName = "";
	private AudioCacheSaverReceiver saverReceiver;
	private AudioCacheLoaderReceiver loaderReceiver;
	private FileDownloaderReceiver downloaderReceiver;
	AudioCacheMap currentCache;
	private NotificationManager notificationManager;
	private NotificationCompat.Builder notificationBuilder;
	/**
	 * Raised once for each downloader that download() starts. Each finish path lowers it and, at
	 * zero or below, clamps it to 0, saves if dirty and calls stopForeground(true).
	 */
	private int activeDownloadCount;
	/**
	 * Optional extra listener, called after the STATUS_CHANGE broadcast and skipped when null.
	 */
	private StatusListener statusListener;
	private AudioCacheUpdaterReceiver updaterReceiver;
	/**
	 * Millisecond timestamps; the cache counts as dirty while lastModifiedTime is greater than
	 * lastSavedTime.
	 */
	private long lastModifiedTime;
	private long lastSavedTime;
	/**
	 * Taken when a saver starts and copied into lastSavedTime when it reports SAVED.
	 */
	private long savingStartTime;
	/**
	 * Keys with a download in flight. Created lazily and set back to null whenever it empties, so
	 * null means nothing is pending.
	 */
	private Set<String> pendingUrls;
	/**
	 * Static, so it is shared by every instance and outlives the service. A ConcurrentHashMap
	 * rejects null keys and values, which is why registerCache checks both before touching it.
	 */
	private static Map<String, AudioCacheMap> cacheRegistry;

	/**
	 * Field initializers run before this body, so deleteListener is already set when it is passed
	 * here; the map gets no status listener until onCreate assigns one.
	 */
	public AudioCacheService()
	{
		currentCache = new AudioCacheMap(getMaxCacheSize(), deleteListener);
	}
	/**
	 * Attached to every map this service selects or merges. Each change marks the cache dirty,
	 * broadcasts STATUS_CHANGE with the status name and key, then forwards the same pair to
	 * statusListener.
	 */
	private StatusListener statusChangeListener = new StatusListener(){
			@Override
			public final void onStatusChanged(String key, CacheItem.CacheItemState status)
			{
				// the cache has changed since the last save
				lastModifiedTime = System.currentTimeMillis();
				Intent intent = new Intent();
				intent.setAction("com.Alravel.Sounds.Notification.Effects.Music.Ringtones.AudioCache.broadcast.STATUS_CHANGE");
				intent.addCategory(Intent.CATEGORY_DEFAULT);
				intent.putExtra("com.Alravel.Sounds.Notification.Effects.Music.Ringtones.extra.STATUS", status.name());
				intent.putExtra("com.Alravel.Sounds.Notification.Effects.Music.Ringtones.extra.FILE", key);
				// localBroadcastManager is only assigned in onCreate; the constructor's map gets
				// this listener only there, so that map cannot reach this line earlier.
				localBroadcastManager.sendBroadcast(intent);
				if (statusListener != null)
				{
					statusListener.onStatusChanged(key, status);
				}
			}
		};
	/**
	 * Given to each map the service uses; success becomes a DELETED broadcast, failure an ERROR
	 * broadcast whose localized message contains the path.
	 */
	private AudioCacheMap.DeleteResultListener deleteListener = new AudioCacheMap.DeleteResultListener(){
			@Override
			public final void onDeleteResult(String key, String path, boolean success)
			{

				if (success)
				{
					broadcastDeleted(key, path);
				} else
				{
					broadcastErrorMessage(key, getString(R.string.unable_to_delete_file, path));
				}
			}
		};

	/**
	 * Fixed capacity passed to every AudioCacheMap this service creates.
	 */
	static int getMaxCacheSize()
	{
		return (1024);
	}

	/**
	 * Called once per started downloader, so the count matches the decrements in the receivers;
	 * each call re-posts the same notification id as the foreground notification.
	 */
	private void showForegroundNotification(Notification notification)
	{
		activeDownloadCount++;
		startForeground(R.id.audio_download_notification, notification);
	}
	/**
	 * A non-null cache stores or replaces the entry for the name, while a null cache removes it; a
	 * null or empty name is ignored entirely. The registry is created on the first call with a
	 * usable name.
	 */
	public static void registerCache(String fileName, AudioCacheMap cache)
	{
		if ((fileName != null) && (fileName.length() > 0))
		{
			if (cacheRegistry == null)
			{
				cacheRegistry = new ConcurrentHashMap<>();
			}
			if (cacheRegistry != null)
			{
				if (cache != null)
				{
					cacheRegistry.put(fileName, cache);
				} else
				{
					cacheRegistry.remove(fileName);
				}
			}
		}
	}
	/**
	 * Reads the boolean "notfound_" plus the name from the private preferences file
	 * "AudioCacheService", defaulting to false. fileName must be non-null because length() is
	 * called first; an empty name returns false without reading.
	 */
	static boolean isMarkedNotFound(Context context, String fileName)
	{
		int length = fileName.length();
		boolean markedNotFound = false;
		if (length > 0)
		{
			SharedPreferences prefs = context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
			if (prefs != null)
			{
				markedNotFound = prefs.getBoolean("notfound_" + fileName, false);
			}
		}
		return (markedNotFound);
	}
	/**
	 * Registers the map under the name before starting the saver, so getCache finds it during the
	 * save. Example: two SAVE_CACHE requests for "a" in a row start one saver; the second is
	 * dropped until SAVED, CANCELLED or ERROR clears savingFileName.
	 */
	private void startSaver(String fileName, AudioCacheMap cache)
	{
		if ((fileName != null) && (fileName.length() > 0) && (cache != null) && (!fileName.equals(savingFileName)))
		{
			Intent intent = new Intent(this, AudioCacheSaver.class);
			registerCache(fileName, cache);
			intent.putExtra("com.Alravel.Sounds.Notification.Effects.Music.Ringtones.extra.FILENAME", fileName);
			savingFileName = fileName;
			savingStartTime = System.currentTimeMillis();
			// Started as a foreground service, which expects the saver to post its own foreground
			// notification promptly on newer Android versions.
			ContextCompat.startForegroundService(this, intent);
		}
	}
	/**
	 * Returns null for a null or empty name and before anything has been registered.
	 */
	public static AudioCacheMap getCache(String fileName)
	{
		if ((fileName != null) && (fileName.length() > 0) && (cacheRegistry != null))
		{
			return (cacheRegistry.get(fileName));
		}
		return (null);
	}
	/**
	 * Counterpart of isMarkedNotFound; apply() writes the flag to disk asynchronously, though
	 * later reads in this process already see it.
	 */
	private static void markNotFound(Context context, String fileName)
	{
		if ((fileName != null) && (fileName.length() > 0))
		{
			SharedPreferences prefs = context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
			if (prefs != null)
			{
				SharedPreferences.Editor editor = prefs.edit();
				if (editor != null)
				{
					editor.putBoolean("notfound_" + fileName, true);
					editor.apply();
				}
			}
		}
	}
	// save only when something changed since the last save
	private void saveCurrentCache()
	{
		// If currentFileName is empty, startSaver ignores the call, so no save happens.
		if (hasUnsavedChanges())
		{
			saveCache(currentFileName);
		}
	}
	/**
	 * Carries the same extras as DOWNLOADED under a different action, so listeners can tell that
	 * no download took place.
	 */
	private void broadcastAlreadyInCache(String key, String path)
	{
		Intent intent = new Intent();
		intent.setAction("com.Alravel.Sounds.Notification.Effects.Music.Ringtones.AudioCache.broadcast.ALREADY_IN_CACHE");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.Alravel.Sounds.Notification.Effects.Music.Ringtones.extra.FROM_URI", key);
		intent.putExtra("com.Alravel.Sounds.Notification.Effects.Music.Ringtones.extra.TO_PATH", path);
		localBroadcastManager.sendBroadcast(intent);
	}
	/**
	 * Example: a change at 1000, a save started at 1200 and another change at 1300; when SAVED
	 * arrives lastSavedTime becomes 1200, which is below 1300, so this still returns true.
	 */
	private boolean hasUnsavedChanges()
	{
		return (lastModifiedTime > lastSavedTime);
	}
	/**
	 * Built once on the "audio_cache" channel that onCreate creates on Android O and later, then
	 * reused; setContentText("") in download clears the previous file name, while a progress bar
	 * set by a PROGRESS broadcast stays on the builder.
	 */
	private NotificationCompat.Builder getNotificationBuilder()
	{
		if (notificationBuilder == null)
		{
			notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), "audio_cache")
				.setContentTitle(getString(R.string.status_downloading))
				.setCategory(Notification.CATEGORY_SERVICE)
				.setSmallIcon(android.R.drawable.stat_sys_download)
				.setTicker("")
				.setOnlyAlertOnce(true)
				.setOngoing(true)
				.setShowWhen(false);
		}
		return (notificationBuilder);
	}
	/**
	 * ArraySet ignores duplicates, so a key is recorded once however often it is added.
	 */
	private void addPendingUrl(String key)
	{
		if (pendingUrls == null)
		{
			pendingUrls = new ArraySet<>();
		}
		pendingUrls.add(key);
	}

	/**
	 * Always saves currentCache; since startSaver registers it under the given name, any other map
	 * registered under that name is replaced.
	 */
	final void saveCache(String fileName)
	{
		startSaver(fileName, currentCache);
	}
	/**
	 * These setters do nothing when currentCache is null, for example after onDestroy.
	 */
	public final void setItemProgress(String key, int progress)
	{
		if (currentCache != null)
		{
			currentCache.setProgress(key, progress);
		}
	}
	public final void setItemStateWithProgress(String key, int progress, CacheItem.CacheItemState status)
	{
		if (currentCache != null)
		{
			currentCache.setStateWithProgress(key, progress, status);
		}
	}
	public final void setItemState(String key, CacheItem.CacheItemState status)
	{
		if (currentCache != null)
		{
			currentCache.setState(key, status);
		}
	}
	final void broadcastDownloaded(String key, String path)
	{
		Intent intent = new Intent();
		intent.setAction("com.Alravel.Sounds.Notification.Effects.Music.Ringtones.AudioCache.broadcast.DOWNLOADED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.Alravel.Sounds.Notification.Effects.Music.Ringtones.extra.FROM_URI", key);
		intent.putExtra("com.Alravel.Sounds.Notification.Effects.Music.Ringtones.extra.TO_PATH", path);
		localBroadcastManager.sendBroadcast(intent);
	}
	/**
	 * Without a registered map for the name, a fresh empty map is created, wired, registered and
	 * filled by a loader; the LOADED reply then calls this again and finds the registered map.
	 * With one, it is wired to this service and becomes current.
	 */
	final void selectCache(String fileName, boolean releaseOldCache)
	{
		AudioCacheMap cache = getCache(fileName);
		if (cache == null)
		{
			currentCache = new AudioCacheMap(getMaxCacheSize(), deleteListener);
			currentCache.statusListener = statusChangeListener;
			registerCache(fileName, currentCache);
			startLoader(fileName);
		} else
		{
			cache.deleteListener = deleteListener;
			cache.statusListener = statusChangeListener;
			// Skipped when the registered map is already current, so a map is never released into
			// itself; the old map is handed to release only when the caller asks for it.
			if ((releaseOldCache) && (currentCache != null) && (cache != currentCache))
			{
				cache.release(currentCache);
			}
			currentCache = cache;
		}
		// The LOADED handler acts only on a name equal to currentFileName, so this must be set for
		// the loader's reply to be applied.
		currentFileName = fileName;
	}
	/**
	 * Returns true without any side effect if the key is already pending, so repeated requests add
	 * no notification or count. The notification is posted and activeDownloadCount raised only
	 * when a downloader is started.
	 */
	public final boolean download(String key, boolean overwrite, boolean autoplay, PendingIntent autoplayIntent)
	{
		if (isPendingDownload(key))
		{
			return (true);
		}
		// Falls through to false for a null or empty key, with no current cache, or when
		// AutoDownloadPolicy forbids a needed download.
		if ((currentCache != null) && (key != null) && (key.length() > 0))
		{
			// A download is needed when overwrite is set, the key is not flagged cached, or no
			// file exists at its path; a key flagged cached whose file is missing is downloaded
			// again.
			if ((overwrite) || (!currentCache.isCached(key)) || (!new File(currentCache.getFilePath(key)).exists()))
			{
				// only if downloading is currently allowed
				if (AutoDownloadPolicy.isAllowed())
				{
					// Posting the notification also raises activeDownloadCount, which the
					// downloader's final broadcast lowers again.
					showForegroundNotification(getNotificationBuilder().setContentText("").build());
					currentCache.setState(key, CacheItem.CacheItemState.QUEUED);
					// create the download directory if needed
					new File(currentCache.getDirectory()).mkdirs();
					// The path is allocated and stored before the intent is built, so TO_PATH is
					// read back from the map after setPath.
					String path = currentCache.allocatePath(key);
					currentCache.setPath(key, path);
					Intent intent = new Intent(AudioCacheService.this, FileDownloader.class);
					intent.putExtra("com.Alravel.Sounds.Notification.Effects.Music.Ringtones.extra.FROM_URI", key);
					intent.putExtra("com.Alravel.Sounds.Notification.Effects.Music.Ringtones.extra.TO_PATH", currentCache.getFilePath(key));
					intent.putExtra("com.Alravel.Sounds.Notification.Effects.Music.Ringtones.extra.ACCEPT_HEADER", "audio/*");
					intent.putExtra("com.Alravel.Sounds.Notification.Effects.Music.Ringtones.extra.AUTOPLAY", autoplay);
					// Lets FileDownloaderReceiver recognize this download even after another cache
					// file has been selected.
					intent.putExtra("com.Alravel.Sounds.Notification.Effects.Music.Ringtones.extra.AUDIO_CACHE_FILENAME", currentFileName);
					intent.putExtra("com.Alravel.Sounds.Notification.Effects.Music.Ringtones.extra.TIMESTAMP", System.currentTimeMillis());
					if (autoplayIntent != null)
					{
						intent.putExtra("com.Alravel.Sounds.Notification.Effects.Music.Ringtones.extra.AUTOPLAY_INTENT", autoplayIntent);
					}
					// The overwrite argument only decides whether a download starts; the
					// downloader always receives OVERWRITE false.
					intent.putExtra("com.Alravel.Sounds.Notification.Effects.Music.Ringtones.extra.OVERWRITE", false);
					ArrayList<String> mimeTypes = new ArrayList<>();
					mimeTypes.add("text/html");
					intent.putStringArrayListExtra("com.Alravel.Sounds.Notification.Effects.Music.Ringtones.extra.UNACCEPTABLE_MIME_TYPES", mimeTypes);
					startService(intent);
					// Recorded after the downloader starts; a repeat request for the same key
					// returns true at the top without starting another.
					addPendingUrl(key);
					return (true);
				}
			} else
			{
				// The file is already present, so no downloader is started and nothing is counted.
				currentCache.setState(key, CacheItem.CacheItemState.READY);
				// Reports the stored path without touching activeDownloadCount or pendingUrls.
				broadcastAlreadyInCache(key, currentCache.getFilePath(key));
				return (true);
			}
		}
		return (false);
	}
	public final String getCacheDirectory()
	{
		String directory = "";
		if (currentCache != null)
		{
			directory = currentCache.getDirectory();
		}
		return (directory);
	}
	/**
	 * Uses a plain startService, unlike the saver's foreground start; a request for the name
	 * already loading is dropped, and starting the pending name clears pendingFileName.
	 */
	final void startLoader(String fileName)
	{
		if ((fileName != null) && (fileName.length() > 0))
		{
			if (!fileName.equals(loadingFileName))
			{
				Intent intent = new Intent(this, AudioCacheLoader.class);
				intent.putExtra("com.Alravel.Sounds.Notification.Effects.Music.Ringtones.extra.FILENAME", fileName);
				loadingFileName = fileName;
				startService(intent);
				if (fileName.equals(pendingFileName))
				{
					pendingFileName = "";
				}
			}
		}
	}
	/**
	 * Sent both from deleteListener and from the callback in deleteCachedFile.
	 */
	final void broadcastDeleted(String key, String path)
	{
		Intent intent = new Intent();
		intent.setAction("com.Alravel.Sounds.Notification.Effects.Music.Ringtones.AudioCache.broadcast.DELETED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.Alravel.Sounds.Notification.Effects.Music.Ringtones.extra.FROM_URI", key);
		intent.putExtra("com.Alravel.Sounds.Notification.Effects.Music.Ringtones.extra.TO_PATH", path);
		localBroadcastManager.sendBroadcast(intent);
	}
	public final void setItemFlag(String key, boolean cached)
	{
		if (currentCache != null)
		{
			currentCache.setFlag(key, cached);
		}
	}
	/**
	 * Sends an empty FILE extra and no ERROR_MESSAGE, for errors where neither a key nor a message
	 * is at hand.
	 */
	final void broadcastError()
	{
		Intent intent = new Intent();
		intent.setAction("com.Alravel.Sounds.Notification.Effects.Music.Ringtones.AudioCache.broadcast.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.Alravel.Sounds.Notification.Effects.Music.Ringtones.extra.FILE", "");
		localBroadcastManager.sendBroadcast(intent);
	}
	final void broadcastErrorMessage(String key, String errorMessage)
	{
		Intent intent = new Intent();
		intent.setAction("com.Alravel.Sounds.Notification.Effects.Music.Ringtones.AudioCache.broadcast.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.Alravel.Sounds.Notification.Effects.Music.Ringtones.extra.ERROR_MESSAGE", errorMessage);
		intent.putExtra("com.Alravel.Sounds.Notification.Effects.Music.Ringtones.extra.FILE", key);
		localBroadcastManager.sendBroadcast(intent);
	}
	/**
	 * A null key or a null set both give false.
	 */
	final boolean isPendingDownload(String key)
	{
		return ((pendingUrls != null) && (key != null) && (pendingUrls.contains(key)));
	}
	/**
	 * Stops using the named cache as the current one. It stays registered, so a save of it that
	 * is under way still finds it.
	 */
	final void closeCache(String fileName)
	{
		if ((fileName != null) && (fileName.equals(currentFileName)) && (currentCache != null))
		{
			// Detaching the listeners stops the map from broadcasting or marking this service
			// dirty; currentCache itself still points at the map.
			currentCache.statusListener = null;
			currentCache.deleteListener = null;
			currentFileName = "";
		}
	}
	/**
	 * Same as download with overwrite, autoplay and the autoplay intent all off.
	 */
	public final boolean downloadNoOverwrite(String key)
	{
		return (download(key, false, false, null));
	}
	/**
	 * Returns true whenever the key is flagged cached and deleting is allowed, even if the path is
	 * empty or the delete later fails; the outcome arrives as a DELETED or ERROR broadcast.
	 * Returns false with no cache, an empty key, a forbidden delete or a key that is not cached.
	 */
	public final boolean deleteCachedFile(final String fileName)
	{
		if ((currentCache != null) && (fileName != null) && (fileName.length() > 0))
		{
			if (AutoDownloadPolicy.isAllowed())
			{
				boolean isCached = currentCache.isCached(fileName);
				if (isCached)
				{
					final String path = currentCache.getFilePath(fileName);
					if ((path != null) && (path.length() > 0))
					{
						if (new File(path).exists())
						{
							// The callback, not the return value, reports the result; the cached
							// flag is cleared only when the delete succeeded.
							new FileDeleteTask(new FileDeleteTask.DeleteCallback(){
									@Override
									public final void onResult(boolean success)
									{
										if (success)
										{
											currentCache.setFlag(fileName, false);
											currentCache.setState(fileName, CacheItem.CacheItemState.READY);
											broadcastDeleted(fileName, path);
										} else
										{
											broadcastErrorMessage(fileName, getString(R.string.unable_to_delete_file, path));
										}
									}
								}).execute(path);
						} else
						{
							// file doesn't exist, so say it is deleted
							currentCache.setFlag(fileName, false);
							// Unlike a real deletion, this branch sends no DELETED broadcast.
							currentCache.setState(fileName, CacheItem.CacheItemState.READY);
						}
					}
					return (true);
				}
			}
		}
		return (false);
	}
	public final CacheItem getItem(String key)
	{
		if (currentCache != null)
		{
			return (currentCache.getItem(key));
		}
		return (CacheItem.empty());
	}
	public final boolean isItemKnown(String key)
	{
		if (currentCache != null)
		{
			return (currentCache.contains(key));
		}
		return (false);
	}
	public final boolean isCached(String key)
	{
		if (currentCache != null)
		{
			return (currentCache.isCached(key));
		}
		return (false);
	}
	public final String getFilePath(String key)
	{
		if (currentCache != null)
		{
			return (currentCache.getFilePath(key));
		}
		return ("");
	}
	public final String getItemKey(String url)
	{
		if (currentCache != null)
		{
			return (currentCache.getItemKey(url));
		}
		return ("");
	}
	/**
	 * Sent after a normal load of the current file and after a successful merge, with the loaded
	 * file's name.
	 */
	final void broadcastLoaded(String fileName)
	{
		Intent intent = new Intent();
		intent.setAction("com.Alravel.Sounds.Notification.Effects.Music.Ringtones.AudioCache.broadcast.LOADED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.Alravel.Sounds.Notification.Effects.Music.Ringtones.extra.FILENAME", fileName);
		localBroadcastManager.sendBroadcast(intent);
	}
	/**
	 * Used for both loader and saver cancellations, with the name of the file concerned.
	 */
	final void broadcastCancelled(String fileName)
	{
		Intent intent = new Intent();
		intent.setAction("com.Alravel.Sounds.Notification.Effects.Music.Ringtones.AudioCache.broadcast.CANCELLED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.Alravel.Sounds.Notification.Effects.Music.Ringtones.extra.FILENAME", fileName);
		localBroadcastManager.sendBroadcast(intent);
	}
	/**
	 * Handles the loader's four outcomes; apart from merge requests, only replies for
	 * loadingFileName or the current file change state.
	 */
	public class AudioCacheLoaderReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			String fileName;
			if ("com.Alravel.Sounds.Notification.Effects.Music.Ringtones.AudioCacheLoader.broadcast.LOADED".equals(action))
			{
				fileName = intent.getStringExtra("com.Alravel.Sounds.Notification.Effects.Music.Ringtones.extra.FILENAME");
				if ((fileName != null) && (fileName.length() > 0))
				{
					// if intent has extra indicating merge of files, then filename is name of cachefile
					// that was successfully read, and it should be merged into existing cache and deleted
					if (intent.getBooleanExtra("com.Alravel.Sounds.Notification.Effects.Music.Ringtones.extra.MERGE_AND_DELETE", false))
					{
						boolean mergeSucceeded = false;
						// A merge needs a file name other than currentFileName, so the current
						// file is never merged into itself.
						if ((fileName != null) && (fileName.length() > 0) && (!fileName.equals(currentFileName)))
						{
							// The map registered under the merged file's name; without it nothing
							// is merged and no LOADED broadcast follows.
							AudioCacheMap mergeInto = getCache(fileName);
							if (mergeInto != null)
							{
								mergeInto.deleteListener = deleteListener;
								mergeInto.statusListener = statusChangeListener;
								if ((mergeInto != currentCache) && (currentCache != null))
								{
									// The old current map is handed to release on the merged map,
									// which then takes its place.
									mergeInto.release(currentCache);
								}
								currentCache = mergeInto;
								// The current file name now points at the merged map in the
								// registry.
								registerCache(currentFileName, currentCache);
								// getFileStreamPath resolves the name inside the app's private
								// files directory.
								File cacheFile = getFileStreamPath(fileName);
								String path = cacheFile.getAbsolutePath();
								// the merged cache file is no longer needed
								if (cacheFile.exists())
								{
									new FileDeleteTask(new FileDeleteTask.DeleteCallback(){
											@Override
											public final void onResult(boolean success)
											{
												// nothing to do with the result
											}
										}).execute(path);
								}
								// After the merge, isMarkedNotFound reports true for this file.
								markNotFound(AudioCacheService.this, fileName);
								if ((fileName != null) && (fileName.length() > 0))
								{
									if (cacheRegistry != null)
									{
										// The merged map stays registered under currentFileName
										// only.
										cacheRegistry.remove(fileName);
									}
								}
								mergeSucceeded = true;
							}
						}
						if (mergeSucceeded)
						{
							// Marking the cache dirty makes the next conditional save write the
							// merged content.
							lastModifiedTime = System.currentTimeMillis();
							broadcastLoaded(fileName);
						}
					} else
					{
						// if this is the current cache, select this cache.
						if (fileName.equals(currentFileName))
						{
							// selectCache finds the map registered for this name and, with release
							// set, hands the previous current map to it before it becomes current.
							selectCache(fileName, true);
							if (fileName.equals(pendingFileName))
							{
								pendingFileName = "";
							}
							// A freshly loaded map counts as changed, so the next conditional save
							// writes it back.
							lastModifiedTime = System.currentTimeMillis();
							broadcastLoaded(fileName);
							loadingFileName = "";
						}
					}
				}
			} else if ("com.Alravel.Sounds.Notification.Effects.Music.Ringtones.AudioCacheLoader.broadcast.CANCELLED".equals(action))
			{
				// Ignored unless it names the file being loaded; the cancellation is passed on
				// under this service's own CANCELLED action.
				fileName = intent.getStringExtra("com.Alravel.Sounds.Notification.Effects.Music.Ringtones.extra.FILENAME");
				if ((fileName != null) && (fileName.equals(loadingFileName)))
				{
					broadcastCancelled(fileName);
					loadingFileName = "";
				}
			} else if ("com.Alravel.Sounds.Notification.Effects.Music.Ringtones.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action))
			{
				fileName = intent.getStringExtra("com.Alravel.Sounds.Notification.Effects.Music.Ringtones.extra.FILENAME");
				// if this file was to be merged, remember that it is missing
				if (intent.getBooleanExtra("com.Alravel.Sounds.Notification.Effects.Music.Ringtones.extra.MERGE_AND_DELETE", false))
				{
					markNotFound(AudioCacheService.this, fileName);
				} else
				{
					// A missing file outside a merge is reported as a generic ERROR and ends the
					// load.
					if ((fileName != null) && (fileName.equals(loadingFileName)))
					{
						broadcastError();
						loadingFileName = "";
					}
				}
			} else if ("com.Alravel.Sounds.Notification.Effects.Music.Ringtones.AudioCacheLoader.broadcast.ERROR".equals(action))
			{
				fileName = intent.getStringExtra("com.Alravel.Sounds.Notification.Effects.Music.Ringtones.extra.FILENAME");
				// errors while merging are not reported
				if (!intent.getBooleanExtra("com.Alravel.Sounds.Notification.Effects.Music.Ringtones.extra.MERGE_AND_DELETE", false))
				{
					if ((fileName != null) && (fileName.equals(loadingFileName)))
					{
						broadcastError();
						loadingFileName = "";
					}
				}
			}
		}
	}
	/**
	 * Handles the downloader's broadcasts; each reply applies when it was started for
	 * currentFileName or the current map already knows the key.
	 */
	public class FileDownloaderReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			// whether the download was started for the current cache file
			String downloaderAudioCacheFileName = intent.getStringExtra("com.Alravel.Sounds.Notification.Effects.Music.Ringtones.extra.AUDIO_CACHE_FILENAME");
			boolean isMyDownload = ((downloaderAudioCacheFileName != null) && (downloaderAudioCacheFileName.equals(currentFileName)));
			if ("com.Alravel.Sounds.Notification.Effects.Music.Ringtones.FileDownloader.broadcast.DOWNLOADING".equals(action))
			{
				String key = intent.getStringExtra("com.Alravel.Sounds.Notification.Effects.Music.Ringtones.extra.FROM_URI");
				if ((key != null) && (key.length() > 0))
				{
					if ((isMyDownload) || (currentCache.contains(key)))
					{
						String path = intent.getStringExtra("com.Alravel.Sounds.Notification.Effects.Music.Ringtones.extra.TO_PATH");
						currentCache.setState(key, CacheItem.CacheItemState.DOWNLOADING);
						// The key is recorded as pending even for a download started under another
						// cache file, so the finish handlers later treat it as pending; the
						// ArraySet keeps it from being added twice.
						addPendingUrl(key);
						Intent notify = new Intent();
						// Re-sent under this service's own action so listeners need only follow
						// AudioCache broadcasts.
						notify.setAction("com.Alravel.Sounds.Notification.Effects.Music.Ringtones.AudioCache.broadcast.DOWNLOADING");
						notify.addCategory(Intent.CATEGORY_DEFAULT);
						notify.putExtra("com.Alravel.Sounds.Notification.Effects.Music.Ringtones.extra.FROM_URI", key);
						notify.putExtra("com.Alravel.Sounds.Notification.Effects.Music.Ringtones.extra.TO_PATH", path);
						localBroadcastManager.sendBroadcast(notify);
					}
				}
			} else if ("com.Alravel.Sounds.Notification.Effects.Music.Ringtones.FileDownloader.broadcast.DOWNLOADED".equals(action))
			{
				String key = intent.getStringExtra("com.Alravel.Sounds.Notification.Effects.Music.Ringtones.extra.FROM_URI");
				if ((key != null) && (key.length() > 0))
				{
					if ((isMyDownload) || (currentCache.contains(key)))
					{
						String path = intent.getStringExtra("com.Alravel.Sounds.Notification.Effects.Music.Ringtones.extra.TO_PATH");
						// Flagged cached before the state change, so a status listener sees a
						// cached item when DOWNLOADED is reported.
						currentCache.setFlag(key, true);
						currentCache.setState(key, CacheItem.CacheItemState.DOWNLOADED);
						if (intent.getBooleanExtra("com.Alravel.Sounds.Notification.Effects.Music.Ringtones.extra.AUTOPLAY", false))
						{
							PendingIntent pending = intent.getParcelableExtra("com.Alravel.Sounds.Notification.Effects.Music.Ringtones.extra.AUTOPLAY_INTENT");
							if (pending != null)
							{
								try
								{
									// A cancelled PendingIntent throws CanceledException, which is
									// ignored here.
									pending.send();
								}
								catch (PendingIntent.CanceledException cex)
								{
								}
							}
						}
						// Worked out before the key is removed, because after removal
						// isPendingDownload would return false.
						boolean reduceCount = ((isMyDownload) || (isPendingDownload(key)));
						if (pendingUrls != null)
						{
							pendingUrls.remove(key);
							if (pendingUrls.isEmpty())
							{
								pendingUrls = null;
							}
						}
						broadcastDownloaded(key, path);
						if (reduceCount)
						{
							// Example: two downloads leave the count at 2; the first DOWNLOADED
							// brings it to 1, the second to 0, which saves the cache if dirty and
							// removes the foreground notification.
							activeDownloadCount--;
							if (activeDownloadCount <= 0)
							{
								activeDownloadCount = 0;
								saveCurrentCache();
								stopForeground(true);
							}
						}
					}
					// a download for another cache file is handed to AudioCacheUpdater
					if (!isMyDownload)
					{
						String path = intent.getStringExtra("com.Alravel.Sounds.Notification.Effects.Music.Ringtones.extra.TO_PATH");
						// The updater is started only when the cache file name, key and path are
						// all non-empty; if the current map also knows the key, both updates
						// happen.
						if ((downloaderAudioCacheFileName != null) && (!downloaderAudioCacheFileName.isEmpty()) && (key != null) && (!key.isEmpty()) && (path != null) && (!path.isEmpty()))
						{
							Intent updater = new Intent("com.Alravel.Sounds.Notification.Effects.Music.Ringtones.AudioCacheUpdater.action.SET_DOWNLOADED", null, getApplicationContext(), AudioCacheUpdater.class);
							if (intent != null)
							{
								// Every extra from the downloader, including AUTOPLAY and
								// AUTOPLAY_INTENT, is copied before the updater's own extras are
								// set.
								updater.putExtras(intent.getExtras());
							}
							updater.putExtra("com.Alravel.Sounds.Notification.Effects.Music.Ringtones.extra.AUDIO_CACHE_FILENAME", downloaderAudioCacheFileName);
							updater.putExtra("com.Alravel.Sounds.Notification.Effects.Music.Ringtones.extra.KEY", key);
							updater.putExtra("com.Alravel.Sounds.Notification.Effects.Music.Ringtones.extra.PATH", path);
							ContextCompat.startForegroundService(AudioCacheService.this, updater);
						}
					}
				}
			} else if ("com.Alravel.Sounds.Notification.Effects.Music.Ringtones.FileDownloader.broadcast.PROGRESS".equals(action))
			{
				String key = intent.getStringExtra("com.Alravel.Sounds.Notification.Effects.Music.Ringtones.extra.FROM_URI");
				if ((key != null) && (key.length() > 0))
				{
					if ((isMyDownload) || (currentCache.contains(key)))
					{
						// Bytes are read as long and cast to int for the notification's progress
						// bar.
						long progress = intent.getLongExtra("com.Alravel.Sounds.Notification.Effects.Music.Ringtones.extra.PROGRESS_BYTES", 0L);
						long total = intent.getLongExtra("com.Alravel.Sounds.Notification.Effects.Music.Ringtones.extra.TOTAL_BYTES", 0L);
						String fileName = "";
						// Shows only the part after the last separator: "/music/song.mp3" gives
						// "song.mp3"; a backslash is tried when there is no slash, and a path with
						// neither is shown whole.
						String path = intent.getStringExtra("com.Alravel.Sounds.Notification.Effects.Music.Ringtones.extra.TO_PATH");
						if (path != null)
						{
							fileName = path;
							int pos = path.lastIndexOf('/');
							if (pos < 0)
							{
								pos = path.lastIndexOf('\\');
							}
							if (pos >= 0)
							{
								fileName = fileName.substring(pos + 1);
							}
						}
						Notification notification = getNotificationBuilder().setContentText(fileName).setProgress((int)total, (int)progress, false).build();
						// Uses the id passed to startForeground, so the foreground notification is
						// updated in place.
						notificationManager.notify(R.id.audio_download_notification, notification);
					}
				}
			} else if ("com.Alravel.Sounds.Notification.Effects.Music.Ringtones.FileDownloader.broadcast.CANCELLED".equals(action))
			{
				String key = intent.getStringExtra("com.Alravel.Sounds.Notification.Effects.Music.Ringtones.extra.FROM_URI");
				if ((key != null) && (key.length() > 0))
				{
					if ((isMyDownload) || (currentCache.contains(key)))
					{
						// The state changes for any matching key, but the count is lowered only
						// when the download is this cache's or pending.
						currentCache.setState(key, CacheItem.CacheItemState.CANCELLED);
						if ((isMyDownload) || (isPendingDownload(key)))
						{
							if (pendingUrls != null)
							{
								pendingUrls.remove(key);
								if (pendingUrls.isEmpty())
								{
									pendingUrls = null;
								}
							}
							activeDownloadCount--;
							if (activeDownloadCount <= 0)
							{
								activeDownloadCount = 0;
								saveCurrentCache();
								stopForeground(true);
							}
						}
					}
				}
			} else if ("com.Alravel.Sounds.Notification.Effects.Music.Ringtones.FileDownloader.broadcast.ERROR".equals(action))
			{
				String key = intent.getStringExtra("com.Alravel.Sounds.Notification.Effects.Music.Ringtones.extra.FROM_URI");
				if ((key != null) && (key.length() > 0))
				{
					if ((isMyDownload) || (currentCache.contains(key)))
					{
						// The state becomes ERROR before any broadcast, so listeners reading the
						// item see the failure.
						currentCache.setState(key, CacheItem.CacheItemState.ERROR);
						// pass on the downloader's message if there is one
						String errorMessage = intent.getStringExtra("com.Alravel.Sounds.Notification.Effects.Music.Ringtones.extra.ERROR_MESSAGE");
						if ((errorMessage == null) || (errorMessage.length() == 0))
						{
							broadcastError();
						} else
						{
							broadcastErrorMessage(key, errorMessage);
						}
						if ((isMyDownload) || (isPendingDownload(key)))
						{
							if (pendingUrls != null)
							{
								pendingUrls.remove(key);
								if (pendingUrls.isEmpty())
								{
									pendingUrls = null;
								}
							}
							activeDownloadCount--;
							if (activeDownloadCount <= 0)
							{
								activeDownloadCount = 0;
								saveCurrentCache();
								stopForeground(true);
							}
						}
					}
				}
			}
		}
	}
	/**
	 * Each outcome is ignored unless its name matches savingFileName; each clears savingFileName
	 * so that name can be saved again, then starts a waiting pendingFileName load.
	 */
	public class AudioCacheSaverReceiver extends BroadcastReceiver
	{
		// override onReceive to receive the broadcast of "SAVED" when the cache is done being stored
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			if ("com.Alravel.Sounds.Notification.Effects.Music.Ringtones.AudioCacheSaver.broadcast.SAVED".equals(action))
			{
				String fileName = intent.getStringExtra("com.Alravel.Sounds.Notification.Effects.Music.Ringtones.extra.FILENAME");
				if ((fileName != null) && (fileName.equals(savingFileName)))
				{
					// The save counts from when it started, so a change made while the saver was
					// writing stays unsaved.
					lastSavedTime = savingStartTime;
					Intent notify = new Intent();
					notify.setAction("com.Alravel.Sounds.Notification.Effects.Music.Ringtones.AudioCache.broadcast.SAVED");
					notify.addCategory(Intent.CATEGORY_DEFAULT);
					notify.putExtra("com.Alravel.Sounds.Notification.Effects.Music.Ringtones.extra.FILENAME", fileName);
					localBroadcastManager.sendBroadcast(notify);
					savingFileName = "";
					if ((pendingFileName != null) && (pendingFileName.length() > 0))
					{
						startLoader(pendingFileName);
						pendingFileName = "";
					}
				}
			} else
			{
				if ("com.Alravel.Sounds.Notification.Effects.Music.Ringtones.AudioCacheSaver.broadcast.CANCELLED".equals(action))
				{
					String fileName = intent.getStringExtra("com.Alravel.Sounds.Notification.Effects.Music.Ringtones.extra.FILENAME");
					if ((fileName != null) && (fileName.equals(savingFileName)))
					{
						broadcastCancelled(fileName);
						savingFileName = "";
						if ((pendingFileName != null) && (pendingFileName.length() > 0))
						{
							startLoader(pendingFileName);
							pendingFileName = "";
						}
					}
				} else
				{
					if ("com.Alravel.Sounds.Notification.Effects.Music.Ringtones.AudioCacheSaver.broadcast.ERROR".equals(action))
					{
						String fileName = intent.getStringExtra("com.Alravel.Sounds.Notification.Effects.Music.Ringtones.extra.FILENAME");
						if ((fileName != null) && (fileName.equals(savingFileName)))
						{
							broadcastError();
							savingFileName = "";
							if ((pendingFileName != null) && (pendingFileName.length() > 0))
							{
								startLoader(pendingFileName);
								pendingFileName = "";
							}
						}
					}
				}
			}
		}
	}
	/**
	 * Receives results of AudioCacheUpdater, which FileDownloaderReceiver starts for downloads
	 * that belong to another cache file.
	 */
	public class AudioCacheUpdaterReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			String key;
			if ("com.Alravel.Sounds.Notification.Effects.Music.Ringtones.AudioCacheUpdater.broadcast.SAVED".equals(action))
			{
				key = intent.getStringExtra("com.Alravel.Sounds.Notification.Effects.Music.Ringtones.extra.KEY");
				if ((key != null) && (key.length() > 0))
				{
					String path = intent.getStringExtra("com.Alravel.Sounds.Notification.Effects.Music.Ringtones.extra.PATH");
					// fire the autoplay intent if one was requested
					if (intent.getBooleanExtra("com.Alravel.Sounds.Notification.Effects.Music.Ringtones.extra.AUTOPLAY", false))
					{
						PendingIntent pending = intent.getParcelableExtra("com.Alravel.Sounds.Notification.Effects.Music.Ringtones.extra.AUTOPLAY_INTENT");
						if (pending != null)
						{
							try
							{
								pending.send();
							}
							catch (PendingIntent.CanceledException cex)
							{
							}
						}
					}
					// Only a pending key lowers the count; a key that is not pending is still
					// announced as downloaded.
					if (isPendingDownload(key))
					{
						if (pendingUrls != null)
						{
							pendingUrls.remove(key);
							if (pendingUrls.isEmpty())
							{
								pendingUrls = null;
							}
						}
						broadcastDownloaded(key, path);
						activeDownloadCount--;
						if (activeDownloadCount <= 0)
						{
							activeDownloadCount = 0;
							saveCurrentCache();
							stopForeground(true);
						}
					} else
					{
						broadcastDownloaded(key, path);
					}
				}
			} else if ("com.Alravel.Sounds.Notification.Effects.Music.Ringtones.AudioCacheUpdater.broadcast.CANCELLED".equals(action))
			{
				key = intent.getStringExtra("com.Alravel.Sounds.Notification.Effects.Music.Ringtones.extra.KEY");
				// A cancelled update of a key that is not pending is ignored, and no broadcast is
				// sent.
				if ((key != null) && (key.length() > 0) && (isPendingDownload(key)))
				{
					if (pendingUrls != null)
					{
						pendingUrls.remove(key);
						if (pendingUrls.isEmpty())
						{
							pendingUrls = null;
						}
					}
					activeDownloadCount--;
					if (activeDownloadCount <= 0)
					{
						activeDownloadCount = 0;
						saveCurrentCache();
						stopForeground(true);
					}
				}
			} else if ("com.Alravel.Sounds.Notification.Effects.Music.Ringtones.AudioCacheUpdater.broadcast.ERROR".equals(action))
			{
				key = intent.getStringExtra("com.Alravel.Sounds.Notification.Effects.Music.Ringtones.extra.KEY");
				// Like a cancellation, an error only releases the pending key and the count, with
				// no ERROR broadcast.
				if ((key != null) && (key.length() > 0) && (isPendingDownload(key)))
				{
					if (pendingUrls != null)
					{
						pendingUrls.remove(key);
						if (pendingUrls.isEmpty())
						{
							pendingUrls = null;
						}
					}
					activeDownloadCount--;
					if (activeDownloadCount <= 0)
					{
						activeDownloadCount = 0;
						saveCurrentCache();
						stopForeground(true);
					}
				}
			}
		}
	}
	@Override
	public IBinder onBind(Intent intent)
	{
		// Each bind gets a new LocalBinder wrapping this service.
		return (new LocalBinder<AudioCacheService>(this));
	}
	@Override
	public void onCreate()
	{
		super.onCreate();
		localBroadcastManager = LocalBroadcastManager.getInstance(this);
		notificationManager = (NotificationManager)getSystemService(NOTIFICATION_SERVICE);
		// Notification channels exist only from Android O; the channel is low importance, hidden
		// on the lock screen, with no badge, lights or vibration.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
		{
			NotificationChannel channel = new NotificationChannel("audio_cache", getString(R.string.audio_manager_notification_channel), NotificationManager.IMPORTANCE_LOW);
			channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
			channel.setShowBadge(false);
			channel.enableLights(false);
			channel.enableVibration(false);
			notificationManager.createNotificationChannel(channel);
		}
		// A null or shared AudioCacheMap.EMPTY map is replaced first, so the listener below is
		// never set on the shared instance.
		if ((currentCache == null) || (currentCache == AudioCacheMap.EMPTY))
		{
			currentCache = new AudioCacheMap(getMaxCacheSize(), deleteListener);
		}
		currentCache.statusListener = statusChangeListener;
		// add receiver for a file download
		if (downloaderReceiver == null)
		{
			IntentFilter broadcastFilter = new IntentFilter("com.Alravel.Sounds.Notification.Effects.Music.Ringtones.FileDownloader.broadcast.DOWNLOADED");
			broadcastFilter.addAction("com.Alravel.Sounds.Notification.Effects.Music.Ringtones.FileDownloader.broadcast.DOWNLOADING");
			broadcastFilter.addAction("com.Alravel.Sounds.Notification.Effects.Music.Ringtones.FileDownloader.broadcast.PROGRESS");
			broadcastFilter.addAction("com.Alravel.Sounds.Notification.Effects.Music.Ringtones.FileDownloader.broadcast.CANCELLED");
			broadcastFilter.addAction("com.Alravel.Sounds.Notification.Effects.Music.Ringtones.FileDownloader.broadcast.ERROR");
			// Each filter requires CATEGORY_DEFAULT, so a sender must add that category for its
			// broadcast to arrive here.
			broadcastFilter.addCategory(Intent.CATEGORY_DEFAULT);
			downloaderReceiver = new FileDownloaderReceiver();
			if (downloaderReceiver != null)
			{
				localBroadcastManager.registerReceiver(downloaderReceiver, broadcastFilter);
			}
		}
		// add receiver for end of a file save
		if (saverReceiver == null)
		{
			IntentFilter broadcastFilter = new IntentFilter("com.Alravel.Sounds.Notification.Effects.Music.Ringtones.AudioCacheSaver.broadcast.SAVED");
			broadcastFilter.addAction("com.Alravel.Sounds.Notification.Effects.Music.Ringtones.AudioCacheSaver.broadcast.CANCELLED");
			broadcastFilter.addAction("com.Alravel.Sounds.Notification.Effects.Music.Ringtones.AudioCacheSaver.broadcast.ERROR");
			broadcastFilter.addCategory(Intent.CATEGORY_DEFAULT);
			saverReceiver = new AudioCacheSaverReceiver();
			if (saverReceiver != null)
			{
				localBroadcastManager.registerReceiver(saverReceiver, broadcastFilter);
				// Clearing the name here lets the first save of any file start.
				savingFileName = "";
			}
		}
		// add receiver for end of a cache load
		if (loaderReceiver == null)
		{
			IntentFilter broadcastFilter = new IntentFilter("com.Alravel.Sounds.Notification.Effects.Music.Ringtones.AudioCacheLoader.broadcast.LOADED");
			broadcastFilter.addAction("com.Alravel.Sounds.Notification.Effects.Music.Ringtones.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
			broadcastFilter.addAction("com.Alravel.Sounds.Notification.Effects.Music.Ringtones.AudioCacheLoader.broadcast.CANCELLED");
			broadcastFilter.addAction("com.Alravel.Sounds.Notification.Effects.Music.Ringtones.AudioCacheLoader.broadcast.ERROR");
			broadcastFilter.addCategory(Intent.CATEGORY_DEFAULT);
			loaderReceiver = new AudioCacheLoaderReceiver();
			if (loaderReceiver != null)
			{
				localBroadcastManager.registerReceiver(loaderReceiver, broadcastFilter);
				// Clearing the name here lets the first load of any file start.
				loadingFileName = "";
			}
		}
		// add receiver for the cache updater
		if (updaterReceiver == null)
		{
			IntentFilter broadcastFilter = new IntentFilter("com.Alravel.Sounds.Notification.Effects.Music.Ringtones.AudioCacheUpdater.broadcast.SAVED");
			broadcastFilter.addAction("com.Alravel.Sounds.Notification.Effects.Music.Ringtones.AudioCacheUpdater.broadcast.CANCELLED");
			broadcastFilter.addAction("com.Alravel.Sounds.Notification.Effects.Music.Ringtones.AudioCacheUpdater.broadcast.ERROR");
			broadcastFilter.addCategory(Intent.CATEGORY_DEFAULT);
			updaterReceiver = new AudioCacheUpdaterReceiver();
			if (updaterReceiver != null)
			{
				localBroadcastManager.registerReceiver(updaterReceiver, broadcastFilter);
			}
		}
	}
	@Override
	public void onDestroy()
	{
		// Receivers are removed first, so late replies from helper services no longer touch this
		// instance.
		if (downloaderReceiver != null)
		{
			localBroadcastManager.unregisterReceiver(downloaderReceiver);
			downloaderReceiver = null;
		}
		if (saverReceiver != null)
		{
			localBroadcastManager.unregisterReceiver(saverReceiver);
			saverReceiver = null;
			savingFileName = "";
		}
		if (loaderReceiver != null)
		{
			localBroadcastManager.unregisterReceiver(loaderReceiver);
			loaderReceiver = null;
			loadingFileName = "";
		}
		if (updaterReceiver != null)
		{
			localBroadcastManager.unregisterReceiver(updaterReceiver);
			updaterReceiver = null;
		}
		// This save starts after the saver receiver is gone, so its outcome never reaches
		// lastSavedTime here.
		saveCurrentCache();
		if (currentCache != null)
		{
			currentCache.statusListener = null;
			currentCache.deleteListener = null;
		}
		// With currentCache null, the delegating methods fall back to their empty results.
		currentCache = null;
		super.onDestroy();
	}
	@Override
	public void onLowMemory()
	{
		super.onLowMemory();
	}
	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		// intent and its action must be non-null, since equals is called on the action directly;
		// the START action does nothing beyond starting the service.
		String action = intent.getAction();
		if (!action.equals("com.Alravel.Sounds.Notification.Effects.Music.Ringtones.AudioCache.action.START"))
		{
			String fileName;
			if (action.equals("com.Alravel.Sounds.Notification.Effects.Music.Ringtones.AudioCache.action.SAVE_CACHE"))
			{
				fileName = intent.getStringExtra("com.Alravel.Sounds.Notification.Effects.Music.Ringtones.extra.FILENAME");
				// An empty FILENAME falls back to currentFileName; if both are empty, saveCache
				// ignores the request.
				if ((fileName == null) || (fileName.length() == 0))
				{
					if ((currentFileName != null) && (currentFileName.length() > 0))
					{
						fileName = currentFileName;
					}
				}
				// only save cache if something has changed since the last save
				if ((!intent.getBooleanExtra("com.Alravel.Sounds.Notification.Effects.Music.Ringtones.extra.ONLY_IF_CHANGED", false)) || (hasUnsavedChanges()))
				{
					// Reached always when ONLY_IF_CHANGED is absent or false, and only for a dirty
					// cache when it is true.
					saveCache(fileName);
				}
			} else if (action.equals("com.Alravel.Sounds.Notification.Effects.Music.Ringtones.AudioCache.action.LOAD_CACHE"))
			{
				fileName = intent.getStringExtra("com.Alravel.Sounds.Notification.Effects.Music.Ringtones.extra.FILENAME");
				if ((fileName == null) || (fileName.length() == 0))
				{
					if ((currentFileName != null) && (currentFileName.length() > 0))
					{
						fileName = currentFileName;
					}
				}
				// Starting a load does not change currentFileName, so the LOADED reply is applied
				// only if this name is already current.
				startLoader(fileName);
			} else if (action.equals("com.Alravel.Sounds.Notification.Effects.Music.Ringtones.AudioCache.action.SET_ITEM"))
			{
				// no handling for this action
			} else if (action.equals("com.Alravel.Sounds.Notification.Effects.Music.Ringtones.AudioCache.action.DOWNLOAD"))
			{
				// The DOWNLOAD extras map onto download's key, overwrite, autoplay and autoplay
				// intent; the boolean result is not used.
				download(intent.getStringExtra("com.Alravel.Sounds.Notification.Effects.Music.Ringtones.extra.FROM_URI"), intent.getBooleanExtra("com.Alravel.Sounds.Notification.Effects.Music.Ringtones.extra.OVERWRITE", false), intent.getBooleanExtra("com.Alravel.Sounds.Notification.Effects.Music.Ringtones.extra.AUTOPLAY", false), intent.getParcelableExtra("com.Alravel.Sounds.Notification.Effects.Music.Ringtones.extra.AUTOPLAY_INTENT"));
			} else if (action.equals("com.Alravel.Sounds.Notification.Effects.Music.Ringtones.AudioCache.action.DELETE"))
			{
				// FROM_URI carries the cache key of the item whose file should be deleted.
				deleteCachedFile(intent.getStringExtra("com.Alravel.Sounds.Notification.Effects.Music.Ringtones.extra.FROM_URI"));
			}
		}
		// START_NOT_STICKY keeps the system from recreating the service after killing it unless
		// new start intents are pending.
		return (Service.START_NOT_STICKY);
	}
	@Override
	public void onTaskRemoved(Intent rootIntent)
	{
		super.onTaskRemoved(rootIntent);
	}
	@Override
	public boolean onUnbind(Intent intent)
	{
		// Returning true makes the system call onRebind when clients bind again after all have
		// unbound.
		return (true);
	}
}
