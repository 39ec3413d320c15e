/*
 * Runs playlist jobs on the IntentService worker thread, one queued intent at a time: loading a
 * saved playlist file, expanding the current playlist with tracks read from string-array
 * resources, and saving it back to a file. Each job moves through PlaylistStatus values via
 * setStatus. setStatus stores the value in a field and in SharedPreferences, where the static
 * helpers read it without a service instance. Results go out as local broadcasts carrying the
 * status, filename and playlist id. The playlist that EXPAND and SAVE act on lives in a static
 * field shared across instances. A CANCEL intent is acted on in onStartCommand on the main thread,
 * which flags and interrupts the file or builder the worker is polling.
 */
package com.Alravel.Sounds.Notification.Effects.Music.Ringtones;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;

import com.Alravel.Sounds.Notification.Effects.Music.Ringtones.Playlist.PlaylistBuilder;
import com.Alravel.Sounds.Notification.Effects.Music.Ringtones.Playlist.PlaylistFile;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio522784_PlaylistManager extends IntentService {
	
	// Constants for intent action names
	private static final String ACTION_LOAD = "com.Alravel.Sounds.Notification.Effects.Music.Ringtones.Audio522784.PlaylistManager.action.LOAD";
	private static final String ACTION_EXPAND = "com.Alravel.Sounds.Notification.Effects.Music.Ringtones.Audio522784.PlaylistManager.action.EXPAND";
	private static final String ACTION_SAVE = "com.Alravel.Sounds.Notification.Effects.Music.Ringtones.Audio522784.PlaylistManager.action.SAVE";
	/**
	 * Cancel takes effect in onStartCommand, before the intent reaches the worker queue, so it can
	 * stop a job already running.
	 */
	private static final String ACTION_CANCEL = "com.Alravel.Sounds.Notification.Effects.Music.Ringtones.Audio522784.PlaylistManager.action.CANCEL";
	
	// Constants for intent extra info
	private static final String EXTRA_MAX_AGE_MILLISECS = "com.Alravel.Sounds.Notification.Effects.Music.Ringtones.PlaylistManager.extra.MAX_AGE_MILLISECS";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.Alravel.Sounds.Notification.Effects.Music.Ringtones.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	private static final String EXTRA_FILENAME = "com.Alravel.Sounds.Notification.Effects.Music.Ringtones.PlaylistManager.extra.FILENAME";
	private static final String EXTRA_PLAYLIST_ID = "com.Alravel.Sounds.Notification.Effects.Music.Ringtones.PlaylistManager.extra.PLAYLIST_ID";
	private static final String EXTRA_FILES_RES_ID = "com.Alravel.Sounds.Notification.Effects.Music.Ringtones.PlaylistManager.extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = "com.Alravel.Sounds.Notification.Effects.Music.Ringtones.PlaylistManager.extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.Alravel.Sounds.Notification.Effects.Music.Ringtones.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = "com.Alravel.Sounds.Notification.Effects.Music.Ringtones.PlaylistManager.extra.TRACK_TYPES_RES_ID";

	/**
	 * Holds PlaylistStatus.name() in NOT_LOADED and ERROR broadcasts so receivers can tell why the
	 * job failed.
	 */
	private static final String EXTRA_STATUS = "com.Alravel.Sounds.Notification.Effects.Music.Ringtones.PlaylistManager.extra.STATUS";
	
	// Constants for broadcast intent action names
	private static final String ACTION_PLAYLIST_LOADED = "com.Alravel.Sounds.Notification.Effects.Music.Ringtones.Audio522784.PlaylistManager.broadcast.PLAYLIST_LOADED";
	private static final String ACTION_PLAYLIST_NOT_LOADED = "com.Alravel.Sounds.Notification.Effects.Music.Ringtones.Audio522784.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	private static final String ACTION_PLAYLIST_EXPANDED = "com.Alravel.Sounds.Notification.Effects.Music.Ringtones.Audio522784.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	private static final String ACTION_PLAYLIST_SAVED = "com.Alravel.Sounds.Notification.Effects.Music.Ringtones.Audio522784.PlaylistManager.broadcast.PLAYLIST_SAVED";
	private static final String ACTION_ERROR = "com.Alravel.Sounds.Notification.Effects.Music.Ringtones.Audio522784.PlaylistManager.broadcast.ERROR";

	// Shared preferences file and key used to persist the status
	private static final String PREFERENCES_NAME = "com.Alravel.Sounds.Notification.Effects.Music.Ringtones.Audio522784.PlaylistManager";
	private static final String KEY_STATUS = "STATUS";

	/**
	 * Written by the worker thread and read by onDestroy on the main thread, hence volatile.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Set on the main thread by a CANCEL intent and polled by the worker between steps.
	 */
	private volatile boolean cancelled;
	/**
	 * The file and builder of the job in progress are kept in fields so onStartCommand and
	 * onDestroy can interrupt them from the main thread.
	 */
	private volatile PlaylistFile playlistFile;	
	private volatile PlaylistBuilder playlistBuilder;
	/**
	 * Static, so it stays available across service instances for as long as the process lives.
	 */
	private static Playlist currentPlaylist;	
	private LocalBroadcastManager broadcastManager;
	
	/**
	 * Every ACTION_* constant for requests and broadcasts starts with this string, so receivers
	 * can match on it.
	 */
	public static String getActionPrefix() {
		return "com.Alravel.Sounds.Notification.Effects.Music.Ringtones.Audio522784.PlaylistManager.";
	}
	
	/**
	 * A max age of 0 turns off the staleness check in loadPlaylist. Without this extra,
	 * onHandleIntent would default to one day.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		final Intent intent = new Intent(
				ACTION_LOAD, null,
				context, Audio522784_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);	
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}	
	
	/**
	 * Returns UNKNOWN when no status was ever stored. The stored string always comes from
	 * value.name() in saveStatus, so valueOf maps it back to the same constant.
	 */
	static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;

        SharedPreferences preferences =	context.getSharedPreferences(
                PREFERENCES_NAME, Context.MODE_PRIVATE);
        if ((preferences!= null)
                && preferences.contains(KEY_STATUS)) {
        	status = PlaylistStatus.valueOf(preferences.getString(KEY_STATUS, PlaylistStatus.UNKNOWN.name()) );
        }
        
        return status;
	}
    
	/**
	 * These helpers read the persisted status rather than the field, so callers outside the
	 * service see the latest committed job state.
	 */
	static boolean isLoadingOrExpanding(ContextWrapper context) {
    	PlaylistStatus status = readStatus(context);
    	return ( (status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING) );
	}
	
    static boolean isExpanding(ContextWrapper context) {
    	final PlaylistStatus status = Audio522784_PlaylistManager.readStatus(context);
    	
   		return (status == PlaylistStatus.EXPANDING);
	}   
    
	static boolean isSavingOrExpanding(ContextWrapper context) {
    	PlaylistStatus status = readStatus(context);
    	return ( (status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING) );
	}
    
    /**
     * Lets other code install the playlist that later EXPAND and SAVE intents act on.
     */
    static void setCurrentPlaylist(Playlist playlist) {
		Audio522784_PlaylistManager.currentPlaylist = playlist;
	}

	static Playlist getCurrentPlaylist() {
		return Audio522784_PlaylistManager.currentPlaylist;
	}

      
	public Audio522784_PlaylistManager() {
		// IntentService uses this name for its worker thread.
		super("Audio522784_PlaylistManager");
	}

	@Override
	public void onCreate() {
			super.onCreate();
			// Must be set before any intent is handled, since every result path sends through it.
			broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// A file caught mid-load or mid-write is marked INTERRUPTED, unless the job status is
		// SAVING, in which case the write is left to run. A builder still loading or generating is
		// cancelled.
		if ((status != PlaylistStatus.SAVING)
				&& (playlistFile != null)
				&& ((playlistFile.state == PlaylistFile.FileState.LOADING) 
						|| (playlistFile.state == PlaylistFile.FileState.SAVING))) {
			playlistFile.state = PlaylistFile.FileState.INTERRUPTED;
		}
		if ((playlistBuilder != null)
				&& ((playlistBuilder.state == PlaylistBuilder.BuilderState.LOADING)
						|| (playlistBuilder.state == PlaylistBuilder.BuilderState.GENERATING))) {
			playlistBuilder.cancel();
		}
		super.onDestroy();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {

        // Runs on the main thread while the worker may be busy. The intent still goes to super, so
        // it is also queued, where its onHandleIntent branch does nothing.
        if ( ((intent != null))
                && ACTION_CANCEL.equals(intent.getAction()) ) {
        	cancelled = true;

    		if (playlistFile != null) {
    			playlistFile.state = PlaylistFile.FileState.INTERRUPTED;
    		}
    		if (playlistBuilder != null) {
    			playlistBuilder.cancel();
    		}
    		stopSelf();
        }

		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		
		if (intent == null) {
			return;
		}

		final String action = intent.getAction();
		
		/************************************************************
		 * Create and load a new Playlist from a saved file
		 ************************************************************/
        if ( ACTION_LOAD.equals(action) ) {
    		// Set first so isLoadingOrExpanding reports true while the file is read.
    		setStatus(PlaylistStatus.LOADING);
    		
    		final String filename = intent.getStringExtra(EXTRA_FILENAME);	
    		final long maxAgeMilliSecs = 
    				intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 
    						DateUtils.DAY_IN_MILLIS);
    		
    		if ((filename == null) || ("".equals(filename))) {
    			setStatus(PlaylistStatus.ERROR_LOADING);
    			broadcastError(filename, null);
    			return;
    		}
    		// Try to load playlist from saved file
    		final Playlist playlist = loadPlaylist(filename, maxAgeMilliSecs);
    		
    		// Checked after loading, so a cancel overrides whatever status loadPlaylist set, even
    		// when a playlist was produced.
    		if (cancelled
    				|| ((playlistFile != null)
    					&& (playlistFile.isCancelled()))
    				|| ((playlistBuilder != null)
    					&& (playlistBuilder.isCancelled()))) {
        		setStatus(PlaylistStatus.CANCELLED_LOADING);
    			broadcastError(filename, null);
    			return;
    		}

			// Send broadcast response if successful
			if (playlist != null) {
				final Intent broadcastIntent = new Intent();
				broadcastIntent.setAction(ACTION_PLAYLIST_LOADED);
				broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
				// Stored before the broadcast so receivers calling getCurrentPlaylist get this
				// playlist.
				currentPlaylist = playlist;
				
				broadcastIntent.putExtra(EXTRA_FILENAME, filename);
				broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
				
				broadcastManager.sendBroadcast(broadcastIntent);
			}
			else {
				final Intent broadcastIntent = new Intent();
				broadcastIntent.setAction(ACTION_PLAYLIST_NOT_LOADED);
				broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

				// The reason comes from loadPlaylist, e.g. STALE, NOT_FOUND or ERROR_LOADING.
				broadcastIntent.putExtra(EXTRA_STATUS, this.status.name());
				broadcastIntent.putExtra(EXTRA_FILENAME, filename);
				
				broadcastManager.sendBroadcast(broadcastIntent);
			}
        }
      
        /************************************************************
         * Expand the current Playlist by adding Tracks
         ************************************************************/
        else if (ACTION_EXPAND.equals(action) ) {
    		setStatus(PlaylistStatus.EXPANDING);
			final Playlist playlist = Audio522784_PlaylistManager.currentPlaylist;
			
			if (playlist != null) {
				Playlist newPlaylist = null;
				// Kept for the result broadcasts, which need the id even if no new playlist is
				// produced.
				final String playlistId = playlist.id;
				
				// Get resource IDs
				final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
				final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
				final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
				final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
				
				// If requested and the filename is not empty, save this playlist after expanding
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				boolean saveAfterExpanding = false;
				// A null filename passes this test because "".equals(null) is false. With the flag
				// set, savePlaylist then rejects the null and reports ERROR_SAVING.
				if ((!("".equals(filename)))
						&& intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false))  {
					saveAfterExpanding = true;
				}

				// Report cancellation without building
				if (cancelled) {
	        		setStatus(PlaylistStatus.CANCELLED_EXPANDING);
	    			broadcastError(null, playlist.id);
				}
				else {
					
					final Resources resources = getResources();
					
					if (resources != null) {
						// Create a new playlist builder
						playlistBuilder = new PlaylistBuilder(playlist.id, playlist.context);
					
						if (playlistBuilder != null) {
								// Read track data from resources
								final String[] fileNames = resources.getStringArray(filesResId);
								final String[] titles = resources.getStringArray(titlesResId);
								final String[] descriptions = resources.getStringArray(descriptionsResId);
								final String[] trackTypes = resources.getStringArray(trackTypesResId);
						
								// Populate the playlist builder
								playlistBuilder.title = playlist.title;
								playlistBuilder.volumePercentage = playlist.volumePercentage;
								playlistBuilder.audioModeTitle = playlist.audioModeTitle;
								playlistBuilder.settings = playlist.settings;
								playlistBuilder.activityClassName = playlist.activityClassName;
						
								// Generate tracks
								newPlaylist = playlistBuilder.setData(fileNames, titles, descriptions, trackTypes).generate();
						}
					}
				}
			
				
				// Checked before the result so a cancel during generate() is reported as
				// CANCELLED_EXPANDING rather than ERROR_EXPANDING.
				if ((playlistBuilder != null)
						&& (playlistBuilder.isCancelled())) { 
		        		setStatus(PlaylistStatus.CANCELLED_EXPANDING);
		    			broadcastError(null, playlistId);
				}		
				else if (newPlaylist != null) {
					// Update the status and the service
			        setStatus(PlaylistStatus.EXPANDED);
			        // AudioService gets the expanded playlist before any receiver hears of it.
			        AudioService.playlistExpanded(newPlaylist);
			        
					final Intent broadcastIntent = new Intent();
					broadcastIntent.setAction(ACTION_PLAYLIST_EXPANDED);
					broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
					currentPlaylist = newPlaylist;

					broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, newPlaylist.id);
					
					broadcastManager.sendBroadcast(broadcastIntent);
					
					// Save the playlist if requested
					if (saveAfterExpanding) {
						savePlaylist(newPlaylist, filename);
					}
				}
				else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
	        		broadcastError(null, playlistId);
				}
			}
			else {
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, null);
			}
        }
        
        /************************************************************
         * Save a playlist to a file that can be reloaded later
         ************************************************************/
        else if (	ACTION_SAVE
        			.equals(action) ) {
       	   setStatus(PlaylistStatus.SAVING);
           // Saves the static current playlist. If none has been set, savePlaylist reports
           // ERROR_SAVING.
           savePlaylist(
        		   Audio522784_PlaylistManager.currentPlaylist,
        		   intent.getStringExtra(EXTRA_FILENAME)
        		   );
        }

        /************************************************************
         * Cancellation is handled in onStartCommand
         ************************************************************/
        else if (	ACTION_CANCEL
        			.equals(action) ) {
        }
 	}

	/**
	 * The status is persisted as well as kept in the field, because the static helpers read
	 * it from preferences with no service instance. commit() writes synchronously, so those
	 * readers see the new value at once.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		saveStatus(KEY_STATUS, status);
	}
    
	/**
	 * Stores the enum by name() so readStatus can rebuild it with valueOf.
	 */
	private void saveStatus(String propertyName, PlaylistStatus value) {
		SharedPreferences preferences =	getSharedPreferences(
				PREFERENCES_NAME, Context.MODE_PRIVATE);
		if (preferences != null) {
			final SharedPreferences.Editor editor = preferences.edit();
			if (editor != null) {
				editor.putString(propertyName, value.name());
				editor.commit();
			}
		}        
	}

	private Playlist loadPlaylist(String filename, long maxAgeMilliSecs) {
		Playlist playlist = null;

		// Stored in the field so a CANCEL or onDestroy can mark it INTERRUPTED while load() is
		// running.
		playlistFile = new PlaylistFile();
		if (playlistFile == null) {
			return null;
		}
		try {
			// The time is taken before load(), so the time spent reading is not counted toward the
			// file's age.
			long now = System.currentTimeMillis();
			playlistFile.load(this, filename);

			if (!playlistFile.isCancelled()
					&& (playlistFile.state != PlaylistFile.FileState.FAILED)) {
				// Example: with maxAgeMilliSecs of 86,400,000 (one day) and a file saved
				// 90,000,000 ms ago, fileAge exceeds the limit, so the status is STALE and null is
				// returned. A negative age, from a save time later than now, is treated as stale
				// as well.
				long fileAge = now - playlistFile.datetimeLastSaved;
				if ( (maxAgeMilliSecs > 0)
					&& ((fileAge < 0)
						|| (fileAge > maxAgeMilliSecs) ) ) {
					setStatus(PlaylistStatus.STALE);
				}
				else {
					playlist = new Playlist(playlistFile, this);
					setStatus(PlaylistStatus.FRESH);
					AudioService.playlistLoaded(playlist);
				}
			}
			else if (playlistFile.state == PlaylistFile.FileState.FAILED) {
				setStatus(PlaylistStatus.ERROR_LOADING);
			}

		} catch (FileNotFoundException e) {
			setStatus(PlaylistStatus.NOT_FOUND);
			return null;
		} catch (IOException e) {
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_LOADING);
			return null;
		}

		
		return playlist;
	}
	
	private void savePlaylist(Playlist playlist, String filename) {
		if ((playlist == null)
				|| (filename == null)
				|| ("".equals(filename))) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
			return;
		}

		// Status is SAVING from here on, so onDestroy leaves the new file to finish its write.
		setStatus(PlaylistStatus.SAVING);

		playlistFile = new PlaylistFile(playlist);

		if (playlistFile == null) {
			return;
		}

		try {
			// Write data from memory to a file
			playlistFile.save(this, filename);

			setStatus(PlaylistStatus.SAVED);
			broadcastSaved(filename);
			// Returning here skips the error report below, which runs only when save() throws.
			return;
		} catch (IOException e) {
			e.printStackTrace();
		}
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}

	private void broadcastSaved(String filename) {
		final Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(ACTION_PLAYLIST_SAVED);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra(EXTRA_FILENAME, filename);	
		broadcastManager.sendBroadcast(broadcastIntent);
	}

	private void broadcastError(String filename, String playlistId) {
		final Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(ACTION_ERROR);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		// Reads the current status field, so callers must call setStatus before broadcasting an
		// error. The filename and id extras are added only when they are non-null.
		broadcastIntent.putExtra(EXTRA_STATUS, this.status.name());
		if (filename != null) broadcastIntent.putExtra(EXTRA_FILENAME, filename);
		if (playlistId != null) broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		
		broadcastManager.sendBroadcast(broadcastIntent);
	}
}
