/*
 * Shows a list of audio tracks with playback controls, and drives playback, caching and ringtone
 * setting through background services. The playlist is built at once from four resource arrays, or
 * comes from Audio522784_PlaylistManager, which loads a saved file or expands the arrays and
 * answers through local broadcasts to PlaylistManagerReceiver. onStart binds AudioService and
 * AudioCacheService and registers four receivers; onStop saves the playlist, unbinds and
 * unregisters, so the service fields can be null and handlers check them before use. Before a
 * control acts, the service's playlist is compared with the activity's own through isSameAs, so
 * playback from another playlist is left alone.
 */
package com.Alravel.Sounds.Notification.Effects.Music.Ringtones;

import android.Manifest;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.content.res.Resources;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.text.format.DateUtils;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

/**
 * The activity is its own click listener for the control buttons, and the track list adapter calls
 * it back for row clicks and for building a row's context menu. The protected overrides further
 * down answer questions that AndromoActivity asks about this screen.
 */
public class Audio522784 extends AndromoActivity implements View.OnClickListener,
        TrackListAdapter.OnTrackClickListener, TrackListAdapter.OnTrackMenuListener
{
    /***********************************************************************************************
     * Private Data Members
     **********************************************************************************************/

    private static boolean firstRun = true;

    // broadcast receivers
    private AudioServiceReceiver audioReceiver;
    /**
     * onStart creates and registers each receiver only while its field is null, and onStop
     * unregisters it and sets the field back to null. That null check is what keeps a receiver
     * from being registered twice across repeated start and stop cycles.
     */
    private SetRingtoneReceiver ringtoneReceiver;
    private AudioCacheServiceReceiver cacheReceiver;
    private PlaylistManagerReceiver playlistReceiver;

    // for broadcasts
    private LocalBroadcastManager broadcastManager;

    // parent class checker
    private static AndromoActivity.ParentChecker parentChecker =
            new AndromoActivity.ParentChecker();

    // for using toolbar as ActionBar
    private int toolbarColor;

    // track list status
    private boolean playlistExpandable;
    /**
     * Set in onCreate only for a fresh launch that was not opened from the audio notification.
     * onServiceConnected or refreshTrackList, whichever first has both a playlist and a bound
     * service, consumes it and resets it to false, so playback of track 0 is requested at most
     * once per launch.
     */
    private boolean playFirstTrackPending;

    // track list scrolling
    protected RecyclerView trackList;
    /**
     * Kept so saveListPosition can read the first fully visible row and restoreListPosition can
     * scroll back to it.
     */
    protected LinearLayoutManager trackLayoutManager;

    // context menu groups
    private static final int MENU_GROUP_RINGTONE = 1;
    /**
     * The group id of a context menu entry selects the action in onContextItemSelected, while the
     * entry's item id carries the track index. The same track index can therefore appear in
     * several groups of one menu without clashing.
     */
    private static final int MENU_GROUP_NOTIFICATION_SOUND = 2;
    private static final int MENU_GROUP_ALARM_SOUND = 3;
    private static final int MENU_GROUP_SHARE = 4;
    private static final int MENU_GROUP_EXPANDED = 6;
    private static final int MENU_GROUP_DOWNLOAD_AND_PLAY = 11;
    private static final int MENU_GROUP_DOWNLOAD = 12;
    private static final int MENU_GROUP_CANCEL = 13;
    private static final int MENU_GROUP_PLAY = 14;
    private static final int MENU_GROUP_PLAY_DOWNLOADED = 15;
    private static final int MENU_GROUP_PAUSE = 16;
    private static final int MENU_GROUP_STOP = 17;
    private static final int MENU_GROUP_RESET = 18;
    private static final int MENU_GROUP_DELETE = 19;

    // optional playlist refresh action
    private boolean needsRefresh;
    /**
     * Set when startRefreshSpinner runs before the refresh menu item exists. onCreateOptionsMenu
     * checks it and starts the spinner then. It is also written to and read from the saved
     * instance state, so the request outlives a rotation.
     */
    private boolean progressRunning;
    /**
     * Set to true in onRetainCustomNonConfigurationInstance and back to false in onPause.
     */
    private boolean retainingConfig;

    // playlist file location
    private static final String PLAYLIST_FILENAME =
            "Audio522784_playlist.json";

    // cache file location
    private static final String CACHE_FILENAME =
            "audio_cache.dat";

    /**
     * A startup cache for this screen that the cache connection merges into the shared cache file
     * after binding. The merge is skipped once the service marks this name as not found.
     */
    private static final String STARTUP_CACHE_FILENAME =
            "Audio522784_cache.dat";

    // audio button views
    private MenuItem refreshMenuItem;
    /**
     * The play and pause buttons are looked up lazily, and exactly one of the two is visible at
     * any time, as updatePlayPauseButtons decides.
     */
    private ImageButton playButton;
    private ImageButton pauseButton;

    // audio object that holds playlist
    private Playlist playlist;

    // audio bound service
    private AudioService audioService;
    private boolean serviceBound = false;
    /**
     * bindRequested stops onStart from binding again while a bind is still pending. playTrackAt
     * also sets it when it binds. onStop clears both flags after unbinding.
     */
    private boolean bindRequested = false;

    // audio cache bound service
    private AudioCacheService cacheService;
    /**
     * Set in the cache connection callback and cleared on disconnect or in onStop. onStart binds
     * again only while it is false.
     */
    private boolean cacheBound;

    private CacheOperations pendingDownload;

    /**
     * At most one sync task is kept. startCacheSync cancels the previous task before starting a
     * new one, and onStop cancels and drops it.
     */
    private CacheSyncTask cacheSyncTask;

    // track info
    String trackInfoTitle;
    /**
     * The trackInfo fields are filled by setTrackInfo and read by onPrepareDialog to fill the
     * track info dialog. onSaveInstanceState writes them and onCreate reads them back, so a
     * rotated activity can show the same dialog again.
     */
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;

    /**
     * Vertical scroll of the info dialog's text. It is captured in onSaveInstanceState, reapplied
     * after layout in onPrepareDialog, and reset to 0 whenever showTrackInfo opens a new dialog.
     */
    int trackInfoScrollY;

    /**
     * The item whose details are being fetched. It is non-null from the context menu selection
     * until showTrackInfo runs or the fetch is cancelled. It is saved as a parcelable, and a
     * restored value makes onCreate treat the track info dialog as showing.
     */
    AudioItem pendingTrackItem;

    /**
     * The running metadata fetch. It is cancelled when the progress dialog is cancelled or the
     * activity is destroyed, and cleared by showTrackInfo when a result arrives.
     */
    MetadataTask trackInfoTask;
    /**
     * volatile, so a write from any thread is seen by the next read. It is saved and restored
     * under STATE_LAST_TRACK_URL.
     */
    volatile String lastTrackUrl;

    private StreamMode playerType = StreamMode.STREAM;

    // request codes
    private static final int REQUEST_ALL_PERMISSION_FOR_RINGTONE = 1;
    /**
     * Codes 1 to 3 are used both as permission request codes and to pick the ringtone type in
     * saveTrackWithPermission and onRequestPermissionsResult. Code 50 is the activity result code
     * for the system write-settings screen.
     */
    private static final int REQUEST_ALL_PERMISSION_FOR_NOTIFICATION_SOUND = 2;
    private static final int REQUEST_ALL_PERMISSION_FOR_ALARM_SOUND = 3;
    private static final int REQUEST_WRITE_SETTINGS_FOR_TRACK = 50;

    /**
     * A value of -1 means no request is pending. Both fields are set before asking for write
     * settings or storage permission, and reset when the request completes, is declined or is
     * cancelled.
     */
    private int pendingRequestCode = -1;
    private int pendingTrackIndex = -1;

    private boolean titleBlinkOn = false;

    /**
     * Created when the activity object is constructed on the main thread, so the runnables it
     * posts run on the UI thread. That is why showTrackInfo and the dialog code post through it.
     */
    private final Handler handler = new Handler();

    /**
     * applyToolbarColor overwrites this value. It tints the playback controls and time labels, and
     * marks the shuffle and repeat indicators when their mode is active.
     */
    private int accentColor = 0xDFFFFFFF;

    // color accents for user to pick out dynamic elements
    private int iconColor = 0xDFFFFFFF;

    /**
     * Inflated in onCreateDialog for the track info dialog; onPrepareDialog and
     * onSaveInstanceState look up its child views.
     */
    private View trackInfoView;

    /**
     * One toast is created and reused, so a new message replaces the text of the one already
     * showing instead of queuing behind it.
     */
    private Toast toast = null;
    /**
     * True from the moment showTrackInfo opens the info dialog until its OK button or cancel
     * clears it. It is saved with the instance state, and when true onCreate loads the playlist
     * file with a maximum age of 0.
     */
    boolean showingTrackInfo;

    /**
     * Index of this class in the activity_000_classes array, found in onCreate, or -1 when it is
     * not listed. It is passed to ShareTextHelper to name the screen in share text that has no
     * track label.
     */
    int activityIndex = -1;

    private int rotation = -1;

    /**
     * Track index taken from the AutoPlayTrack intent extra; -1 means none. Whichever of
     * onServiceConnected or refreshTrackList first has a playlist and a service consumes it. It
     * takes priority over playFirstTrackPending.
     */
    private int autoPlayTrack = -1;

    // for option to save a ringtone instead of streaming it
    private boolean ringtoneAllowed = true;
    /**
     * These flags decide both which entries onCreateTrackMenu adds and whether
     * onContextItemSelected acts on them. All start as true, and no code in this class changes
     * them.
     */
    private boolean notificationAllowed = true;
    private boolean alarmAllowed = true;
    private boolean shareAllowed = true;
    private boolean optionsShareAllowed = true;

    // status text when not playing
    private String statusText;

    // audio views
    private SeekBar seekBar;
    /**
     * The time and title views are looked up lazily by their setters. onStop drops trackTitleView
     * and seekBar, so the views are found again in the next layout pass.
     */
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;

    /**
     * Bundle keys for onSaveInstanceState and onCreate. Under this first key the pending AudioItem
     * is stored as a parcelable, and only when a fetch was in progress.
     */
    private static final String STATE_GETTING_TRACK_INFO = "GettingTrackInfo";
    private static final String STATE_LAST_TRACK_URL = "LastTrackUrl";
    private static final String STATE_SHOWING_TRACK_INFO = "ShowingTrackInfo";
    private static final String STATE_TRACK_INFO_TITLE = "TrackInfoTitle";
    private static final String STATE_TRACK_INFO_ARTIST = "TrackInfoArtist";
    private static final String STATE_TRACK_INFO_ALBUM = "TrackInfoAlbum";
    private static final String STATE_TRACK_INFO_YEAR = "TrackInfoYear";
    private static final String STATE_TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast";
    private static final String STATE_TRACK_INFO_DESCRIPTION = "TrackInfoDescription";
    private static final String STATE_TRACK_INFO_SCROLL_Y = "TrackInfoScrollY";
    private static final String STATE_STATUS_TEXT = "StatusText";
    /**
     * This key stores progressRunning, so a refresh spinner that was requested before the menu
     * existed is still started after the activity is recreated.
     */
    private static final String STATE_START_PROGRESS_WHEN_ACTION_READY = "StartProgressWhenActionReady";
    private static final String STATE_NEED_REFRESH_ACTION = "NeedRefreshAction";
    private static final String STATE_PLAYLIST_IS_EXPANDABLE = "PlaylistIsExpandable";

    /**
     * Ids for the managed dialogs. showDialog builds a dialog once in onCreateDialog and refills
     * it in onPrepareDialog each time it is shown. removeDialog discards it, so the next show
     * builds it again.
     */
    private static final int DIALOG_ID_TRACK_INFO = 2;
    private static final int DIALOG_ID_GETTING_TRACK_INFO = 3;

    // bound service connections
    private ServiceConnection audioServiceConnection = new ServiceConnection()
    {
        // Runs after bindService from onStart or playTrackAt. It brings the playback UI in line
        // with the service, settles which playlist the service should hold, and then starts any
        // pending auto-play.
        @Override
        public final void onServiceConnected(ComponentName className, IBinder binder)
        {
            // The service must return a LocalBinder, because the cast fails for any other binder
            // type.
            audioService = (AudioService) ((LocalBinder) binder).serviceReference.get();
            serviceBound = true;
            // The UI is refreshed here because, until the service is bound, refreshPlaybackUi
            // keeps the seek bar disabled and shows no_track.
            refreshPlaybackUi();

            // keep the title blinking while paused
            if ((audioService != null) && isPlaylistPlaying() &&
                    (audioService.getState() == AudioService.PlaybackState.Paused))
            {
                startTitleBlink();
            }

            // There are three cases. If the service's non-empty playlist isSameAs ours, we adopt
            // the service's instance so that both share one object with its current index and
            // state. If the service has no playlist or an empty one, it gets ours. If it plays a
            // different playlist, nothing is changed here.
            if ((playlist != null) && (audioService != null))
            {
                // get playlist from service
                final Playlist playerPlaylist =
                        audioService.getPlaylist();

                // size() is called only after the null check, so a service with no playlist takes
                // the else branch and receives ours.
                if ((playerPlaylist != null) && (playerPlaylist.size() != 0))
                {
                    if (playlist.isSameAs(playerPlaylist))
                    {
                        // use player playlist
                        playlist = playerPlaylist;
                        audioService.startOffset = 0;
                        audioService.setShouldResume(false);

                        // update UI
                        final TrackListAdapter trackListAdapter =
                                (TrackListAdapter) trackList.getAdapter();

                        // The adapter is null until refreshTrackList has run once, for example
                        // while the playlist manager is still loading.
                        if (trackListAdapter != null)
                        {
                            trackListAdapter.setPlaylist(playerPlaylist);
                        }
                    }
                }
                else
                {
                    // put our playlist in player
                    audioService.setPlaylist(playlist);
                    audioService.startOffset = 0;
                    audioService.setShouldResume(false);
                }

                // play first track or requested track
                if (autoPlayTrack >= 0)
                {
                    // playTrackAt gives the service this playlist when the adapter has a row at
                    // the index. That can replace a different playlist the service had kept above.
                    // Both flags are cleared so refreshTrackList does not start playback a second
                    // time.
                    playTrackAt(autoPlayTrack);
                    autoPlayTrack = -1;
                    playFirstTrackPending = false;
                }
                else if (playFirstTrackPending)
                {
                    playTrackAt(0);
                    playFirstTrackPending = false;
                }
            }
            // The icons are redrawn because the effective modes can fall back to the playlist or
            // the service, which may both have changed above.
            updateModeIcons();
        }

        @Override
        public final void onServiceDisconnected(ComponentName arg0)
        {
            // Only the flag is cleared. audioService keeps its old reference until onDestroy sets
            // it to null.
            serviceBound = false;
        }
    };

    private ServiceConnection cacheServiceConnection = new ServiceConnection()
    {
        // Makes CACHE_FILENAME the service's active cache. A file already loaded is synced at
        // once; the other branches select the cache and leave the sync to
        // AudioCacheServiceReceiver when the LOADED broadcast arrives. Then it asks for the
        // startup cache to be merged.
        @Override
        public final void onServiceConnected(ComponentName className, IBinder binder)
        {
            // As with the audio service, the binder must be a LocalBinder for this cast to work.
            cacheService = (AudioCacheService) ((LocalBinder) binder).serviceReference.get();
            cacheBound = true;

            if (CACHE_FILENAME.length() > 0)
            {
                // With a cache object present there are three outcomes. If it has no file name,
                // the wanted file is selected with true. If another file is loaded, it is saved
                // and closed first. If the wanted file is already loaded, it is only synced.
                if (cacheService.currentCache != null)
                {
                    if (!CACHE_FILENAME.equals(cacheService.currentFileName))
                    {
                        if ((cacheService.currentFileName == null) || (cacheService.currentFileName.length() <= 0))
                        {
                            cacheService.selectCache(CACHE_FILENAME, true);
                        }
                        else
                        {
                            // save and close the cache in use before switching
                            cacheService.saveCache(cacheService.currentFileName);
                            // The outgoing cache is saved and then closed before selecting the new
                            // one, so its in-memory changes are written out and not lost in the
                            // switch.
                            cacheService.closeCache(cacheService.currentFileName);
                            cacheService.selectCache(CACHE_FILENAME, false);
                        }
                    }
                    else
                    {
                        // the cache is already loaded
                        startCacheSync();
                    }
                }
                else
                {
                    // With no cache object loaded at all, the file is selected directly with false
                    // as the second argument.
                    cacheService.selectCache(CACHE_FILENAME, false);
                }
            }

            // merge the startup cache into the loaded one
            // The per-activity startup cache is merged into the shared cache at most once.
            // isMarkedNotFound prevents repeats, and the name check stops a file from being merged
            // into itself. The loader is asked to delete the startup file after merging.
            if ((STARTUP_CACHE_FILENAME.length() > 0) &&
                    !AudioCacheService.isMarkedNotFound(cacheService, STARTUP_CACHE_FILENAME) &&
                    !STARTUP_CACHE_FILENAME.equals(cacheService.currentFileName))
            {
                // The merge runs in AudioCacheLoader, started through the cache service's context.
                // The intent carries the startup file name and the merge-and-delete flag as
                // extras.
                final Intent mergeIntent = new Intent(cacheService, AudioCacheLoader.class);
                mergeIntent.putExtra(
                        "com.Alravel.Sounds.Notification.Effects.Music.Ringtones.extra.FILENAME",
                        STARTUP_CACHE_FILENAME);
                mergeIntent.putExtra(
                        "com.Alravel.Sounds.Notification.Effects.Music.Ringtones.extra.MERGE_AND_DELETE",
                        true);
                cacheService.startService(mergeIntent);
            }
        }

        @Override
        public final void onServiceDisconnected(ComponentName arg0)
        {
            // pendingDownload is dropped together with the connection, because any download it
            // describes cannot go through this binder any more.
            cacheBound = false;
            pendingDownload = null;
        }
    };

    /**
     * Each run toggles the current-time label once between visible and invisible. startTitleBlink
     * posts it through the runner's handler with the runner's delay, and stopTitleBlink cancels it
     * and forces the label visible.
     */
    private DelayedRunner titleBlinker =
            new DelayedRunner(
                    new Runnable() {

                        @Override
                        public final void run()
                        {
                            // toggle the current time visibility
                            if (currentTimeView != null)
                            {
                                // The flag holds the visibility for this run and is then flipped.
                                // Starting from false, the first run hides the time and sets the
                                // flag to true, and the next run shows it again.
                                currentTimeView.setVisibility(
                                        titleBlinkOn
                                                ? View.VISIBLE
                                                : View.INVISIBLE
                                );
                                titleBlinkOn = !titleBlinkOn;
                            }
                        }
                    }
            );

    /**
     * Called once a second while the service plays. Each run copies the service position to the
     * seek bar and the current-time label, then posts itself again on the seek bar only if the
     * service is still playing. The loop therefore ends when playback pauses or stops, and
     * refreshPlaybackUi starts it again.
     */
    private Runnable progressRunnable = new Runnable() {
        @Override
        public final void run() {
            if (audioService != null)
            {
                if (seekBar != null)
                {
                    final int progress = audioService.getCurrentPosition();

                    // getCurrentPosition returns -1 when there is no position, and the label then
                    // shows 0:00 instead of a formatted time.
                    if (progress != -1)
                    {
                        seekBar.setProgress(progress);
                        setCurrentTime(TimeFormat.format(progress));
                    }
                    else
                    {
                        seekBar.setProgress(progress);
                        setCurrentTime("0:00");
                    }

                    if (audioService.isPlaying())
                    {
                        // The runnable is posted on the seek bar rather than on handler, so it
                        // runs on the UI thread through the view.
                        seekBar.postDelayed(progressRunnable, 1000L);
                    }
                }
            }
        }
    };

    // receivers
    public class AudioServiceReceiver extends BroadcastReceiver
    {
        /**
         * Handles broadcasts from AudioService. All of them are ignored unless the service is
         * playing this activity's playlist, so playback started from another screen does not
         * rewrite these controls.
         */
        @Override
        public void onReceive(Context context, Intent intent)
        {
            final String action = intent.getAction();

            // isPlaylistPlaying also needs a bound service, so broadcasts that arrive before
            // binding completes are dropped, and onServiceConnected draws the state instead.
            if (!isPlaylistPlaying())
            {
                return;
            }

            // player has state change
            if ("com.Alravel.Sounds.Notification.Effects.Music.Ringtones.broadcast.STATE_CHANGED".equals(action))
            {
                final String stateName =
                        intent.getStringExtra(
                                "com.Alravel.Sounds.Notification.Effects.Music.Ringtones.extra.STATE");

                // The STATE extra must hold the exact name of a PlaybackState constant, because
                // Enum.valueOf throws for a null or unknown name.
                switch (AudioService.PlaybackState.valueOf(stateName))
                {
                    // player is preparing to play stream
                    case Preparing:

                        if (audioService != null)
                        {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        // Preparing counts as playing for the buttons, so the pause button shows
                        // while the stream loads. The seek bar and time are reset to 0 for the new
                        // track.
                        updatePlayPauseButtons(true);
                        stopTitleBlink();

                        // reset progress
                        if (seekBar != null)
                        {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        break;

                    // player is stopped
                    case Stopped:

                        // On stop the progress is reset, the play button shows again, and any
                        // pause blink ends with the time label visible.
                        resetProgress();
                        updatePlayPauseButtons(false);
                        stopTitleBlink();

                        // if last known message was not default
                        // clear the title
                        if ((statusText != null) &&
                                !statusText.equals(
                                        getString(R.string.no_track)))
                        {
                            // The title is blanked only when it shows something other than the
                            // no_track text. An error message or track name left from before
                            // therefore disappears, while no_track stays as it is.
                            setTrackTitle("");
                        }
                        break;

                    // player is playing
                    case Playing:

                        // refreshPlaybackUi reads duration, position and title from the service
                        // and restarts the one-second progress loop, which stops by itself while
                        // paused.
                        refreshPlaybackUi();
                        updatePlayPauseButtons(true);
                        stopTitleBlink();
                        break;

                    // player is paused
                    case Paused:

                        // Paused shows the play button and starts blinking the current time.
                        // Preparing, Stopped and Playing all stop the blink.
                        updatePlayPauseButtons(false);
                        startTitleBlink();
                        break;

                    default:
                        break;
                }

                // Every row is redrawn, so the highlight and state of the current track follow the
                // new playback state.
                final RecyclerView.Adapter trackListAdapter =
                        trackList.getAdapter();

                if (trackListAdapter != null)
                {
                    trackListAdapter.notifyDataSetChanged();
                }
                return;
            }

            // player advanced to a new position
            if ("com.Alravel.Sounds.Notification.Effects.Music.Ringtones.broadcast.POSITION_CHANGED".equals(action))
            {
                // The position comes straight from the SEEK_POSITION extra, or 0 if it is absent,
                // so this works without a bound service.
                if (seekBar != null)
                {
                    final int progress =
                            intent.getIntExtra(
                                    "com.Alravel.Sounds.Notification.Effects.Music.Ringtones.extra.SEEK_POSITION",
                                    0);

                    seekBar.setProgress(progress);
                    setCurrentTime(TimeFormat.format(progress));
                }
                return;
            }

            // player changed now playing text
            if ("com.Alravel.Sounds.Notification.Effects.Music.Ringtones.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
            {
                String nowPlayingText =
                        intent.getStringExtra(
                                "com.Alravel.Sounds.Notification.Effects.Music.Ringtones.extra.NOW_PLAYING_TEXT");

                // Empty text becomes the no_track string. Text that arrives after the player has
                // stopped, while the title shows another status such as an error, is replaced by
                // an empty string, so a late update does not overwrite that status.
                if ((nowPlayingText == null) || (nowPlayingText.length() == 0))
                {
                    nowPlayingText = getString(R.string.no_track);
                }
                else if ((audioService != null) &&
                        (audioService.getState() ==
                        AudioService.PlaybackState.Stopped) &&
                        (statusText != null) &&
                        !statusText.equals(getString(R.string.no_track)))
                {
                    // don't use this text if we have since stopped
                    // and other status text was shown
                    nowPlayingText = "";
                }
                setTrackTitle(nowPlayingText);
                return;
            }

            // player reports error
            if ("com.Alravel.Sounds.Notification.Effects.Music.Ringtones.broadcast.ERROR".equals(action))
            {
                final String errorMessage =
                        intent.getStringExtra(
                                "com.Alravel.Sounds.Notification.Effects.Music.Ringtones.extra.ERROR_MESSAGE");

                // setTrackTitle also stores the message in statusText, so a later Stopped
                // broadcast sees a status other than no_track and clears it.
                if (errorMessage != null)
                {
                    setTrackTitle(errorMessage);
                }
            }
        }
    }

    /**
     * Registered in onStart for the cache service's LOADED broadcast. Any broadcast it receives
     * restarts the cache sync, because only then does the newly selected or merged cache know its
     * items.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            // the cache has been loaded or merged, so it is known now
            startCacheSync();
        }
    }

    /**
     * Registered in onStart for SetRingtoneService's RINGTONE_SET and ERROR actions.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            final String action = intent.getAction();

            if (!"com.Alravel.Sounds.Notification.Effects.Music.Ringtones.SetRingtoneService.RINGTONE_SET".equals(action))
            {
                "com.Alravel.Sounds.Notification.Effects.Music.Ringtones.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    /**
     * Receives Audio522784_PlaylistManager results. A loaded or expanded playlist replaces the
     * current one, a failed load starts an expansion, and an expansion error stops the spinner. A
     * PLAYLIST_SAVED broadcast matches none of the branches and changes nothing.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            final String action = intent.getAction();

            // playlist has been loaded
            if ("com.Alravel.Sounds.Notification.Effects.Music.Ringtones.Audio522784.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
            {
                // remember if service has this playlist
                boolean servicePlaylistSynced = (
                        (audioService != null) &&
                            ((audioService.getPlaylist() == null) ||
                            (audioService.getPlaylist().isSameAs(playlist))));

                // get the repeat and shuffle modes requested by user
                Playlist.RepeatMode repeatMode = getEffectiveRepeatMode();
                // The modes are read before the playlist is replaced, because getEffective*Mode
                // can fall back to the current playlist. servicePlaylistSynced was also computed
                // against the old playlist. It is true when the service has no playlist or the
                // same one, and only then is the new playlist pushed to the service below.
                Playlist.ShuffleMode shuffleMode = getEffectiveShuffleMode();

                // get the playlist out of the playlist manager
                final Playlist loadedPlaylist =
                        Audio522784_PlaylistManager.getCurrentPlaylist();

                // When the manager has no current playlist, the broadcast is ignored and the old
                // playlist stays.
                if (loadedPlaylist != null)
                {
                    playlist = loadedPlaylist;

                    // put repeat and shuffle modes from user before saving
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    // synchronizePlaylist copies the service's current index and player state into
                    // the new object before the list is drawn. It returns without touching the
                    // service when the service holds an unrelated playlist.
                    synchronizePlaylist(playlist);

                    // refresh the list view
                    refreshTrackList();

                    // update icons to reflect repeat and shuffle modes
                    updateModeIcons();

                    // save the playlist
                    savePlaylistFile();

                    // put our playlist in player
                    if (servicePlaylistSynced)
                    {
                        // startOffset is reset to 0 whenever this activity hands the service a
                        // playlist.
                        audioService.setPlaylist(playlist);
                        audioService.startOffset = 0;
                    }

                    // update playback buttons etc.
                    refreshPlaybackUi();

                    // After a reload the blink is resumed if this playlist is the one paused in
                    // the service, since refreshPlaybackUi stops the blink whenever this playlist
                    // is not playing.
                    if ((audioService != null) && isPlaylistPlaying() &&
                            (audioService.getState() == AudioService.PlaybackState.Paused))
                    {
                        startTitleBlink();
                    }
                }
                return;
            }

            // playlist was not loaded - we must expand it
            if ("com.Alravel.Sounds.Notification.Effects.Music.Ringtones.Audio522784.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
            {
                // A load that fails falls back to rebuilding the playlist from the resource
                // arrays.
                expandPlaylist();
                return;
            }

            // playlist was expanded - built from metadata
            if ("com.Alravel.Sounds.Notification.Effects.Music.Ringtones.Audio522784.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
            {
                // remember if service has this playlist
                boolean servicePlaylistSynced = (
                        (audioService != null) &&
                            ((audioService.getPlaylist() == null) ||
                            (audioService.getPlaylist().isSameAs(playlist))));

                // get the repeat and shuffle modes requested by user
                Playlist.RepeatMode repeatMode = getEffectiveRepeatMode();
                Playlist.ShuffleMode shuffleMode = getEffectiveShuffleMode();

                // get the playlist out of the playlist manager
                final Playlist expandedPlaylist =
                        Audio522784_PlaylistManager.getCurrentPlaylist();

                // Unlike the loaded branch, this one does not call savePlaylistFile, because
                // expandPlaylist already asked the manager to save after expanding. The spinner
                // stops even when no playlist came back.
                if (expandedPlaylist != null)
                {
                    playlist = expandedPlaylist;

                    // put repeat and shuffle modes from user before saving
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    synchronizePlaylist(playlist);

                    // refresh the list view
                    refreshTrackList();

                    // update icons to reflect repeat and shuffle modes
                    updateModeIcons();

                    // put our playlist in player
                    if (servicePlaylistSynced)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.startOffset = 0;
                    }
                }

                // stop the spinner
                stopRefreshSpinner();
                return;
            }

            // an error was reported
            if ("com.Alravel.Sounds.Notification.Effects.Music.Ringtones.Audio522784.PlaylistManager.broadcast.ERROR".equals(action))
            {
                final String statusName =
                        intent.getStringExtra(
                                "com.Alravel.Sounds.Notification.Effects.Music.Ringtones.PlaylistManager.extra.STATUS");

                if (statusName != null)
                {
                    // The STATUS extra must name a PlaylistStatus constant, or valueOf throws. A
                    // null extra skips the switch.
                    final PlaylistStatus status =
                            PlaylistStatus.valueOf(statusName);

                    switch (status)
                    {
                        case ERROR_EXPANDING:

                            // Only ERROR_EXPANDING has a reaction here: it ends the spinner that
                            // expandPlaylist started. Other statuses leave the screen unchanged.
                            stopRefreshSpinner();
                            break;

                        default:
                            break;
                    }
                }
            }
        }
    }

    /***********************************************************************************************
     * Private Methods
     **********************************************************************************************/

    private void applyToolbarColor(int primaryColor)
    {
        // accent
        if (primaryColor == -1)
        {
            // A primaryColor of -1 means no swatch colour. The accent then comes from the theme
            // that the toolbar_theme attribute points to, and if that attribute resolves to 0,
            // accentColor keeps its previous value. Any other value becomes the accent directly.
            final int toolbarTheme = ThemeResolver.resolveResourceId(
                    this,
                    R.attr.toolbar_theme);

            if (toolbarTheme != 0)
            {
                primaryColor = ThemeResolver.getAccentColor(
                        ThemeResolver.createThemedContext(this, toolbarTheme));
                accentColor = primaryColor;
            }
        }
        else
        {
            accentColor = primaryColor;
        }

        // default to accent color
        iconColor = accentColor;

        // use same theme as toolbar for icon color
        final int toolbarTheme =
                ThemeResolver.resolveResourceId(
                        this,
                        R.attr.toolbar_theme);

        if (toolbarTheme != 0)
        {
            // iconColor starts as the accent and is replaced by the colour ThemeResolver derives
            // from the toolbar theme and the accent, when that theme exists.
            iconColor =
                    ThemeResolver.getIconColor(
                            ThemeResolver.createThemedContext(this, toolbarTheme),
                            accentColor
                    );
        }

        // audio buttons
        ImageView imageView = findViewById(R.id.play);

        // The playback buttons and time labels take the accent, while only the shuffle and repeat
        // indicators take iconColor. Each view is optional and skipped when the layout lacks it.
        if (imageView != null)
        {
            imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }

        imageView = findViewById(R.id.pause);

        if (imageView != null)
        {
            imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }

        // audio text
        TextView textView = findViewById(R.id.track_title);

        if (textView != null)
        {
            textView.setTextColor(accentColor);
        }

        textView = findViewById(R.id.time_current);

        if (textView != null)
        {
            textView.setTextColor(accentColor);
        }

        imageView = findViewById(R.id.prev);

        if (imageView != null)
        {
            imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }

        imageView = findViewById(R.id.next);

        if (imageView != null)
        {
            imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }

        // This tint is a starting point: updateShuffleIcon and updateRepeatIcon later tint an
        // active mode with the accent instead.
        imageView = findViewById(
                R.id.indicator_shuffle);

        if (imageView != null)
        {
            imageView.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
        }

        imageView = findViewById(
                R.id.indicator_repeat);

        if (imageView != null)
        {
            imageView.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
        }

        textView = findViewById(R.id.time_total);

        if (textView != null)
        {
            textView.setTextColor(accentColor);
        }
    }

    /**
     * Asks the playlist manager to rebuild the playlist from the four resource arrays, which are
     * passed as resource ids, and to save it to PLAYLIST_FILENAME. A bare playlist with the folder
     * path, creation mode, the current shuffle and repeat modes and this class name is first set
     * as the manager's current playlist. The answer arrives as PLAYLIST_EXPANDED or ERROR in
     * PlaylistManagerReceiver.
     */
    private void expandPlaylist()
    {
        // build a new playlist data file
        final Intent startServiceIntent =
                new Intent(
                        "com.Alravel.Sounds.Notification.Effects.Music.Ringtones.Audio522784.PlaylistManager.action.EXPAND",
                        null,
                        getApplicationContext(),
                        Audio522784_PlaylistManager.class
                );

        // create a playlist builder
        final Playlist.PlaylistBuilder playlistBuilder =
                new Playlist.PlaylistBuilder(this);

        // prepare to save to Audio522784 folder
        playlistBuilder.path =
                "Audio522784/playlist_0";
        playlistBuilder.creationMode =
                Playlist.PlaylistCreationMode.AUTOMATIC;

        // ensure new playlist mirrors user shuffle and repeat requests
        playlistBuilder.shuffleMode =
                getEffectiveShuffleMode();
        playlistBuilder.repeatMode =
                getEffectiveRepeatMode();
        playlistBuilder.activityClassName = getClass().getName();

        // put playlist in the current playlist reference
        Audio522784_PlaylistManager.setCurrentPlaylist(playlistBuilder.build());

        // add extra with pointers to playlist arrays for expansion
        startServiceIntent.putExtra(
                "com.Alravel.Sounds.Notification.Effects.Music.Ringtones.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio522784_track_files);
        startServiceIntent.putExtra(
                "com.Alravel.Sounds.Notification.Effects.Music.Ringtones.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio522784_track_titles);
        startServiceIntent.putExtra(
                "com.Alravel.Sounds.Notification.Effects.Music.Ringtones.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio522784_track_descriptions);
        startServiceIntent.putExtra(
                "com.Alravel.Sounds.Notification.Effects.Music.Ringtones.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio522784_track_types);

        startServiceIntent.putExtra(
                "com.Alravel.Sounds.Notification.Effects.Music.Ringtones.PlaylistManager.extra.FILENAME",
                PLAYLIST_FILENAME
        );

        // also get it saved to our playlist file
        startServiceIntent.putExtra(
                "com.Alravel.Sounds.Notification.Effects.Music.Ringtones.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
                true
        );

        // The spinner starts after the request is sent. If the menu is not built yet,
        // startRefreshSpinner only sets progressRunning, and onCreateOptionsMenu starts the
        // spinner later.
        startService(startServiceIntent);

        // use spinner while expanding
        startRefreshSpinner();
    }

    /**
     * Builds share text for one item. With a title it gives the title, then the non-empty artist,
     * featured artist and extra info in parentheses, then the URI when hasWebUrl is true. Without
     * a title it gives the URI alone. The label is always wrapped in the listening_to string, even
     * for a null item, which formats an empty label.
     */
    private String formatTrackLabel(final AudioItem audioItem)
    {
        String label = "";

        if (audioItem != null)
        {
            if ((audioItem.title != null) &&
                    (audioItem.title.length() > 0))
            {
                final boolean hasArtists =
                        ((audioItem.artist != null) &&
                                (audioItem.artist.length() > 0));
                final boolean hasFeaturing =
                        ((audioItem.featuredArtist != null) &&
                                (audioItem.featuredArtist.length() > 0));
                final boolean hasOther =
                        ((audioItem.extraInfo != null) &&
                                (audioItem.extraInfo.length() > 0));
                label = audioItem.title;

                // For example, title Song with artist A, no featured artist and extra info Live
                // gives "Song (A, Live)". With only extra info it gives "Song (Live)", and with
                // none of the three it gives plain "Song".
                if (hasArtists || hasFeaturing || hasOther)
                {
                    label += " (";

                    if (hasArtists)
                    {
                        label += audioItem.artist;

                        if (hasFeaturing)
                        {
                            label += ", " + audioItem.featuredArtist;
                        }

                        if (hasOther)
                        {
                            label += ", " + audioItem.extraInfo;
                        }
                    }
                    else if (hasFeaturing)
                    {
                        label += audioItem.featuredArtist;

                        if (hasOther)
                        {
                            label += ", " + audioItem.extraInfo;
                        }
                    }
                    else if (hasOther)
                    {
                        label += audioItem.extraInfo;
                    }

                    label += ")";
                }

                // append the track address
                if (audioItem.hasWebUrl())
                {
                    // The space is a separator between the label and the URI. When the title is
                    // present the label is never empty here, so the space is always added.
                    if (label.length() > 0)
                    {
                        label += " ";
                    }

                    label += audioItem.uri;
                }
            }
            else
            {
                // since we seem to have no title use URL instead
                if ((audioItem.uri != null) &&
                        (audioItem.uri.length() > 0))
                {
                    // An item with no title and no URI leaves the label empty, and the caller gets
                    // listening_to with nothing filled in.
                    label = audioItem.uri;
                }
            }
        }

        return getString(R.string.listening_to, label);
    }

    /**
     * A private preference file that holds REPEAT_MODE and PLAYLIST_MODE. setRepeatMode and
     * setShuffleMode write it, and the getSaved*Mode methods read it.
     */
    private SharedPreferences getPlayerPrefs()
    {
        return getSharedPreferences(
                "com.Alravel.Sounds.Notification.Effects.Music.Ringtones.AudioActivity",
                Context.MODE_PRIVATE);
    }

    /**
     * The saved preference comes first, then the playlist, then the service, then OFF.
     * getSavedRepeatMode returns OFF when nothing is stored and returns null only when
     * getPlayerPrefs is null, so the later fallbacks run only in that case.
     */
    private Playlist.RepeatMode getEffectiveRepeatMode()
    {
        // attempt to get saved repeat mode
        Playlist.RepeatMode effectiveRepeatMode = getSavedRepeatMode();

        // no saved repeat mode
        if (effectiveRepeatMode == null)
        {
            // playlist has been created
            if (playlist != null)
            {
                effectiveRepeatMode = playlist.repeatMode;
            }

            // service is available but no playlist yet
            else if (audioService != null)
            {
                effectiveRepeatMode = audioService.getRepeatMode();
            }

            // ultimate default - no playlist & no service
            else
            {
                effectiveRepeatMode = Playlist.RepeatMode.OFF;
            }
        }
        return effectiveRepeatMode;
    }

    /**
     * Works like getEffectiveRepeatMode: the saved preference, then the playlist, then the
     * service, then SEQUENTIAL. Since getSavedShuffleMode defaults to SEQUENTIAL, the fallbacks
     * run only when the preferences are null.
     */
    private Playlist.ShuffleMode getEffectiveShuffleMode()
    {
        // attempt to get saved shuffle mode (user preference)
        Playlist.ShuffleMode effectiveShuffleMode = getSavedShuffleMode();

        // no user preference for shuffle mode
        if (effectiveShuffleMode == null)
        {
            // playlist has been created
            if (playlist != null)
            {
                effectiveShuffleMode = playlist.shuffleMode;
            }

            // service is available but no playlist yet
            else if (audioService != null)
            {
                effectiveShuffleMode = audioService.getShuffleMode();
            }

            // ultimate default - no playlist & no service
            else
            {
                effectiveShuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return effectiveShuffleMode;
    }

    /**
     * The stored string must be a RepeatMode constant name, or valueOf throws. setRepeatMode only
     * ever writes name() values.
     */
    private Playlist.RepeatMode getSavedRepeatMode()
    {
        final SharedPreferences prefs = getPlayerPrefs();

        return (prefs != null)
                ? Playlist.RepeatMode.valueOf(
                        prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()))
                : null;
    }

    /**
     * The shuffle preference is kept under the PLAYLIST_MODE key. As with repeat mode, the stored
     * value must be a ShuffleMode name.
     */
    private Playlist.ShuffleMode getSavedShuffleMode()
    {
        final SharedPreferences prefs = getPlayerPrefs();

        return (prefs != null)
                ? Playlist.ShuffleMode.valueOf(
                        prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()))
                : null;
    }

    private static String getEventName()
    {
        return "audio_event";
    }

    /**
     * True when the service holds a playlist that isSameAs ours, whether it is playing, paused or
     * stopped. Most UI updates check this so that another playlist's playback does not alter these
     * controls.
     */
    private boolean isPlaylistPlaying()
    {
        return (
            (audioService != null) &&
            (playlist != null) &&
            (playlist.isSameAs(audioService.getPlaylist()))
        );
    }

    /**
     * Maps a RingtoneManager type to its display name for error toasts. Callers pass only the
     * three types named here, and any other value throws.
     */
    private String getRingtoneTypeName(int ringtoneType)
    {
        int stringId;

        switch (ringtoneType)
        {
            case RingtoneManager.TYPE_RINGTONE:

                stringId = R.string.ringtone;
                break;

            case RingtoneManager.TYPE_NOTIFICATION:

                stringId = R.string.notification_sound;
                break;

            case RingtoneManager.TYPE_ALARM:

                stringId = R.string.alarm_sound;
                break;

            default:

                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }
        return getString(stringId);
    }

    /**
     * A null URL never counts as new. With lastTrackUrl still null, any non-null URL counts as
     * new, so the first live-stream info request always fetches.
     */
    private boolean isNewTrackUrl(String trackUrl)
    {
        return ((trackUrl != null) && !trackUrl.equals(lastTrackUrl));
    }

    private void loadPlaylistFile(long maxAgeMillis)
    {
        // load the playlist file
        final Intent startServiceIntent =
                new Intent(
                        "com.Alravel.Sounds.Notification.Effects.Music.Ringtones.Audio522784.PlaylistManager.action.LOAD",
                        null,
                        this,
                        Audio522784_PlaylistManager.class
                );
        // maxAgeMillis goes to the manager together with the file name. onCreate passes 0 while a
        // track info dialog is shown or restored, and DAY_IN_MILLIS (one day)
        // otherwise; onRestart also passes one day. The result arrives as PLAYLIST_LOADED or
        // PLAYLIST_NOT_LOADED.
        startServiceIntent.putExtra(
                "com.Alravel.Sounds.Notification.Effects.Music.Ringtones.PlaylistManager.extra.FILENAME",
                PLAYLIST_FILENAME
        );
        startServiceIntent.putExtra(
                "com.Alravel.Sounds.Notification.Effects.Music.Ringtones.PlaylistManager.extra.MAX_AGE_MILLISECS",
                maxAgeMillis
        );
        startService(startServiceIntent);
    }

    /**
     * A null TelephonyManager counts as cellular, and only PHONE_TYPE_NONE is rejected. The result
     * gates the ringtone menu entry and the TYPE_RINGTONE path of setRingtoneFromTrack.
     */
    private boolean isCellularDevice()
    {
        final TelephonyManager telephonyManager =
                (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        return (
                (telephonyManager == null) ||
                (telephonyManager.getPhoneType() !=
                        TelephonyManager.PHONE_TYPE_NONE)
        );
    }

    private static boolean isExternalStorageReady()
    {
        // Only MEDIA_MOUNTED passes, so a read-only mount fails this check. CacheSyncTask, by
        // contrast, accepts read-only storage.
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * Looks up the seek bar again and draws all playback controls from the service. When the
     * service plays this playlist, it enables seeking, sets the duration, position and title,
     * starts the progress loop while playing and installs the seek listener. Otherwise it resets
     * everything to the idle look with no_track.
     */
    private void refreshPlaybackUi()
    {
        seekBar = findViewById(R.id.seekbar);

        if (seekBar != null)
        {
            // When the service holds another playlist or is not bound yet, the else branch
            // disables the seek bar, so it cannot seek that playlist.
            if ((audioService != null) && isPlaylistPlaying())
            {
                // audio service has same playlist as used in this list
                // show ui state from service
                seekBar.setEnabled(true);

                // if something is loaded displays its progress
                if (audioService.isTrackLoaded())
                {
                    // set the max
                    seekBar.setMax(audioService.getDuration());

                    // set the title
                    if ((trackTitleView == null) ||
                            (statusText == null) ||
                            statusText.equals(getString(R.string.no_track)))
                    {
                        // The service's now-playing text replaces the title only when no title
                        // view exists yet or the status is null or no_track. A status or error
                        // text set by a broadcast therefore stays visible.
                        setTrackTitle(audioService.getNowPlayingText());
                    }

                    // set progress parameters
                    int progress = audioService.getCurrentPosition();

                    String progressText;

                    // A -1 position or duration means the service has no value yet, and both show
                    // as 0:00. The seek bar is set to 0 in that case rather than -1.
                    if (progress != -1)
                    {
                        seekBar.setProgress(progress);
                        progressText = TimeFormat.format(progress);
                    }
                    else
                    {
                        seekBar.setProgress(0);
                        progressText = "0:00";
                    }
                    setCurrentTime(progressText);

                    // The variable is reused for the total duration, which follows the same -1
                    // rule as the position.
                    progress = audioService.getDuration();

                    if (progress != -1)
                    {
                        progressText = TimeFormat.format(progress);
                    }
                    else
                    {
                        progressText = "0:00";
                    }
                    setTotalTime(progressText);

                    // start or continue update cycle
                    if (audioService.isPlaying())
                    {
                        // Starts the one-second progress loop. progressRunnable posts itself again
                        // only while the service stays playing.
                        seekBar.postDelayed(progressRunnable, 1000L);
                    }
                }
                else
                {
                    seekBar.setProgress(0);
                }

                // listen to user changes
                seekBar.setOnSeekBarChangeListener(
                        new SeekBar.OnSeekBarChangeListener() {

                    // Only drags by the user act here, since the progress loop's setProgress calls
                    // arrive with fromUser false. The service seeks only when it holds our
                    // playlist, but the time label follows the drag either way.
                    @Override
                    public final void onProgressChanged(SeekBar sBar, int progress,
                                                  boolean fromUser) {
                        if (fromUser && (audioService != null))
                        {
                            // if this is our playlist, seek the player
                            if (isPlaylistPlaying())
                            {
                                audioService.seekTo(progress);
                            }

                            setCurrentTime(
                                    TimeFormat.format(progress));
                        }
                    }

                    @Override
                    public final void onStartTrackingTouch(SeekBar sBar) {
                    }

                    @Override
                    public final void onStopTrackingTouch(SeekBar sBar) {
                    }
                });

                // The buttons follow the service's live playing state, not the position read
                // above.
                updatePlayPauseButtons(audioService.isPlaying());
            }
            else
            {
                // this playlist is not playing so disable seekbar
                seekBar.setEnabled(false);
                // An idle seek bar is set to 0 with both times at 0:00, and the title shows
                // no_track, which later code compares against to decide whether to overwrite the
                // title.
                seekBar.setProgress(0);
                updatePlayPauseButtons(false);
                setCurrentTime("0:00");
                setTotalTime("0:00");
                setTrackTitle(getString(R.string.no_track));
                stopTitleBlink();

                // in case a track is playing now
                final RecyclerView.Adapter trackListAdapter =
                        trackList.getAdapter();

                if (trackListAdapter != null)
                {
                    trackListAdapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Creates the adapter on the first call and later gives it the new playlist, then restores the
     * saved scroll position. It also settles any pending auto-play once both the playlist and the
     * service exist; until then the pending values are kept for a later call or for
     * onServiceConnected.
     */
    private void refreshTrackList()
    {
        if (trackList == null)
        {
            return;
        }

        if (trackList.getAdapter() == null)
        {
            // This activity is passed as the context, the row click listener and the row menu
            // listener.
            trackList.setAdapter(
                    new TrackListAdapter(
                            this,
                            this,
                            this,
                            playlist
                    )
            );
        }
        else
        {
            final TrackListAdapter trackListAdapter =
                    (TrackListAdapter) trackList.getAdapter();

            if (trackListAdapter != null)
            {
                trackListAdapter.setPlaylist(playlist);
            }
        }

        // restore scrolled list position
        restoreListPosition();

        // play first track if no other track is requested
        if ((playlist != null) && (audioService != null))
        {
            // Auto-play starts only when the service is stopped, or paused on a different
            // playlist, so a track already running or paused in this playlist is not restarted.
            // autoPlayTrack is consumed whether or not playback started.
            if (autoPlayTrack >= 0)
            {
                final boolean playlistPlaying =
                        playlist.isSameAs(audioService.getPlaylist());

                // check if we should auto play
                if (audioService.isStopped() ||
                        (audioService.isPaused() && !playlistPlaying))
                {
                    // For example, with autoPlayTrack 3 and the service stopped, track 3 starts.
                    // If the service is paused on this same playlist, nothing starts and the
                    // request is still dropped.
                    playTrackAt(autoPlayTrack);
                }
                autoPlayTrack = -1;
            }
            else
            {
                // With no first-track request pending, the method returns here without clearing
                // anything.
                if (!playFirstTrackPending)
                {
                    return;
                }

                final boolean playlistPlaying =
                        playlist.isSameAs(audioService.getPlaylist());

                // check if we should auto play
                if (audioService.isStopped() ||
                        (audioService.isPaused() && !playlistPlaying))
                {
                    playTrackAt(0);
                }
            }
            // Reached by both branches, so a first-track request is dropped even when an explicit
            // autoPlayTrack was handled instead.
            playFirstTrackPending = false;
        }
    }

    /**
     * Records the pending request, then asks the user to confirm. OK opens the system
     * write-settings screen for this package with REQUEST_WRITE_SETTINGS_FOR_TRACK, and
     * onActivityResult continues from there. Cancel or back clears the pending values.
     */
    private void requestWriteSettingsForTrack(int requestCode, int trackIndex)
    {
        pendingRequestCode = requestCode;
        pendingTrackIndex = trackIndex;

        final DialogInterface.OnClickListener onClickListener =
                new DialogInterface.OnClickListener() {

                    @Override
                    public final void onClick(DialogInterface dialog, int which)
                    {
                        // showConfirmDialog gives both buttons this listener, so the negative
                        // button reaches the default branch and clears the pending request.
                        switch (which)
                        {
                            case DialogInterface.BUTTON_POSITIVE:

                                final Intent requestWriteSettingsIntent =
                                        new Intent(
                                                Settings.ACTION_MANAGE_WRITE_SETTINGS
                                        );
                                // The package: URI makes the settings screen open on this app's
                                // own entry. Its name must match the application's package for
                                // that to work.
                                requestWriteSettingsIntent.setData(
                                        Uri.parse(
                                                "package:com.Alravel.Sounds.Notification.Effects.Music.Ringtones"));
                                startActivityForResult(
                                        requestWriteSettingsIntent,
                                        REQUEST_WRITE_SETTINGS_FOR_TRACK
                                );
                                break;

                            default:

                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                                break;
                        }
                    }
        };

        final DialogInterface.OnCancelListener onCancelListener =
                new DialogInterface.OnCancelListener()
                {
                    @Override
                    public final void onCancel(DialogInterface dialog)
                    {
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                    }
                };

        // The pending values stay set while the dialog is open. Each way of closing the dialog
        // resets them except OK, which leaves them for onActivityResult.
        showConfirmDialog(
                getString(
                        R.string.write_settings_permission_request
                ),
                onClickListener,
                onCancelListener
        );
    }

    private void restoreListPosition()
    {
        // getPreferences(MODE_PRIVATE) is this activity's private preference file.
        // listIndex is written by saveListPosition and defaults to the top.
        final SharedPreferences prefs = getPreferences(MODE_PRIVATE);

        if (prefs != null)
        {
            final int listIndex = prefs.getInt("listIndex", 0);

            if (trackLayoutManager != null)
            {
                trackLayoutManager.scrollToPosition(listIndex);
            }
        }
    }

    /**
     * Asks the playlist manager to write the current playlist to PLAYLIST_FILENAME.
     */
    private void savePlaylistFile()
    {
        final Intent startServiceIntent =
                new Intent(
                        "com.Alravel.Sounds.Notification.Effects.Music.Ringtones.Audio522784.PlaylistManager.action.SAVE",
                        null,
                        this,
                        Audio522784_PlaylistManager.class
                );
        startServiceIntent.putExtra(
                "com.Alravel.Sounds.Notification.Effects.Music.Ringtones.PlaylistManager.extra.FILENAME",
                PLAYLIST_FILENAME
        );

        // The intent carries only the file name, and the manager reads the playlist from its
        // static current-playlist slot. That is why setCurrentPlaylist has to come before
        // startService.
        Audio522784_PlaylistManager.setCurrentPlaylist(playlist);
        startService(startServiceIntent);
    }

    /**
     * Second gate after write settings: the WRITE_EXTERNAL_STORAGE permission. Without it, the
     * user sees a rationale dialog first when Android asks for one, and then the permission
     * request; results return to onRequestPermissionsResult with the same code. With permission
     * granted, the request code picks the ringtone type and the track is set at once.
     */
    private void saveTrackWithPermission(int requestCode, int trackIndex)
    {
        pendingRequestCode = requestCode;
        pendingTrackIndex = trackIndex;

        // check whether we should request permission or save
        if (ContextCompat.checkSelfPermission(
                this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE) !=
                PackageManager.PERMISSION_GRANTED)
        {
            // if we're denied permission and we should try again
            if (ActivityCompat.shouldShowRequestPermissionRationale(
                    this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE))
            {
                final DialogInterface.OnClickListener onClickListener =
                        new DialogInterface.OnClickListener() {

                            @Override
                            public final void onClick(
                                    DialogInterface dialog,
                                    int which)
                            {
                                switch (which)
                                {
                                    case DialogInterface.BUTTON_POSITIVE:

                                        // pendingRequestCode is read when the button is clicked.
                                        // It still holds the requestCode stored above unless
                                        // another request replaced it while the dialog was open.
                                        ActivityCompat.requestPermissions(
                                                Audio522784.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingRequestCode
                                        );
                                        break;

                                    default:

                                        pendingRequestCode = -1;
                                        pendingTrackIndex = -1;
                                        break;
                                }
                            }
                        };

                final DialogInterface.OnCancelListener onCancelListener =
                        new DialogInterface.OnCancelListener()
                        {
                            @Override
                            public final void onCancel(DialogInterface dialog)
                            {
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                            }
                        };

                showConfirmDialog(
                        getString(R.string.file_save_permission_request),
                        onClickListener,
                        onCancelListener
                );
            }

            // if we have not been denied, request permission from Android
            else
            {
                // With no rationale needed, the system dialog is shown directly, and the pending
                // values wait for onRequestPermissionsResult.
                ActivityCompat.requestPermissions(
                        this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        requestCode);
            }
        }

        // we have permission
        else
        {
            // Request codes 1, 2 and 3 map to ringtone, notification and alarm. Any other code
            // does nothing, but the pending values are still reset afterwards.
            switch (requestCode)
            {
                case REQUEST_ALL_PERMISSION_FOR_RINGTONE:

                    setRingtoneFromTrack(
                            trackIndex,
                            RingtoneManager.TYPE_RINGTONE);
                    break;

                case REQUEST_ALL_PERMISSION_FOR_NOTIFICATION_SOUND:

                    setRingtoneFromTrack(trackIndex,
                            RingtoneManager.TYPE_NOTIFICATION);
                    break;

                case REQUEST_ALL_PERMISSION_FOR_ALARM_SOUND:

                    setRingtoneFromTrack(trackIndex,
                            RingtoneManager.TYPE_ALARM);
                    break;

                default:
                    break;
            }

            // reset values
            pendingRequestCode = -1;
            pendingTrackIndex = -1;
        }
    }

    /**
     * The view is looked up lazily. When the layout has no time_current view, the call changes
     * nothing.
     */
    private void setCurrentTime(String timeText)
    {
        if (currentTimeView == null)
        {
            currentTimeView = findViewById(R.id.time_current);
        }
        if (currentTimeView != null)
        {
            currentTimeView.setText(timeText);
        }
    }

    /**
     * Applies the repeat mode to the service, the playlist, the indicator icon and the saved
     * preference, in that order. The preference is what getEffectiveRepeatMode reads first, so it
     * decides the mode after a restart. A null or empty message shows no toast.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String message)
    {
        // put repeat mode in player
        if (audioService != null)
        {
            audioService.setRepeatMode(repeatMode);
        }

        // store it in playlist
        if (playlist != null)
        {
            playlist.repeatMode = repeatMode;
        }

        updateRepeatIcon(repeatMode);

        // store repeat mode preference
        final SharedPreferences prefs = getPlayerPrefs();

        if (prefs != null)
        {
            final SharedPreferences.Editor prefsEditor = prefs.edit();

            if (prefsEditor != null)
            {
                prefsEditor.putString("REPEAT_MODE", repeatMode.name());
                // commit writes the preference file synchronously on the calling thread, so the
                // new mode is on disk before the toast appears.
                prefsEditor.commit();
            }
        }

        if ((message != null) && (message.length() > 0))
        {
            showToast(message);
        }
    }

    /**
     * Checks, in order: that external storage is mounted writable, that a playlist exists, that
     * the index is valid, that the item is not live, and for TYPE_RINGTONE that the device can
     * make calls. Each failure shows a long toast and stops. On success, the item, the playlist
     * folder and the type go to SetRingtoneService.
     */
    private void setRingtoneFromTrack(int trackIndex, int ringtoneType)
    {
        if (!isExternalStorageReady())
        {
            Toast.makeText(
                    this,
                    getString(R.string.unable_to_set_no_external_storage,
                            getRingtoneTypeName(ringtoneType)),
                    Toast.LENGTH_LONG).show();
            return;
        }

        if (playlist != null)
        {
            AudioItem audioItem = null;

            if (playlist.isValidIndex(trackIndex))
            {
                audioItem = playlist.getItem(trackIndex);
            }

            // An index that is out of range leaves audioItem null, and the user gets the
            // could-not-get-item toast instead of an exception.
            if (audioItem != null)
            {
                // don't try to set live streams as ringtones
                if (audioItem.type.isLive())
                {
                    Toast.makeText(
                            this,
                            getString(
                                    R.string.unable_to_set_live_stream,
                                    getRingtoneTypeName(ringtoneType)
                            ),
                            Toast.LENGTH_LONG).show();
                    return;
                }

                // don't set ringtone unless device is cellular
                if (!isCellularDevice() &&
                        (ringtoneType == RingtoneManager.TYPE_RINGTONE))
                {
                    // The device check applies only to ringtones. Notification and alarm sounds
                    // can still be set on devices that cannot make calls.
                    Toast.makeText(
                            this,
                            R.string.unable_to_set_ringtone_on_wifi,
                            Toast.LENGTH_LONG
                    ).show();
                    return;
                }

                // The AudioItem is put into the intent as a parcelable, the same way
                // onSaveInstanceState stores it.
                final Intent setRingtoneServiceIntent =
                        new Intent(this, SetRingtoneService.class);
                setRingtoneServiceIntent.putExtra(
                        "com.Alravel.Sounds.Notification.Effects.Music.Ringtones.SetRingtoneService.AUDIO_ITEM",
                        audioItem);
                setRingtoneServiceIntent.putExtra(
                        "com.Alravel.Sounds.Notification.Effects.Music.Ringtones.SetRingtoneService.AUDIO_FOLDER",
                        playlist.folder);
                setRingtoneServiceIntent.putExtra(
                        "com.Alravel.Sounds.Notification.Effects.Music.Ringtones.SetRingtoneService.RINGTONE_TYPE",
                        ringtoneType);
                startService(setRingtoneServiceIntent);
            }
            else
            {
                Toast.makeText(
                        this,
                        R.string.error_could_not_get_selected_item,
                        Toast.LENGTH_LONG).show();
            }
        }
        else
        {
            Toast.makeText(
                    this,
                    R.string.error_no_playlist,
                    Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Turning shuffle on reshuffles our playlist. The service's playlist, which can be the same
     * object, gets the mode and, when its item count allows, a copy of our shuffled order. Turning
     * shuffle off only changes the mode fields and leaves shuffledOrder as it is. The icon and the
     * saved preference are updated either way.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String message)
    {
        // store it in our playlist
        final Playlist currentPlaylist =
                playlist;

        if (currentPlaylist != null)
        {
            currentPlaylist.shuffleMode = shuffleMode;

            // shuffle() runs every time shuffle is chosen, even when it was already on, so each
            // choice gives a new order.
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE)
            {
                currentPlaylist.shuffle();
            }
        }

        final Playlist servicePlaylist =
                (audioService != null)
                        ? audioService.getPlaylist() : null;

        // With no service or no service playlist, only our own playlist and the preference change.
        if (servicePlaylist != null)
        {
            servicePlaylist.shuffleMode = shuffleMode;

            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE)
            {
                // use our shuffled order in the service playlist if it fits
                boolean synchronizedTracks = false;

                // Our order is copied only when it exists and either the service has no items or
                // both counts match. For example, with 10 shuffled entries and 10 service items
                // the order is shared; with 12 service items the service shuffles on its own
                // instead.
                if (((currentPlaylist != null) &&
                        (currentPlaylist.shuffledOrder != null)) &&
                    ((servicePlaylist.items == null) ||
                     (servicePlaylist.items.size() == 0) ||
                     (currentPlaylist.shuffledOrder.size() ==
                        servicePlaylist.items.size())))
                {
                    // A new list is made, so later changes to either playlist's order do not
                    // affect the other.
                    servicePlaylist.shuffledOrder =
                        new ArrayList<>(currentPlaylist.shuffledOrder);
                    synchronizedTracks = true;
                }

                if (!synchronizedTracks)
                {
                    servicePlaylist.shuffle();
                }
            }
        }

        updateShuffleIcon(shuffleMode);

        // store shuffle mode preference
        final SharedPreferences prefs = getPlayerPrefs();

        if (prefs != null)
        {
            final SharedPreferences.Editor prefsEditor = prefs.edit();

            if (prefsEditor != null)
            {
                prefsEditor.putString("PLAYLIST_MODE",
                        shuffleMode.name());
                prefsEditor.commit();
            }
        }

        if ((message != null) && (message.length() > 0))
        {
            showToast(message);
        }
    }

    private void setTotalTime(String timeText)
    {
        if (totalTimeView == null)
        {
            totalTimeView = findViewById(R.id.time_total);
        }
        if (totalTimeView != null)
        {
            totalTimeView.setText(timeText);
        }
    }

    /**
     * statusText mirrors the title even when the view is missing. Broadcast handlers and
     * refreshPlaybackUi compare it with no_track to decide whether to overwrite or clear the
     * title.
     */
    private void setTrackTitle(String titleText)
    {
        statusText = titleText;

        if (trackTitleView == null)
        {
            trackTitleView = findViewById(R.id.track_title);
        }
        if (trackTitleView != null)
        {
            trackTitleView.setText(titleText);
        }
    }

    /**
     * Both buttons share clickListener, which must tell them apart through its which argument.
     * Back or a touch outside goes to cancelListener.
     */
    private void showConfirmDialog(
            String message,
            DialogInterface.OnClickListener clickListener,
            DialogInterface.OnCancelListener cancelListener)
    {
        new AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(
                        android.R.string.ok,
                        clickListener
                )
                .setNegativeButton(
                        android.R.string.cancel,
                        clickListener
                )
                .setOnCancelListener(
                        cancelListener
                )
                .create()
                .show();
    }

    /**
     * Null or empty messages are ignored. Otherwise the one toast is reused, so quick repeated
     * mode changes show only the latest text.
     */
    private void showToast(String message)
    {
        if ((message != null) && (message.length() > 0))
        {
            if (toast == null)
            {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }

            if (toast != null)
            {
                toast.setText(message);
                toast.show();
            }
        }
    }

    /**
     * Receives the fetched details, or StreamInfo.empty() when none are available. It clears the
     * task and the pending item at once, then posts the dialog swap to the handler, which defers
     * it until the current callback, possibly onPrepareDialog itself, has returned.
     */
    private void showTrackInfo(final AudioItem audioItem, final StreamInfo streamInfo)
    {
        trackInfoTask = null;
        pendingTrackItem = null;

        if (handler != null)
        {
            // The posted runnable removes the progress dialog, stores the details, resets the
            // scroll and shows the info dialog, in that order, so onPrepareDialog for the info
            // dialog sees the new fields and showingTrackInfo set to true.
            handler.post(new Runnable() {
                @Override
                public final void run()
                {
                    removeDialog(DIALOG_ID_GETTING_TRACK_INFO);
                    setTrackInfo(audioItem, streamInfo);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(DIALOG_ID_TRACK_INFO);
                    // Recording the URI makes isNewTrackUrl false for the same live stream next
                    // time, so that stream's details are not fetched again.
                    lastTrackUrl = audioItem.uri;
                }
            });
        }
    }

    /**
     * Fills the fields that onPrepareDialog shows. Artist, album and year are always set to empty,
     * so those sections of the dialog stay hidden. The description comes straight from the item.
     */
    private void setTrackInfo(AudioItem audioItem, StreamInfo streamInfo)
    {
        String shoutcastText;

        // The empty info is recognised by reference, so only the exact StreamInfo.empty()
        // instance, or null, takes the plain-title branch.
        if ((streamInfo != null) && (streamInfo != StreamInfo.empty()))
        {
            final String lineSeparator = System.getProperty("line.separator");
            // When the stream reports a song, it goes after a blank line. For example, title Radio
            // with song Tune gives "Radio", two line separators, then "Tune". An empty song title
            // leaves just "Radio".
            trackInfoTitle = (streamInfo.getSongTitle().length() > 0)
                    ? audioItem.title + lineSeparator + lineSeparator + streamInfo.getSongTitle()
                    : audioItem.title;
            shoutcastText = new StringBuilder()
                    .append(getString((streamInfo.online != 0)
                            ? R.string.metadata_status_online
                            : R.string.metadata_status_offline))
                    .append(lineSeparator)
                    .append(getString(R.string.metadata_current_listeners,
                            streamInfo.currentListeners,
                            streamInfo.uniqueListeners))
                    .append(lineSeparator)
                    .append(getString(R.string.metadata_peak_listeners,
                            streamInfo.peakListeners))
                    .append(lineSeparator)
                    .append(getString(R.string.metadata_max_listeners,
                            streamInfo.maxListeners))
                    .append(lineSeparator)
                    .append(getString(R.string.metadata_bitrate,
                            streamInfo.bitrate))
                    .toString();
        }
        else
        {
            trackInfoTitle = audioItem.title;
            shoutcastText = "";
        }

        trackInfoShoutcast = shoutcastText;
        // The stream details hold online status, current and unique listeners, peak, maximum and
        // bitrate, one per line, each from its own format string.
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = audioItem.description;
    }

    /**
     * SEQUENTIAL sets the shuffle drawable tinted with iconColor. SHUFFLE keeps the current
     * drawable and tints it with the accent. Any other mode resets the drawable, tints it with
     * iconColor and returns before the final tint.
     */
    private void updateShuffleIcon(Playlist.ShuffleMode shuffleMode)
    {
        final ImageButton shuffleButton =
                findViewById(R.id.indicator_shuffle);

        if (shuffleButton != null)
        {
            int color;

            switch (shuffleMode)
            {
                case SEQUENTIAL:

                    shuffleButton.setImageDrawable(
                            getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    color = iconColor;
                    break;

                case SHUFFLE:

                    color = accentColor;
                    break;

                default:

                    shuffleButton.setImageDrawable(
                            getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleButton.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            shuffleButton.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * OFF shows the repeat drawable in iconColor, ONE_TRACK shows the repeat-one drawable in the
     * accent, and ALL_TRACKS shows the repeat drawable in the accent. For these three modes the
     * last setColorFilter call decides the visible tint.
     */
    private void updateRepeatIcon(Playlist.RepeatMode repeatMode)
    {
        final ImageView repeatView =
                findViewById(R.id.indicator_repeat);

        if (repeatView != null)
        {
            int color;

            switch (repeatMode)
            {
                case OFF:

                    repeatView.setImageDrawable(
                            getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    color = iconColor;
                    break;

                case ONE_TRACK:

                    repeatView.setImageDrawable(
                            getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    color = accentColor;
                    break;

                case ALL_TRACKS:

                    repeatView.setImageDrawable(
                            getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatView.setColorFilter(
                            ThemeResolver.resolveColor(this, R.attr.colorPrimary));
                    color = accentColor;
                    break;

                default:

                    repeatView.setImageDrawable(
                            getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatView.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            repeatView.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Both icons follow the effective modes, which means the saved preferences in normal use.
     */
    private void updateModeIcons()
    {
        updateShuffleIcon(getEffectiveShuffleMode());
        updateRepeatIcon(getEffectiveRepeatMode());
    }

    /**
     * Pause shows only when playing is true and the service holds this playlist; in every other
     * case play shows. Exactly one of the two buttons is visible, and the other is GONE.
     */
    private void updatePlayPauseButtons(boolean playing)
    {
        final boolean showPause = playing && isPlaylistPlaying();

        if (playButton == null)
        {
            playButton = findViewById(R.id.play);
        }
        if (playButton != null)
        {
            playButton.setVisibility(showPause ? View.GONE : View.VISIBLE);
        }

        if (pauseButton == null)
        {
            pauseButton = findViewById(R.id.pause);
        }
        if (pauseButton != null)
        {
            pauseButton.setVisibility(showPause ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * Moves the playlist's current index. Then, if the adapter has a row at that index and the
     * service exists, it hands the service this playlist and sends the play action with
     * TRACK_INDEX. When not bound, it binds with the same intent and leaves the UI refresh to
     * onServiceConnected; otherwise it refreshes now.
     */
    private void playTrackAt(int trackIndex)
    {
        if (playlist != null)
        {
            playlist.setCurrentIndex(trackIndex);
        }

        final TrackListAdapter trackListAdapter =
                (TrackListAdapter) trackList.getAdapter();

        // With no adapter or no row at the index, only setCurrentIndex runs, and nothing is sent
        // to the service.
        if ((((trackListAdapter != null)
                ? trackListAdapter.getItem(trackIndex) : null) != null) &&
                (audioService != null))
        {
            audioService.setPlaylist(playlist);
            audioService.startOffset = 0;
            audioService.setShouldResume(false);

            final Intent startServiceIntent =
                    new Intent(
                            audioService.getPlayAction(),
                            null,
                            this,
                            audioService.getClass()
                    );
            startServiceIntent.putExtra(
                    "com.Alravel.Sounds.Notification.Effects.Music.Ringtones.extra.TRACK_INDEX",
                    trackIndex);
            startService(startServiceIntent);

            // Dropping the cached title view makes setTrackTitle look it up again on its next
            // call.
            trackTitleView = null;

            // The service reference can outlive the binding after onServiceDisconnected, so
            // binding is requested again while the play intent is already on its way.
            if (!serviceBound)
            {
                bindRequested = true;
                bindService(startServiceIntent, audioServiceConnection, BIND_AUTO_CREATE);
                return;
            }

            refreshPlaybackUi();
        }
    }

    // copy play state and current track from the service playlist
    private void synchronizePlaylist(Playlist newPlaylist)
    {
        // Prepares newPlaylist before the service takes it. If the service's playlist differs from
        // ours but isSameAs newPlaylist, its now-playing item is located in newPlaylist: first by
        // the service's own index, then by equals, then by case-insensitive URI. The player state
        // is copied over, and the service gets newPlaylist. When the service holds an unrelated
        // playlist, it returns early without changing anything.
        if ((audioService != null) && (newPlaylist != null))
        {
            final Playlist servicePlaylist = audioService.getPlaylist();

            if (servicePlaylist != null)
            {
                // beginSync is called on Playlist before any fields are compared.
                Playlist.beginSync();

                final Playlist currentPlaylist = playlist;
                boolean samePlaylist = true;

                // When our playlist is the very object the service holds, nothing is compared, and
                // only the player state is copied below.
                if (currentPlaylist != servicePlaylist)
                {
                    // instanceof is false only for a null playlist, which counts as different.
                    if (currentPlaylist instanceof Playlist)
                    {
                        if (!EqualityHelper.areEqual(servicePlaylist.title, currentPlaylist.title) ||
                                !EqualityHelper.areEqual(servicePlaylist.id, currentPlaylist.id) ||
                                !EqualityHelper.areEqual(servicePlaylist.description, currentPlaylist.description) ||
                                !EqualityHelper.areEqual(servicePlaylist.folder, currentPlaylist.folder) ||
                                !EqualityHelper.areEqual(servicePlaylist.shuffleMode, currentPlaylist.shuffleMode) ||
                                !EqualityHelper.areEqual(servicePlaylist.creationMode, currentPlaylist.creationMode) ||
                                !EqualityHelper.areEqual(servicePlaylist.repeatMode, currentPlaylist.repeatMode) ||
                                !EqualityHelper.areEqual(servicePlaylist.activityClassName, currentPlaylist.activityClassName) ||
                                !EqualityHelper.areEqual(servicePlaylist.items, currentPlaylist.items) ||
                                !EqualityHelper.areEqual(servicePlaylist.shuffledOrder, currentPlaylist.shuffledOrder))
                        {
                            samePlaylist = false;
                        }
                    }
                    else
                    {
                        samePlaylist = false;
                    }
                }

                // For the same playlist object or a field-for-field copy, the current index is
                // kept as it is and only the state below is updated.
                if (!samePlaylist)
                {
                    // A service playing an unrelated playlist keeps it. The method returns before
                    // setPlaylist, so the activity's reload cannot take over another screen's
                    // playback.
                    if (!servicePlaylist.isSameAs(newPlaylist))
                    {
                        return;
                    }

                    // Example: the service index is 3 and its item still matches getCurrentItem,
                    // so index 3 is used. With -1 or a mismatch, the searches below run from index
                    // 0.
                    int trackIndex = servicePlaylist.getCurrentIndex();

                    // The service's index is trusted only when the item at that index is the one
                    // actually playing.
                    if ((trackIndex == -1) ||
                            !AudioItem.matches(servicePlaylist.getItem(trackIndex), audioService.getCurrentItem()))
                    {
                        final AudioItem currentItem = audioService.getCurrentItem();
                        trackIndex = -1;

                        if (currentItem != null)
                        {
                            // find the playing item in the new playlist
                            if (newPlaylist.items != null)
                            {
                                final int size = newPlaylist.items.size();

                                for (int index = 0; index < size; index++)
                                {
                                    if (currentItem.equals(newPlaylist.items.get(index)))
                                    {
                                        trackIndex = index;
                                        break;
                                    }
                                }
                            }

                            // otherwise match by address
                            if (trackIndex == -1)
                            {
                                // The URI match is the second choice, for when the playing item is
                                // not equal to any new item but still shares its address, ignoring
                                // case. A null URI on the playing item skips this step.
                                final String itemUri = currentItem.uri;

                                if ((newPlaylist.items != null) && (itemUri != null))
                                {
                                    final int size = newPlaylist.items.size();

                                    for (int index = 0; index < size; index++)
                                    {
                                        if (itemUri.equalsIgnoreCase(newPlaylist.items.get(index).uri))
                                        {
                                            trackIndex = index;
                                            break;
                                        }
                                    }
                                }
                            }
                        }
                    }

                    // isValidIndex rejects -1, so when no match is found, newPlaylist keeps its
                    // own current index.
                    if (newPlaylist.isValidIndex(trackIndex))
                    {
                        newPlaylist.setCurrentIndex(trackIndex);
                    }
                }

                // The state is copied in every case where the service has a playlist, even when
                // the playlists are the same object.
                newPlaylist.playerState = audioService.getState();
            }

            // Reached whenever there is a service and a new playlist, including when the service
            // had no playlist at all.
            audioService.setPlaylist(newPlaylist);
            audioService.startOffset = 0;
        }
    }

    /**
     * True only with a bound cache service, a non-empty file name, and a file of that name in the
     * cache directory. CacheSyncTask calls it from its background thread.
     */
    private boolean isCachedFileAvailable(String fileName)
    {
        return (cacheService != null) &&
                (fileName != null) &&
                (fileName.length() > 0) &&
                new File(cacheService.getCacheDirectory(), fileName).exists();
    }

    /**
     * Unlike refreshPlaybackUi, this reuses the seek bar it already holds and looks it up only
     * when none is cached.
     */
    private void resetProgress()
    {
        if (seekBar == null)
        {
            seekBar = findViewById(R.id.seekbar);
        }
        if (seekBar != null)
        {
            seekBar.setProgress(0);
        }
        setCurrentTime("0:00");
    }

    /**
     * The scheduled flag keeps the blink from being posted a second time while one post is still
     * waiting.
     */
    private void startTitleBlink()
    {
        if (titleBlinker != null)
        {
            if (!titleBlinker.scheduled)
            {
                titleBlinker.handler.postDelayed(titleBlinker.runnable, titleBlinker.delayMillis);
                titleBlinker.scheduled = true;
            }
        }
    }

    /**
     * The time label is forced visible, so a blink stopped halfway through does not leave it
     * hidden.
     */
    private void stopTitleBlink()
    {
        if ((titleBlinker != null) && (currentTimeView != null))
        {
            titleBlinker.cancel();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Negative indices are ignored. A valid index is played through playTrackAt, which also moves
     * the playlist's selection.
     */
    @Override
    public final void onTrackClick(final int trackIndex)
    {
        if (trackIndex < 0)
        {
            return;
        }

        playTrackAt(trackIndex);

        getEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Builds the row menu. Each entry's item id is the track index, so onContextItemSelected can
     * get it back through getItemId, and the group id names the action. The track info entry needs
     * a non-null item, and the ringtone entry also needs a device that can make calls.
     */
    @Override
    public final void onCreateTrackMenu(ContextMenu menu, int trackIndex)
    {
        if ((playlist != null) && playlist.isValidIndex(trackIndex))
        {
            final AudioItem audioItem =
                    playlist.getItem(trackIndex);

            // if it has a title use it to indicate selected item
            if (audioItem != null)
            {
                menu.setHeaderTitle(audioItem.title);

                // The track info entry is offered only when the item exists, because its handler
                // reads the item from the playlist.
                menu.add(
                        MENU_GROUP_EXPANDED,
                        trackIndex,
                        0,
                        R.string.audio_context_menu_track_info);
            }

            // if not, generic handler will have to do
            else
            {
                menu.setHeaderTitle(
                        R.string.audio_context_menu_title);
            }

            // The ringtone entry is hidden on devices without telephony, which matches the check
            // in setRingtoneFromTrack.
            if ((ringtoneAllowed) && (isCellularDevice()))
            {
                menu.add(
                        MENU_GROUP_RINGTONE,
                        trackIndex,
                        0,
                        R.string.audio_context_menu_ringtone);
            }

            if (notificationAllowed)
            {
                menu.add(
                        MENU_GROUP_NOTIFICATION_SOUND,
                        trackIndex,
                        0,
                        R.string.audio_context_menu_notification_sound);
            }

            if (alarmAllowed)
            {
                menu.add(
                        MENU_GROUP_ALARM_SOUND,
                        trackIndex,
                        0,
                        R.string.audio_context_menu_alarm_sound);
            }

            if (shareAllowed)
            {
                menu.add(
                        MENU_GROUP_SHARE,
                        trackIndex,
                        0,
                        R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * The screen title string that onTrackClick, play and refresh look up.
     */
    @Override
    protected String getActivityTitleForAnalytics()
    {
        return getString(R.string.Audio522784_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics()
    {
        return "Audio";
    }

    @Override
    protected boolean getHandleCustomWindowColor()
    {
        return false;
    }

    /**
     * Parent activity class names that AndromoActivity reads through this method.
     */
    @Override
    public String[] getParentClassNamesArray()
    {
        return getResources().getStringArray(
                R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity()
    {
        return false;
    }

    /**
     * parentChecker is static, so all instances of this screen share it. The argument is passed
     * through unchanged.
     */
    @Override
    protected boolean isParentReachable()
    {
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled()
    {
        return true;
    }

    /**
     * Only the return from the write-settings screen is handled. If access is now granted and a
     * request is pending, saveTrackWithPermission moves on to the storage permission step;
     * otherwise the pending values are cleared. resultCode is ignored, and canWriteSettings alone
     * judges the outcome.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent)
    {
        switch (requestCode)
        {
            case REQUEST_WRITE_SETTINGS_FOR_TRACK:

                // The check is made again here because the user may return from the settings
                // screen without granting access.
                if (canWriteSettings())
                {
                    // if we have pending request, save the track now
                    if ((pendingRequestCode != -1) && (pendingTrackIndex != -1))
                    {
                        saveTrackWithPermission(
                                pendingRequestCode,
                                pendingTrackIndex);
                    }
                }
                else
                {
                    // clear pending values
                    pendingRequestCode = -1;
                    pendingTrackIndex = -1;
                }
                break;
        }
        // The superclass gets every result, including the one handled here.
        super.onActivityResult(requestCode, resultCode, intent);
    }

    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
    }

    /**
     * Routes the control buttons by view id. A null view does nothing.
     */
    @Override
    public void onClick(View view)
    {
        if (view != null)
        {
            final int id = view.getId();

            if (id == R.id.play)
            {
                // Play first gives the service this playlist, which takes over from any other
                // playlist, and then sends the play action. Nothing happens before the service is
                // bound.
                if (audioService != null)
                {
                    // make absolutely sure service has our playlist
                    audioService.setPlaylist(playlist);
                    audioService.startOffset = 0;

                    final Intent startServiceIntent =
                            new Intent(
                                    audioService.getPlayAction(),
                                    null,
                                    this,
                                    audioService.getClass()
                            );

                    // Playback resumes at the playlist's current index, or at 0 when there is no
                    // playlist.
                    final int selectedIndex =
                            ((playlist != null) ? playlist.getCurrentIndex() : 0);

                    startServiceIntent.putExtra(
                            "com.Alravel.Sounds.Notification.Effects.Music.Ringtones.extra.TRACK_INDEX",
                            selectedIndex
                    );
                    // The same PLAYER_TYPE value 0 is sent here, in onStart and in the
                    // download-and-play intent.
                    startServiceIntent.putExtra(
                            "com.Alravel.Sounds.Notification.Effects.Music.Ringtones.extra.PLAYER_TYPE",
                            0
                    );

                    startService(startServiceIntent);

                    getEventName();
                    getActivityTitleForAnalytics();
                }
            }
            else if (id == R.id.pause)
            {
                if (audioService != null)
                {
                    final Intent pauseIntent = new Intent(
                            audioService.getPauseAction(),
                            null,
                            this,
                            audioService.getClass()
                    );
                    startService(pauseIntent);
                }
            }
            else if (id == R.id.stop)
            {
                if (audioService != null)
                {
                    final Intent stopIntent =
                            new Intent(
                                    audioService.getStopAction(),
                                    null,
                                    this,
                                    audioService.getClass()
                            );
                    startService(stopIntent);
                }
            }
            else if (id == R.id.prev)
            {
                // While the service plays this playlist, prev and next go to the service.
                // Otherwise only the selection moves in our playlist and the list is redrawn, so
                // nothing starts playing.
                if (isPlaylistPlaying())
                {
                    final Intent prevIntent = new Intent(
                            audioService.getPreviousAction(),
                            null,
                            this,
                            audioService.getClass()
                    );
                    startService(prevIntent);
                    return;
                }
                // only move selection if no track is playing
                if (playlist != null)
                {
                    // Moving the selection backwards is left to Playlist; the adapter is then
                    // redrawn so the highlight follows.
                    playlist.moveToPrevious();

                    RecyclerView.Adapter trackListAdapter =
                            trackList.getAdapter();
                    if (trackListAdapter != null)
                    {
                        trackListAdapter.notifyDataSetChanged();
                    }
                }
                else
                {
                    Toast.makeText(
                            this,
                            R.string.error_no_playlist,
                            Toast.LENGTH_LONG
                    ).show();
                }
            }
            else if (id == R.id.next)
            {
                // Handled like prev, except that the local selection moves through advance with a
                // MANUAL trigger.
                if (isPlaylistPlaying())
                {
                    final Intent nextIntent = new Intent(
                            audioService.getNextAction(),
                            null,
                            this,
                            audioService.getClass()
                    );
                    startService(nextIntent);
                    return;
                }
                if (playlist != null)
                {
                    // The MANUAL trigger tells Playlist that the user, not the end of a track,
                    // caused the move.
                    playlist.advance(Playlist.AdvanceTrigger.MANUAL);

                    RecyclerView.Adapter trackListAdapter =
                            trackList.getAdapter();
                    if (trackListAdapter != null)
                    {
                        trackListAdapter.notifyDataSetChanged();
                    }
                }
                else
                {
                    Toast.makeText(
                            this,
                            R.string.error_no_playlist,
                            Toast.LENGTH_LONG
                    ).show();
                }
            }
            else if (id == R.id.indicator_shuffle)
            {
                // The button toggles between the two modes, starting from the effective mode, and
                // shows the matching toast.
                if (getEffectiveShuffleMode() ==
                        Playlist.ShuffleMode.SEQUENTIAL)
                {
                    setShuffleMode(
                            Playlist.ShuffleMode.SHUFFLE,
                            getString(
                                    R.string.audio_shuffle_is_on
                            )
                    );
                }
                else
                {
                    setShuffleMode(
                            Playlist.ShuffleMode.SEQUENTIAL,
                            getString(
                                    R.string.audio_shuffle_is_off
                            )
                    );
                }
            }
            else if (id == R.id.indicator_repeat)
            {
                // Each press moves on one step in the cycle OFF, ONE_TRACK, ALL_TRACKS, OFF, with
                // a toast naming the new mode.
                final Playlist.RepeatMode repeatMode =
                        getEffectiveRepeatMode();

                switch (repeatMode)
                {
                    case OFF:

                        setRepeatMode(
                                Playlist.RepeatMode.ONE_TRACK,
                                getString(
                                        R.string.repeating_current_song
                                )
                        );
                        break;

                    case ONE_TRACK:

                        setRepeatMode(
                                Playlist.RepeatMode.ALL_TRACKS,
                                getString(
                                        R.string.repeating_all_songs
                                )
                        );
                        break;

                    case ALL_TRACKS:

                        setRepeatMode(
                                Playlist.RepeatMode.OFF,
                                getString(
                                        R.string.repeat_is_off
                                )
                        );
                        break;

                    default:
                        break;
                }
            }
        }
    }

    /**
     * The item id carries the track index set in onCreateTrackMenu, and the group id selects the
     * action. The return value is true for every group handled here, whether or not its action
     * ran.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item)
    {
        final int position = item.getItemId();

        // An item id of -1 cannot be a track index, so the item goes to the superclass unchanged.
        if (position == -1)
        {
            return super.onContextItemSelected(item);
        }

        final int groupId = item.getGroupId();

        // show track information
        if (groupId == MENU_GROUP_EXPANDED)
        {
            // The item is stored and the progress dialog is shown. onPrepareDialog then starts the
            // matching metadata fetch for pendingTrackItem.
            if (playlist != null)
            {
                final AudioItem audioItem =
                        playlist.getItem(position);

                if (audioItem != null)
                {
                    pendingTrackItem = audioItem;
                    showDialog(DIALOG_ID_GETTING_TRACK_INFO);
                }
            }
            return true;
        }

        boolean trackEvent = false;
        Intent startServiceIntent;

        switch (groupId)
        {
            case MENU_GROUP_RINGTONE:

                // Ringtone, notification and alarm pass two gates: write settings first, through
                // requestWriteSettingsForTrack, then the storage permission inside
                // saveTrackWithPermission.
                if (ringtoneAllowed)
                {
                    if (canWriteSettings())
                    {
                        saveTrackWithPermission(
                                REQUEST_ALL_PERMISSION_FOR_RINGTONE,
                                position);
                    }
                    else
                    {
                        requestWriteSettingsForTrack(
                                REQUEST_ALL_PERMISSION_FOR_RINGTONE,
                                position);
                    }
                }
                break;

            case MENU_GROUP_NOTIFICATION_SOUND:

                if (notificationAllowed)
                {
                    if (canWriteSettings())
                    {
                        saveTrackWithPermission(
                                REQUEST_ALL_PERMISSION_FOR_NOTIFICATION_SOUND,
                                position);
                    }
                    else
                    {
                        requestWriteSettingsForTrack(
                                REQUEST_ALL_PERMISSION_FOR_NOTIFICATION_SOUND,
                                position);
                    }
                }
                break;

            case MENU_GROUP_ALARM_SOUND:

                if (alarmAllowed)
                {
                    if (canWriteSettings())
                    {
                        saveTrackWithPermission(
                                REQUEST_ALL_PERMISSION_FOR_ALARM_SOUND,
                                position);
                    }
                    else
                    {
                        requestWriteSettingsForTrack(
                                REQUEST_ALL_PERMISSION_FOR_ALARM_SOUND,
                                position);
                    }
                }
                break;

            case MENU_GROUP_SHARE:

                // Shares a plain-text message. If the label is empty, the activity's name is used
                // instead, and a missing playlist or item shows a toast instead of sharing.
                if (shareAllowed)
                {
                    Intent sharingIntent = null;

                    if (playlist != null)
                    {
                        final AudioItem audioItem = playlist.getItem(position);

                        if (audioItem != null)
                        {
                            final String label = formatTrackLabel(audioItem);
                            // formatTrackLabel wraps its label in listening_to, so the fallback
                            // runs only when that wrapped text is itself empty.
                            final String message = (label.length() == 0)
                                    ? getString(R.string.listening_to,
                                            ShareTextHelper.getActivityName(this, activityIndex))
                                    : label;
                            sharingIntent = new Intent(Intent.ACTION_SEND);
                            sharingIntent.setType("text/plain");
                            sharingIntent.putExtra(Intent.EXTRA_TEXT, message);
                        }
                        else
                        {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item,
                                    Toast.LENGTH_LONG).show();
                        }
                    }
                    else
                    {
                        Toast.makeText(this, R.string.error_no_playlist,
                                Toast.LENGTH_LONG).show();
                    }

                    if (sharingIntent != null)
                    {
                        startActivity(sharingIntent);
                    }
                }
                break;

            case MENU_GROUP_DOWNLOAD_AND_PLAY:

                // download a track and play it when done
                if (playlist != null)
                {
                    final AudioItem audioItem = playlist.getItem(position);

                    // Only downloadable, non-live items are fetched. Other items are ignored
                    // without a message.
                    if ((audioItem != null) && audioItem.isDownloadable() && !audioItem.type.isLive())
                    {
                        // Each PendingIntent gets a fresh request code from RequestCodes.next().
                        // PendingIntents that differ only in their extras would otherwise be
                        // treated as the same one and overwrite each other.
                        final int requestCode = RequestCodes.next();
                        final String title = audioItem.title;

                        final Intent playIntent =
                                new Intent(
                                        "com.Alravel.Sounds.Notification.Effects.Music.Ringtones.audio.action.PLAY",
                                        null,
                                        this,
                                        AudioService.class
                                );
                        playIntent.putExtra(
                                "com.Alravel.Sounds.Notification.Effects.Music.Ringtones.extra.TRACK_INDEX",
                                position);
                        playIntent.putExtra(
                                "com.Alravel.Sounds.Notification.Effects.Music.Ringtones.extra.PLAYER_TYPE",
                                0);

                        if (playlist != null)
                        {
                            playIntent.putExtra(
                                    "com.Alravel.Sounds.Notification.Effects.Music.Ringtones.extra.PLAYLIST_ID",
                                    playlist.id);
                        }

                        playIntent.putExtra(
                                "com.Alravel.Sounds.Notification.Effects.Music.Ringtones.extra.PLAYLIST_MANAGER_PREFIX",
                                Audio522784_PlaylistManager.getActionPrefix());

                        if ((title != null) && !title.isEmpty())
                        {
                            playIntent.putExtra(
                                    "com.Alravel.Sounds.Notification.Effects.Music.Ringtones.extra.TITLE",
                                    title);
                        }

                        // A nested PendingIntent that reloads PLAYLIST_FILENAME goes into the play
                        // intent, so AudioService can get the playlist back when the download
                        // finishes.
                        final Intent loadIntent =
                                Audio522784_PlaylistManager.createLoadIntent(
                                        this,
                                        PLAYLIST_FILENAME);
                        playIntent.putExtra(
                                "com.Alravel.Sounds.Notification.Effects.Music.Ringtones.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));

                        // The cache service fires this intent once the file is ready; with
                        // AUTOPLAY set, playback then starts at position.
                        final PendingIntent autoPlayIntent =
                                PendingIntent.getService(this, requestCode, playIntent, 0);

                        if (autoPlayIntent != null)
                        {
                            // A bound cache service takes the request directly. Otherwise a
                            // DOWNLOAD intent starts AudioCacheService with the same URI, AUTOPLAY
                            // flag and PendingIntent as extras.
                            if (cacheService != null)
                            {
                                cacheService.download(
                                        audioItem.uri,
                                        false,
                                        true,
                                        autoPlayIntent
                                );
                            }
                            else
                            {
                                startServiceIntent =
                                        new Intent(
                                                "com.Alravel.Sounds.Notification.Effects.Music.Ringtones.AudioCache.action.DOWNLOAD",
                                                null,
                                                getApplicationContext(),
                                                AudioCacheService.class
                                        );
                                startServiceIntent.putExtra(
                                        "com.Alravel.Sounds.Notification.Effects.Music.Ringtones.extra.FROM_URI",
                                        audioItem.uri);
                                startServiceIntent.putExtra(
                                        "com.Alravel.Sounds.Notification.Effects.Music.Ringtones.extra.AUTOPLAY",
                                        true);
                                startServiceIntent.putExtra(
                                        "com.Alravel.Sounds.Notification.Effects.Music.Ringtones.extra.AUTOPLAY_INTENT",
                                        autoPlayIntent);
                                startService(startServiceIntent);
                            }
                            trackEvent = true;
                        }
                        else
                        {
                            Toast.makeText(
                                    this,
                                    R.string.error_unable_to_start_audio_service,
                                    Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;

            case MENU_GROUP_DOWNLOAD:

                // download a track without playing it
                if (playlist != null)
                {
                    final AudioItem audioItem = playlist.getItem(position);

                    if ((audioItem != null) && audioItem.isDownloadable() && !audioItem.type.isLive())
                    {
                        // Plain download: the bound service is asked not to overwrite an existing
                        // file. Without a binding, a DOWNLOAD intent is sent with AUTOPLAY set to
                        // false.
                        if (cacheService == null)
                        {
                            startServiceIntent =
                                    new Intent(
                                            "com.Alravel.Sounds.Notification.Effects.Music.Ringtones.AudioCache.action.DOWNLOAD",
                                            null,
                                            getApplicationContext(),
                                            AudioCacheService.class
                                    );
                            startServiceIntent.putExtra(
                                    "com.Alravel.Sounds.Notification.Effects.Music.Ringtones.extra.FROM_URI",
                                    audioItem.uri);
                            startServiceIntent.putExtra(
                                    "com.Alravel.Sounds.Notification.Effects.Music.Ringtones.extra.AUTOPLAY",
                                    false);
                            startService(startServiceIntent);
                        }
                        else
                        {
                            cacheService.downloadNoOverwrite(audioItem.uri);
                        }
                    }
                }
                break;

            case MENU_GROUP_CANCEL:

                // cancel a queued or running download
                if ((playlist != null) && (cacheService != null))
                {
                    // Cancelling needs a bound cache service with a loaded cache and a non-empty
                    // URI. Only items in the QUEUED or DOWNLOADING state are cancelled.
                    final AudioItem audioItem = playlist.getItem(position);

                    if (audioItem != null)
                    {
                        final String itemUri = audioItem.uri;

                        if ((cacheService.currentCache != null) && (itemUri != null) && (itemUri.length() > 0))
                        {
                            final CacheItem.CacheItemState state = cacheService.currentCache.getState(itemUri);

                            // For an item in any other state, such as one already downloaded,
                            // there is nothing to cancel and no intent is sent.
                            if ((state == CacheItem.CacheItemState.QUEUED) ||
                                    (state == CacheItem.CacheItemState.DOWNLOADING))
                            {
                                // The cancel intent goes to FileDownloader through the cache
                                // service's context, with the URI, the current time and the active
                                // cache file name as extras.
                                final Intent cancelIntent =
                                        new Intent(
                                                "com.Alravel.Sounds.Notification.Effects.Music.Ringtones.FileDownloader.action.CANCEL",
                                                null,
                                                cacheService.getApplicationContext(),
                                                FileDownloader.class
                                        );
                                cancelIntent.putExtra(
                                        "com.Alravel.Sounds.Notification.Effects.Music.Ringtones.extra.FROM_URI",
                                        itemUri);
                                cancelIntent.putExtra(
                                        "com.Alravel.Sounds.Notification.Effects.Music.Ringtones.extra.TIMESTAMP",
                                        System.currentTimeMillis());
                                cancelIntent.putExtra(
                                        "com.Alravel.Sounds.Notification.Effects.Music.Ringtones.extra.AUDIO_CACHE_FILENAME",
                                        cacheService.currentFileName);
                                cacheService.startService(cancelIntent);
                            }
                        }
                    }
                }
                break;

            case MENU_GROUP_PLAY:
            case MENU_GROUP_PLAY_DOWNLOADED:

                // Both play groups start the row through playTrackAt, whether or not the file was
                // downloaded.
                playTrackAt(position);
                trackEvent = true;
                break;

            case MENU_GROUP_PAUSE:

                // Pause and stop act only when the service holds this playlist and this row is its
                // current track, so the entries cannot stop a different track.
                if ((audioService != null) &&
                        (playlist != null) &&
                        playlist.isSameAs(audioService.getPlaylist()) &&
                        playlist.isCurrentIndex(position))
                {
                    audioService.startOffset = 0;
                    audioService.setShouldResume(false);

                    startServiceIntent =
                            new Intent(
                                    audioService.getPauseAction(),
                                    null,
                                    this,
                                    audioService.getClass()
                            );
                    startService(startServiceIntent);
                }
                break;

            case MENU_GROUP_STOP:

                if ((audioService != null) &&
                        (playlist != null) &&
                        playlist.isSameAs(audioService.getPlaylist()) &&
                        playlist.isCurrentIndex(position))
                {
                    audioService.startOffset = 0;
                    audioService.setShouldResume(false);

                    startServiceIntent =
                            new Intent(
                                    audioService.getStopAction(),
                                    null,
                                    this,
                                    audioService.getClass()
                            );
                    startService(startServiceIntent);
                }
                break;

            case MENU_GROUP_RESET:

                if ((audioService != null) &&
                        (playlist != null))
                {
                    // needsRedraw becomes true only when something was actually reset, so the list
                    // is redrawn only then.
                    boolean needsRedraw = false;

                    if (playlist.isSameAs(audioService.getPlaylist()) &&
                            playlist.isCurrentIndex(position))
                    {
                        audioService.startOffset = 0;
                        audioService.setShouldResume(false);
                        audioService.seekTo(0);

                        if (cacheService != null)
                        {
                            cacheService.setItemProgress(
                                    playlist.getItemUri(position),
                                    0);
                        }
                        needsRedraw = true;
                    }
                    else if (cacheService != null)
                    {
                        // For a row that is not playing, only the stored progress is cleared, and
                        // only when the cache service is bound.
                        cacheService.setItemProgress(
                                playlist.getItemUri(position),
                                0);
                        needsRedraw = true;
                    }

                    if (needsRedraw)
                    {
                        RecyclerView.Adapter trackListAdapter =
                                trackList.getAdapter();
                        if (trackListAdapter != null)
                        {
                            trackListAdapter.notifyDataSetChanged();
                        }
                    }
                }
                break;

            case MENU_GROUP_DELETE:

                if (playlist != null)
                {
                    final AudioItem audioItem = playlist.getItem(position);

                    if (audioItem != null)
                    {
                        // Deletion goes through the bound cache service, or through a DELETE
                        // intent to AudioCacheService when it is not bound.
                        if (cacheService == null)
                        {
                            startServiceIntent =
                                    new Intent(
                                            "com.Alravel.Sounds.Notification.Effects.Music.Ringtones.AudioCache.action.DELETE",
                                            null,
                                            getApplicationContext(),
                                            AudioCacheService.class
                                    );
                            startServiceIntent.putExtra(
                                    "com.Alravel.Sounds.Notification.Effects.Music.Ringtones.extra.FROM_URI",
                                    audioItem.uri);
                            startService(startServiceIntent);
                        }
                        else
                        {
                            cacheService.deleteCachedFile(audioItem.uri);
                        }
                    }
                }
                break;

            default:

                return super.onContextItemSelected(item);
        }

        // The event name and activity title lookups run only for play and download-and-play.
        if (trackEvent)
        {
            getEventName();
            getActivityTitleForAnalytics();
        }
        return true;
    }

    /**
     * Inflates the controls and wires the buttons, sets up the list, finds activityIndex, restores
     * saved state and reads the intent. Then it gets the playlist: an expandable one is loaded
     * through the manager, a fixed one is built at once, and while the manager is busy the screen
     * waits for its broadcast. Binding happens later, in onStart.
     */
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        broadcastManager =
                LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio522784_activity_title);

        // add the music controls
        final ViewStub musicControlView =
                findViewById(R.id.music_controls);

        if (musicControlView != null) {
            // With NO_ID, the inflated layout keeps the root id from its own file rather than
            // taking an id from the stub.
            musicControlView.setLayoutResource(R.layout.music_controls);
            musicControlView.setInflatedId(View.NO_ID);
            View controlsView =
                    musicControlView.inflate();

            if (controlsView == null) {
                musicControlView.setVisibility(View.GONE);
            }
        }

        if (playButton == null) {
            playButton = findViewById(R.id.play);
        }

        if (playButton != null) {
            playButton.setOnClickListener(this);
        }

        if (pauseButton == null) {
            pauseButton = findViewById(R.id.pause);
        }

        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }

        ImageButton button = findViewById(R.id.prev);
        if (button != null) {
            button.setOnClickListener(this);
        }

        button = findViewById(R.id.next);
        if (button != null) {
            button.setOnClickListener(this);
        }

        button = findViewById(R.id.indicator_shuffle);
        if (button != null) {
            button.setOnClickListener(this);
        }

        button = findViewById(R.id.indicator_repeat);
        if (button != null) {
            button.setOnClickListener(this);
        }

        // initialize local data members
        trackList = findViewById(R.id.recycler);
        // The layout must contain the recycler view; it is used here without a null check.
        trackList.setHasFixedSize(true);
        trackLayoutManager =
                new LinearLayoutManager(this);
        trackList.setLayoutManager(trackLayoutManager);

        // The list entries are names relative to the package. For example, an entry Audio522784
        // matches this class's package name plus ".Audio522784". When no entry matches, the index
        // stays -1.
        if (activityIndex == -1) {
            // find the index of this Activity by its name
            String[] classNames = getResources()
                    .getStringArray(R.array.activity_000_classes);
            String activityClassName = this.getClass().getName();
            String packagePrefix = getPackageName() + ".";

            activityIndex = -1;
            // The loop stops at the first match, so a name listed twice gives its first index.
            for (int i = 0, len = classNames.length; i < len; i++) {
                String className = packagePrefix + classNames[i];
                if (activityClassName.equals(className)) {
                    activityIndex = i;
                    break;
                }
            }
        }

        boolean restoredShowingTrackInfo = false;

        // restore instance state
        if (savedInstanceState != null) {
            // The dialog is treated as shown when it was open, or when a fetch was in progress,
            // which is why a restored pendingTrackItem sets the flag as well.
            restoredShowingTrackInfo =
                    savedInstanceState.getBoolean(STATE_SHOWING_TRACK_INFO);
            showingTrackInfo = restoredShowingTrackInfo;
            lastTrackUrl = savedInstanceState.getString(STATE_LAST_TRACK_URL);

            pendingTrackItem = savedInstanceState.getParcelable(STATE_GETTING_TRACK_INFO);
            // A restored item is shown again: onPrepareDialog for the progress dialog, restored by
            // the system, restarts its fetch.
            if (pendingTrackItem != null)
            {
                restoredShowingTrackInfo = true;
            }

            trackInfoTitle =
                    savedInstanceState.getString(STATE_TRACK_INFO_TITLE);
            trackInfoAlbum =
                    savedInstanceState.getString(STATE_TRACK_INFO_ALBUM);
            trackInfoArtist =
                    savedInstanceState.getString(STATE_TRACK_INFO_ARTIST);
            trackInfoYear =
                    savedInstanceState.getString(STATE_TRACK_INFO_YEAR);
            trackInfoShoutcast =
                    savedInstanceState.getString(STATE_TRACK_INFO_SHOUTCAST);
            trackInfoDescription =
                    savedInstanceState.getString(STATE_TRACK_INFO_DESCRIPTION);

            trackInfoScrollY =
                    savedInstanceState.getInt(STATE_TRACK_INFO_SCROLL_Y, 0);

            statusText =
                    savedInstanceState.getString(STATE_STATUS_TEXT);

            // The saved status text is shown again right away; refreshPlaybackUi may replace it
            // once the service is bound.
            if (statusText != null) {
                setTrackTitle(statusText);
            }

            // Restored spinner and refresh flags let onCreateOptionsMenu rebuild the refresh item
            // and its spinner as they were before rotation.
            progressRunning =
                    savedInstanceState.getBoolean(STATE_START_PROGRESS_WHEN_ACTION_READY);
            needsRefresh =
                    savedInstanceState.getBoolean(STATE_NEED_REFRESH_ACTION);
            playlistExpandable =
                    savedInstanceState.getBoolean(STATE_PLAYLIST_IS_EXPANDABLE);
        }

        boolean openedFromAudioNotification = false;

        final Intent intent = getIntent();

        if (intent != null)
        {
            // jump to a track if requested
            autoPlayTrack =
                    intent.getIntExtra("AutoPlayTrack", -1);

            // AutoPlayTrack picks a track to start once the service and playlist are ready.
            // fromNotification stops the first-track auto-play, so opening the screen from the
            // notification does not restart playback. A recreated activity never auto-plays the
            // first track.
            openedFromAudioNotification =
                intent.getBooleanExtra("fromNotification", false);
        }

        // play the first track of a new playlist
        playFirstTrackPending =
                ((savedInstanceState == null) &&
                    !openedFromAudioNotification);

        // When the manager is idle, this screen starts its own load or build. When the manager is
        // busy, the result will come as a broadcast to the receiver registered in onStart.
        if (!Audio522784_PlaylistManager.isLoadingOrExpanding(this))
        {
            // needsRefresh follows expandability, so only an expandable playlist gets the refresh
            // menu item.
            playlistExpandable = Playlist.isExpandable(this);

            if (playlistExpandable)
            {
                needsRefresh = true;

                // refresh only if the playlist is older than one day
                // unless track info is being shown
                long playlistAgeMillis = DateUtils.DAY_IN_MILLIS;

                if (restoredShowingTrackInfo || showingTrackInfo)
                {
                    playlistAgeMillis = 0L;
                }

                // The result comes back to PlaylistManagerReceiver. PLAYLIST_NOT_LOADED leads to
                // an expansion.
                loadPlaylistFile(playlistAgeMillis);
            }
            else
            {
                // build a playlist from the resource arrays
                final Playlist.PlaylistBuilder playlistBuilder =
                        new Playlist.PlaylistBuilder(this);

                // A fixed playlist is built here from the resource arrays on the calling thread,
                // with the same folder path, modes and class name that expandPlaylist uses.
                playlistBuilder.path =
                        "Audio522784/playlist_0";
                playlistBuilder.state =
                        Playlist.PlaylistBuilder.BuilderState.FROM_RESOURCES;

                final Resources res = getResources();
                playlistBuilder.addTracks(
                        res.getStringArray(R.array.Audio522784_track_files),
                        res.getStringArray(R.array.Audio522784_track_titles),
                        res.getStringArray(R.array.Audio522784_track_descriptions),
                        res.getStringArray(R.array.Audio522784_track_types)
                );

                playlistBuilder.creationMode =
                        Playlist.PlaylistCreationMode.AUTOMATIC;

                // ensure new playlist mirrors user set shuffle and repeat modes
                playlistBuilder.shuffleMode =
                        getEffectiveShuffleMode();
                playlistBuilder.repeatMode =
                        getEffectiveRepeatMode();
                playlistBuilder.activityClassName = getClass().getName();

                // refreshTrackList fills the list at once; until the service binds, it keeps the
                // auto-play requests pending.
                playlist = playlistBuilder.build();

                refreshTrackList();
            }
        }
        else
        {
            // A fresh start while the manager is busy works out expandability here. A recreated
            // activity keeps the restored values instead.
            if (savedInstanceState == null)
            {
                needsRefresh = playlistExpandable =
                        Playlist.isExpandable(
                            this);
            }

            // if we're working on a playlist that is being expanded
            if (Audio522784_PlaylistManager.isExpanding(this))
            {
                // Only an expansion shows the spinner. A load in progress leaves the menu as it
                // is.
                startRefreshSpinner();
            }
        }

        // While this screen is in front, the volume keys adjust the music stream even when nothing
        // is playing.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        final LinearLayout adContainer =
                findViewById(R.id.contentAdLayout);
        // The content ad layout is looked up and handed to AdLoader as it is.
        AdLoader.loadContentAd(this, adContainer);

        final Display display =
                ((WindowManager) getSystemService(
                        Context.WINDOW_SERVICE)).getDefaultDisplay();

        if (display != null)
        {
            rotation = display.getRotation();
        }

        // The theme's accent is applied first; onToolbarSwatchReady can replace it later.
        applyToolbarColor(-1);
    }

    /**
     * Builds the two managed dialogs. The info dialog's view is inflated each time the dialog is
     * created, and both OK and cancel clear showingTrackInfo. Cancelling the progress dialog
     * cancels the running fetch. Other ids go to the superclass.
     */
    @Override
    protected Dialog onCreateDialog(int id)
    {
        Dialog dialog;

        switch (id)
        {
            case DIALOG_ID_TRACK_INFO:

                // trackInfoView is replaced with each inflation, so onPrepareDialog and
                // onSaveInstanceState always read the dialog that exists now.
                trackInfoView = LayoutInflater.from(this)
                        .inflate(
                                R.layout.audio_track_info,
                                null);
                dialog = new AlertDialog.Builder(
                        this)
                        .setTitle(
                                R.string.track_info_dialog_title
                        )
                        .setView(
                                trackInfoView
                        )
                        .setPositiveButton(
                                android.R.string.ok,
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public final void onClick(DialogInterface dialogInterface, int which) {
                                        // Clearing the flag stops onSaveInstanceState from
                                        // recording the scroll position and a recreated activity
                                        // from showing the dialog again.
                                        showingTrackInfo = false;
                                    }
                                }
                        )
                        .setOnCancelListener(
                                new DialogInterface.OnCancelListener() {
                                    @Override
                                    public final void onCancel(DialogInterface dialogInterface) {
                                        showingTrackInfo = false;
                                    }
                                }
                        )
                        .create();

                break;

            case DIALOG_ID_GETTING_TRACK_INFO:

                // The progress dialog is indeterminate, because the fetch reports no progress
                // until its listener fires.
                final ProgressDialog progressDialog =
                        new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(
                        getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(
                        new DialogInterface.OnCancelListener()
                        {
                            @Override
                            public final void onCancel(DialogInterface dialogInterface)
                            {
                                // Cancelling interrupts the fetch and drops the pending item, so a
                                // later state save does not bring it back. The dialog is removed
                                // so a later request builds it again.
                                if (trackInfoTask != null)
                                {
                                    trackInfoTask.cancel(true);
                                    trackInfoTask = null;
                                    pendingTrackItem = null;
                                    removeDialog(DIALOG_ID_GETTING_TRACK_INFO);
                                }
                            }
                        });
                break;

            default:

                dialog = super.onCreateDialog(id);
                break;
        }

        return dialog;
    }

    /**
     * Inflates the options menu. The share item shows as an icon when allowed, and the refresh
     * item is kept only when needsRefresh is set. A spinner requested before the menu existed is
     * started now.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        final MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.audio_list_options_menu, menu);

        // optionsShareAllowed starts as true and is not changed in this class, so the share item
        // is normally kept.
        if (optionsShareAllowed)
        {
            MenuItem menuItem = menu.findItem(R.id.share);

            // show share icon
            if (menuItem != null)
            {
                menuItem.setShowAsAction(
                        MenuItem.SHOW_AS_ACTION_ALWAYS);
                menuItem.setIcon(
                        R.drawable.ic_share_black_24dp);
            }
        }
        else
        {
            menu.removeItem(R.id.share);
        }

        // refreshMenuItem stays null when the item is removed, and startRefreshSpinner then only
        // records the request.
        if (needsRefresh)
        {
            refreshMenuItem = menu.findItem(R.id.refresh);

            // start spinner if it was requested before the menu existed
            if (progressRunning)
            {
                startRefreshSpinner();
            }
        }
        else
        {
            // clear any existing reference and remove from menu
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        // The inflater goes to the superclass together with the menu and a false flag.
        return super.onCreateOptionsMenu(menuInflater, menu, false);
    }

    /**
     * After the superclass has done its part, the content ad is loaded into the same layout that
     * onCreate used.
     */
    @Override
    public void onDelayedAdLoad()
    {
        super.onDelayedAdLoad();

        AdLoader.loadContentAd(this,
                findViewById(R.id.contentAdLayout));
    }

    /**
     * Cancels the metadata fetch so its listener does not run after the activity is gone, and
     * drops the service reference that onServiceDisconnected had kept.
     */
    @Override
    public void onDestroy()
    {
        if (trackInfoTask != null)
        {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }

        pendingTrackItem = null;
        // The service stays bound only between onStart and onStop, so only the field is cleared
        // here.
        audioService = null;

        super.onDestroy();
    }

    /**
     * Handles the options menu. Share, stop, refresh and the three repeat choices return true when
     * they run. The shuffle choices and unknown items also go to the superclass.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        boolean processed = true;

        final Intent startServiceIntent;

        switch (item.getItemId())
        {
            // This item shows only a toast; it never scrolls the list.
            case R.id.goto_current_track:

                Toast.makeText(this, R.string.no_current_track,
                    Toast.LENGTH_LONG).show();
                break;

            // share current selection
            case R.id.share:
                String message = "";

                // With a loaded track, the message is built from the service's now-playing text
                // and the web URI, whatever playlist the track belongs to. For example,
                // now-playing X with a web URI gives listening_to X followed by a space and the
                // URI.
                if ((audioService != null) &&
                        audioService.isTrackLoaded())
                {
                    // get the metadata title
                    final String title = audioService.getNowPlayingText();

                    if ((title != null) &&
                            (title.length() > 0) &&
                            !title.equals(getString(R.string.no_track)))
                    {
                        message = getString(R.string.listening_to, title);
                    }

                    final AudioItem audioItem =
                            audioService.getCurrentItem();

                    if ((audioItem != null) &&
                            (audioItem.hasWebUrl()))
                    {
                        if (message.length() > 0)
                        {
                            message += " ";
                        }
                        message += audioItem.uri;
                    }
                }
                else if ((playlist != null) &&
                        (playlist.getCurrentIndex() != -1))
                {
                   // Without a loaded track, the selected item of our playlist is used, formatted
                   // the same way as the row share text.
                   message = formatTrackLabel(playlist.getCurrentItem());
                }

                // If both sources are empty, the message falls back to the screen's name from
                // ShareTextHelper.
                if (message.length() == 0)
                {
                    final String bestName =
                            ShareTextHelper.getActivityName(
                                this,
                                activityIndex);

                    message = getString(R.string.listening_to, bestName);
                }

                // build an intent to accomplish the share
                final Intent sharingIntent =
                        new Intent(Intent.ACTION_SEND);
                sharingIntent.setType("text/plain");
                sharingIntent.putExtra(Intent.EXTRA_TEXT, message);

                startActivity(sharingIntent);
                break;

            case R.id.stop:

                // Stop is sent only while the service reference exists; it stops whatever the
                // service is playing.
                if (audioService != null)
                {
                    startServiceIntent =
                            new Intent(
                                    audioService.getStopAction(),
                                    null,
                                    this,
                                    audioService.getClass()
                            );

                    startService(startServiceIntent);
                }

                break;

            case R.id.repeat_mode_off:

                // The repeat choices need a playlist. Without one, processed becomes false and the
                // superclass gets the item.
                if (playlist != null) {
                    setRepeatMode(
                            Playlist.RepeatMode.OFF,
                            null
                    );
                }
                else {
                    processed = false;
                }
                break;

            case R.id.repeat_mode_single:

                if (playlist != null) {
                    setRepeatMode(
                            Playlist.RepeatMode.ONE_TRACK,
                            null
                    );
                }
                else {
                    processed = false;
                }
                break;

            case R.id.repeat_mode_all:

                if (playlist != null) {
                    setRepeatMode(
                            Playlist.RepeatMode.ALL_TRACKS,
                            null
                    );
                }
                else {
                    processed = false;
                }
                break;

            case R.id.shuffle_mode_on:

                // No toast is shown for menu choices; the checked radio item in
                // onPrepareOptionsMenu shows the mode instead.
                setShuffleMode(
                        Playlist.ShuffleMode.SHUFFLE,
                        null
                );
                // processed stays false, so the superclass also sees this item after the mode has
                // changed.
                processed = false;
                break;

            case R.id.shuffle_mode_off:

                setShuffleMode(
                        Playlist.ShuffleMode.SEQUENTIAL,
                        null
                );
                processed = false;
                break;

            // The list position is saved first, so refreshTrackList can scroll back to it through
            // restoreListPosition after the expansion.
            case R.id.refresh:
                // save list position
                saveListPosition();

                // refresh and force update to metadata and save
                expandPlaylist();

                getEventName();
                getActivityTitleForAnalytics();
                break;

            // did not recognize this action
            default:

                processed = false;
                break;
        }

        // For a handled item the method returns true without calling the superclass.
        return (processed || super.onOptionsItemSelected(item));
    }

    /**
     * The list position is saved on every pause, so it survives when the activity is killed in the
     * background.
     */
    @Override
    public void onPause()
    {
        super.onPause();

        saveListPosition();

        // This flag goes back to false on every pause; onRetainCustomNonConfigurationInstance sets
        // it again during a configuration change.
        retainingConfig = false;
    }

    /**
     * Runs every time a managed dialog is shown. For the info dialog it fills the title and shows
     * only the sections that have text. For the progress dialog it starts the fetch that matches
     * the item type.
     */
    @Override
    protected void onPrepareDialog(int dialogId, Dialog dialog)
    {
        super.onPrepareDialog(dialogId, dialog);

        switch (dialogId)
        {
            case DIALOG_ID_TRACK_INFO:

                // Nothing is filled when the dialog is not meant to be showing or its view has not
                // been inflated.
                if (!showingTrackInfo || (trackInfoView == null))
                {
                    return;
                }

                // A missing or empty title shows the track_has_no_title text instead.
                TextView titleTextView =
                        trackInfoView.findViewById(
                                R.id.title_text);

                if (titleTextView != null)
                {
                    titleTextView.setText(
                            ((trackInfoTitle != null) &&
                                    (trackInfoTitle.length() > 0) ?
                                    trackInfoTitle :
                                    getString(R.string.track_has_no_title)
                            )
                    );
                }

                // artist
                View headingView =
                        trackInfoView.findViewById(
                                R.id.artist_heading);

                View lineView =
                        trackInfoView.findViewById(
                                R.id.artist_line);

                TextView infoTextView =
                        trackInfoView.findViewById(
                                R.id.artist_text);

                // Each section, heading, divider line and text, is shown or hidden as a group.
                // Artist, album and year are always empty from setTrackInfo, so those three
                // sections end up hidden.
                if ((trackInfoArtist == null) ||
                        (trackInfoArtist.length() == 0))
                {
                    // hide artist
                    if (headingView != null)
                    {
                        headingView.setVisibility(View.GONE);
                    }
                    if (lineView != null)
                    {
                        lineView.setVisibility(View.GONE);
                    }
                    if (infoTextView != null)
                    {
                        infoTextView.setVisibility(View.GONE);
                    }
                }
                else
                {
                    // show artist
                    if (headingView != null)
                    {
                        headingView.setVisibility(View.VISIBLE);
                    }
                    if (lineView != null)
                    {
                        lineView.setVisibility(View.VISIBLE);
                    }
                    if (infoTextView != null)
                    {
                        infoTextView.setText(trackInfoArtist);
                        infoTextView.setVisibility(View.VISIBLE);
                    }
                }

                // album
                headingView = trackInfoView.findViewById(R.id.album_heading);
                lineView = trackInfoView.findViewById(R.id.album_line);
                infoTextView = trackInfoView.findViewById(R.id.album_text);

                if ((trackInfoAlbum == null) || (trackInfoAlbum.length() == 0))
                {
                    // hide album
                    if (headingView != null)
                    {
                        headingView.setVisibility(View.GONE);
                    }
                    if (lineView != null)
                    {
                        lineView.setVisibility(View.GONE);
                    }
                    if (infoTextView != null)
                    {
                        infoTextView.setVisibility(View.GONE);
                    }
                }
                else
                {
                    // show album
                    if (headingView != null)
                    {
                        headingView.setVisibility(View.VISIBLE);
                    }
                    if (lineView != null)
                    {
                        lineView.setVisibility(View.VISIBLE);
                    }
                    if (infoTextView != null)
                    {
                        infoTextView.setText(trackInfoAlbum);
                        infoTextView.setVisibility(View.VISIBLE);
                    }
                }

                // year
                headingView =
                        trackInfoView.findViewById(
                                R.id.year_heading);

                lineView =
                        trackInfoView.findViewById(
                                R.id.year_line);

                infoTextView =
                        trackInfoView.findViewById(
                                R.id.year_text);

                if ((trackInfoYear == null) ||
                        (trackInfoYear.length() == 0))
                {
                    // hide year
                    if (headingView != null)
                    {
                        headingView.setVisibility(View.GONE);
                    }
                    if (lineView != null)
                    {
                        lineView.setVisibility(View.GONE);
                    }
                    if (infoTextView != null)
                    {
                        infoTextView.setVisibility(View.GONE);
                    }
                }
                else
                {
                    // show year
                    if (headingView != null)
                    {
                        headingView.setVisibility(View.VISIBLE);
                    }
                    if (lineView != null)
                    {
                        lineView.setVisibility(View.VISIBLE);
                    }
                    if (infoTextView != null)
                    {
                        infoTextView.setText(trackInfoYear);
                        infoTextView.setVisibility(View.VISIBLE);
                    }
                }

                // shoutcast
                headingView =
                        trackInfoView.findViewById(
                                R.id.shoutcast_heading);

                lineView =
                        trackInfoView.findViewById(
                                R.id.shoutcast_line);

                infoTextView =
                        trackInfoView.findViewById(
                                R.id.shoutcast_text);

                if ((trackInfoShoutcast == null) ||
                        (trackInfoShoutcast.length() == 0))
                {
                    // hide shoutcast
                    if (headingView != null)
                    {
                        headingView.setVisibility(View.GONE);
                    }
                    if (lineView != null)
                    {
                        lineView.setVisibility(View.GONE);
                    }
                    if (infoTextView != null)
                    {
                        infoTextView.setVisibility(View.GONE);
                    }
                }
                else
                {
                    // show shoutcast
                    if (headingView != null)
                    {
                        headingView.setVisibility(View.VISIBLE);
                    }
                    if (lineView != null)
                    {
                        lineView.setVisibility(View.VISIBLE);
                    }
                    if (infoTextView != null)
                    {
                        infoTextView.setText(trackInfoShoutcast);
                        infoTextView.setVisibility(View.VISIBLE);
                    }
                }

                // description
                headingView = trackInfoView.findViewById(R.id.description_heading);
                lineView = trackInfoView.findViewById(R.id.description_line);
                infoTextView = trackInfoView.findViewById(R.id.description_text);

                if ((trackInfoDescription == null) || (trackInfoDescription.length() == 0))
                {
                    // hide description
                    if (headingView != null)
                    {
                        headingView.setVisibility(View.GONE);
                    }
                    if (lineView != null)
                    {
                        lineView.setVisibility(View.GONE);
                    }
                    if (infoTextView != null)
                    {
                        infoTextView.setVisibility(View.GONE);
                    }
                }
                else
                {
                    // show description
                    if (headingView != null)
                    {
                        headingView.setVisibility(View.VISIBLE);
                    }
                    if (lineView != null)
                    {
                        lineView.setVisibility(View.VISIBLE);
                    }
                    if (infoTextView != null)
                    {
                        infoTextView.setText(trackInfoDescription);
                        infoTextView.setVisibility(View.VISIBLE);

                        // scroll to remembered position
                        final ScrollView scrollView =
                                trackInfoView.findViewById(
                                        R.id.scrollview);
                        if (scrollView != null)
                        {
                            // The scroll is posted so it runs after the scroll view has been laid
                            // out with the new text. A scroll before layout would have no content
                            // to move over.
                            scrollView.post(
                                    new Runnable() {
                                        @Override
                                        public final void run()
                                        {
                                            scrollView.scrollTo(
                                                    0,
                                                    trackInfoScrollY);
                                        }
                                    }
                            );
                        }
                    }
                }
                break;

            // getting track info runs in the background
            case DIALOG_ID_GETTING_TRACK_INFO:

                // The pending item is read once into a final local, which the listeners and the
                // error path below use.
                final AudioItem trackItem = pendingTrackItem;

                // With no pending item, for example after a cancel, the progress dialog is removed
                // on a later pass, not while it is being prepared.
                if (trackItem == null)
                {
                    if (handler != null)
                    {
                        // removeDialog is posted so it does not run inside onPrepareDialog for the
                        // same dialog.
                        handler.post(new Runnable() {
                            @Override
                            public final void run()
                            {
                                removeDialog(DIALOG_ID_GETTING_TRACK_INFO);
                            }
                        });
                    }
                    return;
                }

                // For live streams, metadata is fetched only when the URL differs from
                // lastTrackUrl. For the same stream the dialog shows the plain title and
                // description with no stream details.
                if (trackItem.type.isLive())
                {
                    // only fetch if we haven't already for this address
                    if (isNewTrackUrl(trackItem.uri))
                    {
                        pendingTrackItem = trackItem;

                        final MetadataTask.Listener listener =
                                new MetadataTask.Listener()
                                {
                                    @Override
                                    public void onMetadataAvailable(StreamInfo info)
                                    {
                                        showTrackInfo(trackItem, info);
                                    }
                                };

                        // The remote task loads the stream's details from its URL; its listener
                        // passes the result to showTrackInfo.
                        final RemoteMetadataTask remoteTask =
                                new RemoteMetadataTask(listener);

                        trackInfoTask = remoteTask;
                        remoteTask.execute(new String[]{trackItem.uri});
                        return;
                    }

                    // showTrackInfo posts the dialog swap to the handler, so calling it from
                    // inside onPrepareDialog is allowed.
                    showTrackInfo(trackItem, StreamInfo.empty());
                    return;
                }

                pendingTrackItem = trackItem;

                // Assets and other files share this listener; each passes its result to
                // showTrackInfo with the same item.
                final MetadataTask.Listener listener =
                        new MetadataTask.Listener()
                        {
                            @Override
                            public void onMetadataAvailable(StreamInfo info)
                            {
                                showTrackInfo(trackItem, info);
                            }
                        };

                // Asset tracks are opened from the APK through AssetManager; all other tracks are
                // read by URI.
                if (trackItem.isAsset())
                {
                    final AssetMetadataTask assetTask =
                            new AssetMetadataTask(listener);
                    trackInfoTask = assetTask;

                    try
                    {
                        // A non-empty playlist folder is put in front of the asset name. For
                        // example, folder sounds and URI bell.mp3 give sounds/bell.mp3. The
                        // playlist must exist here, since folder is read without a null check.
                        final String folder = playlist.folder;

                        // prefix the playlist folder when there is one
                        final String assetPath =
                                ((folder != null) && !"".equals(folder))
                                        ? folder + "/" + trackItem.uri
                                        : trackItem.uri;
                        // openFd works only for assets stored uncompressed in the APK. For other
                        // assets it throws, and the catch below then shows the dialog without
                        // details.
                        assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(assetPath)});
                        return;
                    }
                    catch (final IOException e)
                    {
                        // On failure the task and pending item are cleared, and the dialog is
                        // still shown with the item's own title and description.
                        e.printStackTrace();
                        trackInfoTask = null;
                        pendingTrackItem = null;

                        if (handler != null)
                        {
                            handler.post(
                                    new Runnable() {

                                        @Override
                                        public final void run()
                                        {
                                            showTrackInfo(trackItem, StreamInfo.empty());
                                        }
                                    }
                            );
                        }
                        return;
                    }
                }

                // Any item that is neither live nor an asset is handed to the stream metadata task
                // by its URI.
                final StreamMetadataTask streamTask =
                        new StreamMetadataTask(listener);

                trackInfoTask = streamTask;
                streamTask.execute(new String[]{trackItem.uri});
                break;

            default:
                break;
        }
    }

    /**
     * Ticks the shuffle and repeat radio items that match the effective modes each time the menu
     * is shown, so a change made through the indicator buttons is reflected here.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        MenuItem menuItem;

        menuItem = menu.findItem(R.id.shuffle_mode);

        // indicate shuffle mode
        if (menuItem != null)
        {
            final SubMenu shuffleMenuItem = menuItem.getSubMenu();

            if (shuffleMenuItem != null)
            {
                // Only the item for the current mode is ticked. The radio group in the menu
                // resource is expected to untick the others.
                menuItem =
                        shuffleMenuItem.findItem(
                                (getEffectiveShuffleMode() ==
                                        Playlist.ShuffleMode.SEQUENTIAL)
                                        ?
                                            R.id.shuffle_mode_off
                                        :
                                            R.id.shuffle_mode_on
                        );

                if (menuItem != null)
                {
                    menuItem.setChecked(true);
                }
            }
        }

        menuItem = menu.findItem(R.id.repeat_mode);

        // indicate repeat mode
        if (menuItem != null)
        {
            final SubMenu repeatMenuItem = menuItem.getSubMenu();

            if (repeatMenuItem != null)
            {
                // OFF and any unlisted mode keep the repeat_mode_off item.
                int repeatItemId = R.id.repeat_mode_off;

                switch (getEffectiveRepeatMode())
                {
                    case ONE_TRACK:

                        repeatItemId = R.id.repeat_mode_single;
                        break;

                    case ALL_TRACKS:

                        repeatItemId = R.id.repeat_mode_all;
                        break;

                    default:
                        break;
                }
                menuItem = repeatMenuItem.findItem(repeatItemId);

                if (menuItem != null)
                {
                    menuItem.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Finishes a storage permission request. The callback carries only the request code, so the
     * track comes from pendingTrackIndex. Denial does nothing except clear the pending values.
     */
    @Override
    public void onRequestPermissionsResult(
            int requestCode,
            String[] permissions,
            int[] grantResults)
    {
        // The pending values are cleared after every result, including unknown codes passed to the
        // superclass.
        switch (requestCode)
        {
            case REQUEST_ALL_PERMISSION_FOR_RINGTONE:

                // An empty grantResults array, which Android can deliver when the request is
                // interrupted, counts as a denial.
                if ((grantResults.length > 0) &&
                        (grantResults[0] == PackageManager.PERMISSION_GRANTED))
                {
                    setRingtoneFromTrack(
                            pendingTrackIndex,
                            RingtoneManager.TYPE_RINGTONE
                    );
                }
                break;

            case REQUEST_ALL_PERMISSION_FOR_NOTIFICATION_SOUND:

                if ((grantResults.length > 0) &&
                        (grantResults[0] == PackageManager.PERMISSION_GRANTED))
                {
                    setRingtoneFromTrack(
                            pendingTrackIndex,
                            RingtoneManager.TYPE_NOTIFICATION
                    );
                }
                break;

            case REQUEST_ALL_PERMISSION_FOR_ALARM_SOUND:

                if ((grantResults.length > 0) &&
                        (grantResults[0] == PackageManager.PERMISSION_GRANTED))
                {
                    setRingtoneFromTrack(
                            pendingTrackIndex,
                            RingtoneManager.TYPE_ALARM
                    );
                }
                break;

            default:

                super.onRequestPermissionsResult(
                        requestCode,
                        permissions,
                        grantResults);
                break;
        }

        // clear pending values
        pendingRequestCode = -1;
        pendingTrackIndex = -1;
    }

    /**
     * Only expandable playlists are revisited on restart. Fixed playlists built from resources are
     * never reloaded here.
     */
    @Override
    protected void onRestart()
    {
        super.onRestart();

        if (playlistExpandable)
        {
            AdLoader.refresh();

            // Only expandable playlists are revisited. EXPANDED status triggers a new expansion,
            // and SAVED triggers a reload if the file is older than one day. Any
            // other status leaves the list as it is.
            final PlaylistStatus status =
                    Audio522784_PlaylistManager.readStatus(this);

            // After an expansion, restarting the screen expands again instead of loading the file.
            if (status == PlaylistStatus.EXPANDED)
            {
                expandPlaylist();
                return;
            }

            // reload the saved playlist if it is older than one day
            if (status == PlaylistStatus.SAVED)
            {
                // A SAVED playlist is reloaded with a one-day limit; its answer comes as
                // PLAYLIST_LOADED or NOT_LOADED.
                loadPlaylistFile(DateUtils.DAY_IN_MILLIS);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState)
    {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public void onResume()
    {
        super.onResume();
    }

    /**
     * Sets retainingConfig during a configuration change; onPause clears it again.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance()
    {
        retainingConfig = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Saves the track info state, the spinner and refresh flags and the status text, for onCreate
     * to restore.
     */
    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);

        // The pending item is written only during a fetch; on restore its absence leaves
        // pendingTrackItem null.
        if (pendingTrackItem != null)
        {
            outState.putParcelable(STATE_GETTING_TRACK_INFO, pendingTrackItem);
        }

        // lastTrackUrl is saved even when null, so a recreated activity repeats a live fetch only
        // for a new URL.
        outState.putString(STATE_LAST_TRACK_URL, lastTrackUrl);

        outState.putBoolean(STATE_SHOWING_TRACK_INFO, showingTrackInfo);

        // track scrolling coordinates
        if (showingTrackInfo && (trackInfoView != null))
        {
            // The scroll offset is taken only while the dialog is showing. Otherwise the key is
            // not written, and onCreate restores 0.
            final View scrollView =
                    trackInfoView.findViewById(R.id.scrollview);

            if (scrollView != null)
            {
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt(STATE_TRACK_INFO_SCROLL_Y, trackInfoScrollY);
            }
        }

        // preserve track information
        outState.putString(STATE_TRACK_INFO_TITLE, trackInfoTitle);
        outState.putString(STATE_TRACK_INFO_ALBUM, trackInfoAlbum);
        outState.putString(STATE_TRACK_INFO_ARTIST, trackInfoArtist);
        outState.putString(STATE_TRACK_INFO_YEAR, trackInfoYear);
        outState.putString(STATE_TRACK_INFO_SHOUTCAST, trackInfoShoutcast);
        outState.putString(STATE_TRACK_INFO_DESCRIPTION, trackInfoDescription);

        // progress
        outState.putBoolean(STATE_START_PROGRESS_WHEN_ACTION_READY, progressRunning);
        // needsRefresh and playlistExpandable are saved so that recreation during a manager run
        // keeps the refresh item, since onCreate does not recompute them in that case.
        outState.putBoolean(STATE_NEED_REFRESH_ACTION, needsRefresh);
        outState.putBoolean(STATE_PLAYLIST_IS_EXPANDABLE, playlistExpandable);

        // save status
        outState.putString(STATE_STATUS_TEXT, statusText);
    }

    /**
     * Binds the audio service, registers the audio receiver, binds the cache service, registers
     * the cache, ringtone and playlist receivers, and then draws the controls. Until
     * onServiceConnected runs, refreshPlaybackUi shows the idle look.
     */
    @Override
    public void onStart()
    {
        super.onStart();

        // The stream mode preference is read on every start, so a change made elsewhere applies
        // when the screen returns.
        playerType = PodcastPreferences.getStreamMode(this);

        // bind to audio service
        if ((!serviceBound) && (!bindRequested))
        {
            // bindRequested is set before binding, so a second onStart before the connection
            // arrives does not bind again.
            bindRequested = true;
            final Intent startServiceIntent =
                    new Intent(
                            "com.Alravel.Sounds.Notification.Effects.Music.Ringtones.audio.action.START",
                            null,
                            this,
                            AudioService.class
                    );

            // The START intent is used only for binding here; playback needs a separate play
            // action.
            startServiceIntent.putExtra(
                    "com.Alravel.Sounds.Notification.Effects.Music.Ringtones.extra.PLAYER_TYPE",
                    0
            );

            bindService(
                    startServiceIntent,
                    audioServiceConnection,
                    BIND_AUTO_CREATE
            );
        }

        // watch for audio service broadcasts
        if (audioReceiver == null)
        {
            // The filter also has TRACK_CHANGED, but the receiver has no branch for it, so those
            // broadcasts end without changes.
            final IntentFilter audioFilter =
                    new IntentFilter(
                            "com.Alravel.Sounds.Notification.Effects.Music.Ringtones.broadcast.STATE_CHANGED"
                    );
            audioFilter.addAction(
                    "com.Alravel.Sounds.Notification.Effects.Music.Ringtones.broadcast.NOW_PLAYING_TEXT_CHANGED"
            );
            audioFilter.addAction(
                    "com.Alravel.Sounds.Notification.Effects.Music.Ringtones.broadcast.POSITION_CHANGED"
            );
            // POSITION_CHANGED lets the seek bar follow the service between the one-second polls.
            audioFilter.addAction(
                    "com.Alravel.Sounds.Notification.Effects.Music.Ringtones.broadcast.TRACK_CHANGED"
            );
            audioFilter.addAction(
                    "com.Alravel.Sounds.Notification.Effects.Music.Ringtones.broadcast.ERROR"
            );
            audioFilter.addCategory(Intent.CATEGORY_DEFAULT);

            audioReceiver = new AudioServiceReceiver();

            if (audioReceiver != null)
            {
                broadcastManager.registerReceiver(audioReceiver,
                        audioFilter);
            }
        }

        // bind to audio cache service and watch for its cache being loaded
        if (!cacheBound)
        {
            // Only the bound flag guards this bind; it is set in the connection callback, not
            // here.
            bindService(new Intent(this, AudioCacheService.class), cacheServiceConnection, BIND_AUTO_CREATE);
        }

        if (cacheReceiver == null)
        {
            final IntentFilter cacheFilter = new IntentFilter(
                    "com.Alravel.Sounds.Notification.Effects.Music.Ringtones.AudioCache.broadcast.LOADED"
            );
            cacheFilter.addCategory(Intent.CATEGORY_DEFAULT);

            // Registered even before the cache service connects, so a LOADED broadcast that
            // follows selectCache starts the sync.
            cacheReceiver = new AudioCacheServiceReceiver();
            broadcastManager.registerReceiver(cacheReceiver, cacheFilter);
        }

        // watch for ringtone setter results
        if (ringtoneReceiver == null)
        {
            final IntentFilter setRingtoneFilter = new IntentFilter(
                    "com.Alravel.Sounds.Notification.Effects.Music.Ringtones.SetRingtoneService.RINGTONE_SET"
            );
            setRingtoneFilter.addAction(
                    "com.Alravel.Sounds.Notification.Effects.Music.Ringtones.SetRingtoneService.ERROR"
            );
            setRingtoneFilter.addCategory(Intent.CATEGORY_DEFAULT);

            // The receiver is registered for both RINGTONE_SET and ERROR on the same filter.
            ringtoneReceiver = new SetRingtoneReceiver();

            if (ringtoneReceiver != null)
            {
                broadcastManager.registerReceiver(ringtoneReceiver,
                        setRingtoneFilter);
            }
        }

        // be notified of playlist manager changes
        if (playlistReceiver == null)
        {
            final IntentFilter playlistFilter =
                    new IntentFilter(
                            "com.Alravel.Sounds.Notification.Effects.Music.Ringtones.Audio522784.PlaylistManager.broadcast.PLAYLIST_LOADED");

            playlistFilter.addAction(
                    "com.Alravel.Sounds.Notification.Effects.Music.Ringtones.Audio522784.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
            );

            // PLAYLIST_SAVED is in the filter too, although the receiver has no branch for it.
            playlistFilter.addAction(
                    "com.Alravel.Sounds.Notification.Effects.Music.Ringtones.Audio522784.PlaylistManager.broadcast.PLAYLIST_SAVED"
            );

            playlistFilter.addAction(
                    "com.Alravel.Sounds.Notification.Effects.Music.Ringtones.Audio522784.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
            );

            playlistFilter.addAction(
                    "com.Alravel.Sounds.Notification.Effects.Music.Ringtones.Audio522784.PlaylistManager.broadcast.ERROR"
            );

            playlistFilter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistReceiver = new PlaylistManagerReceiver();

            if (playlistReceiver != null)
            {
                broadcastManager.registerReceiver(playlistReceiver,
                        playlistFilter);
            }
        }

        // Run on every start, so the controls show the idle look until the service connects and
        // reports its state.
        refreshPlaybackUi();
    }

    /**
     * Tears down what onStart set up. It saves an expandable playlist unless the manager is
     * already saving or expanding it, cancels the cache sync, unbinds both services, unregisters
     * all four receivers, drops the cached views and stops the spinner.
     */
    @Override
    public void onStop()
    {
        super.onStop();

        // save playlist unless the manager is already saving or expanding it
        if (playlistExpandable &&
                !Audio522784_PlaylistManager.isSavingOrExpanding(this))
        {
            // Only expandable playlists are saved. A fixed playlist is rebuilt from resources in
            // onCreate anyway.
            savePlaylistFile();
        }

        // cancel the sync task
        if (cacheSyncTask != null)
        {
            // The sync is cancelled before unbinding, so the task stops at its next isCancelled
            // check instead of working on a cache that is no longer bound.
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // unbind from audio service when activity stops
        if (serviceBound)
        {
            // Both flags are cleared after unbinding, so the next onStart binds again.
            unbindService(audioServiceConnection);

            serviceBound = false;
            bindRequested = false;
        }

        if (audioReceiver != null)
        {
            // Unregistering stops the service's broadcasts from reaching a stopped screen.
            broadcastManager.unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }

        // unbind from audio cache service
        if (cacheBound)
        {
            unbindService(cacheServiceConnection);
            cacheBound = false;
        }

        if (cacheReceiver != null)
        {
            broadcastManager.unregisterReceiver(cacheReceiver);
            cacheReceiver = null;
        }

        if (ringtoneReceiver != null)
        {
            broadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }

        if (playlistReceiver != null)
        {
            broadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        // release references to views
        trackTitleView = null;

        // seekBar is dropped together with the title view, so refreshPlaybackUi and resetProgress
        // look them up again.
        seekBar = null;

        // The spinner is stopped here, and progressRunning is cleared with it.
        stopRefreshSpinner();
    }

    /**
     * Called with the toolbar's colours. A primaryColor of -1 means no custom colour, and the
     * controls' background is left alone.
     */
    @Override
    protected void onToolbarSwatchReady(int primaryColor, int accentColor)
    {
        // if toolbar has a custom background color
        if (primaryColor != -1)
        {
            // The controls bar takes the toolbar colour, which relies on the inflated controls
            // root keeping the music_controls id.
            toolbarColor = primaryColor;
            final LinearLayout musicControlView =
                    findViewById(R.id.music_controls);

            if (musicControlView != null)
            {
                musicControlView.setBackgroundColor(toolbarColor);
            }
        }

        // The accent is passed on unchanged; if it is -1, applyToolbarColor uses the theme's
        // accent instead.
        applyToolbarColor(accentColor);
    }

    @Override
    protected void onUserLeaveHint()
    {
    }

    /**
     * Sets the layout for this screen. onCreate then looks up the music_controls stub, the buttons
     * and the recycler view in it.
     */
    @Override
    protected void setContentView()
    {
        setContentView(R.layout.audio_main);
    }

    /***********************************************************************************************
     * Handler Classes
     **********************************************************************************************/

    final class CacheSyncTask extends AsyncTask<Void, Void, Boolean>
    {
        /**
         * Set by startCacheSync right after construction and before execute. doInBackground reads
         * the activity's playlist, services and cache through this field.
         */
        Audio522784 activity;

        /**
         * Runs off the UI thread and brings each known item's cache record in line with the files
         * on disk and with the player. A cached item whose file is gone is unflagged. A DOWNLOADED
         * item is flagged if its file exists, otherwise set to NONE. QUEUED items are requested
         * again while auto-download is on. PLAYING or STREAMING items that are not current become
         * STOPPED, and the current item is marked.
         */
        @Override
        protected final Boolean doInBackground(Void... params)
        {
            final Playlist currentPlaylist = activity.playlist;
            boolean cacheChanged = false;

            // sync with cache on disk
            if ((currentPlaylist != null) &&
                    (activity.cacheService != null))
            {
                // Unlike isExternalStorageReady, a read-only mount counts as available here, since
                // cached files only need to be read.
                boolean externalStorageAvailable = false;
                final String state = Environment.getExternalStorageState();

                if (Environment.MEDIA_MOUNTED.equals(state) ||
                        Environment.MEDIA_MOUNTED_READ_ONLY.equals(state))
                {
                    externalStorageAvailable = true;
                }

                // The auto-download policy is read once, before the loop.
                final boolean autoDownloadEnabled =
                        AutoDownloadPolicy.isEnabled();

                // if we know what's playing
                if (activity.audioService != null)
                {
                    // Which playlist is playing is decided once, before the loop, and that result
                    // is used for every item.
                    final boolean playlistPlaying =
                            activity.playlist.isSameAs(
                                    activity.audioService.getPlaylist());

                    final AudioItem playingItem;

                    if (playlistPlaying)
                    {
                        playingItem =
                                activity.audioService.getCurrentItem();
                    }
                    else
                    {
                        // When another playlist plays, AudioItem.empty() is used for the playing
                        // item.
                        playingItem = AudioItem.empty();
                    }

                    final int len = activity.playlist.size();

                    // isCancelled is checked before each item, so startCacheSync or onStop can
                    // stop the loop between items.
                    for (int i = 0;
                            (i < len) && !isCancelled();
                            i++)
                    {
                        AudioItem audioItem =
                                activity.playlist.getItem(i);
                        if (audioItem != null)
                        {
                            String itemUrl = audioItem.uri;
                            boolean playing = false;

                            if (playingItem != null)
                            {
                                // URIs are compared after normalizeUri and ignoring case. A null
                                // URI on either side means the item is not playing.
                                playing =
                                    ((audioItem.uri != null) &&
                                        (playingItem.uri != null))
                                            ? AudioItem.normalizeUri(audioItem.uri).equalsIgnoreCase(
                                                AudioItem.normalizeUri(playingItem.uri))
                                            : false;
                            }

                            // if item is not cached we have nothing to show
                            if (activity.cacheService.isItemKnown(itemUrl))
                            {
                                // getItem is called only after isItemKnown, so items the cache has
                                // never seen are skipped.
                                CacheItem cacheItem =
                                        activity.cacheService.getItem(itemUrl);

                                // if we believe item is cached
                                if (cacheItem.cached)
                                {
                                    // ensure we actually have a cached file
                                    boolean actuallyCached =
                                            externalStorageAvailable &&
                                            activity.isCachedFileAvailable(cacheItem.fileName);

                                    // When storage is not mounted, every item flagged as cached
                                    // fails this check and is unflagged.
                                    if (!actuallyCached)
                                    {
                                        activity.cacheService.setItemFlag(itemUrl, false);
                                        cacheChanged = true;
                                    }
                                }

                                // if we were downloading, we may have finished
                                else if (cacheItem.state ==
                                            CacheItem.CacheItemState.DOWNLOADED)
                                {
                                    // A download that finished only counts once its file can be
                                    // found. If it cannot, the state goes back to NONE.
                                    boolean actuallyCached =
                                            externalStorageAvailable &&
                                            activity.isCachedFileAvailable(cacheItem.fileName);

                                    if (actuallyCached)
                                    {
                                        activity.cacheService.setItemFlag(itemUrl, true);
                                    }
                                    else
                                    {
                                        activity.cacheService.setItemState(
                                                itemUrl,
                                                CacheItem.CacheItemState.NONE);
                                    }
                                    cacheChanged = true;
                                }

                                CacheItem.CacheItemState cacheState =
                                        cacheItem.state;

                                // Only QUEUED items are requested again, and only when they are
                                // downloadable and not live. An item that shows PLAYING or
                                // STREAMING while it is not the current playing item is set to
                                // STOPPED.
                                if (autoDownloadEnabled &&
                                    (cacheState == CacheItem.CacheItemState.QUEUED))
                                {
                                    // restart the queued download
                                    if (audioItem.isDownloadable() && !audioItem.type.isLive())
                                    {
                                        activity.cacheService.downloadNoOverwrite(audioItem.uri);
                                    }
                                }
                                else if (((cacheState ==
                                            CacheItem.CacheItemState.PLAYING) ||
                                            (cacheState ==
                                            CacheItem.CacheItemState.STREAMING)) &&
                                        (!playlistPlaying || !playing))
                                {
                                    // stop this item if not playing
                                    activity.cacheService.setItemState(
                                            itemUrl,
                                            CacheItem.CacheItemState.STOPPED);
                                    cacheChanged = true;
                                }
                            }

                            // mark the playing item
                            if (playlistPlaying &&
                                    playing)
                            {
                                // The current item becomes STREAMING or PLAYING while it plays,
                                // and PAUSED while paused. A stopped player leaves its state
                                // unchanged.
                                if (activity.audioService.isPlaying())
                                {
                                    if (activity.audioService.isStreaming())
                                    {
                                        activity.cacheService.setItemState(
                                                itemUrl,
                                                CacheItem.CacheItemState.STREAMING);
                                    }
                                    else
                                    {
                                        activity.cacheService.setItemState(
                                                itemUrl,
                                                CacheItem.CacheItemState.PLAYING);
                                    }

                                    cacheChanged = true;
                                }
                                else if (activity.audioService.isPaused())
                                {
                                    activity.cacheService.setItemState(
                                            itemUrl,
                                            CacheItem.CacheItemState.PAUSED);
                                    cacheChanged = true;
                                }
                            }
                        }
                    }
                }

                // without the audio service only show what is downloaded
                else
                {
                    // Without a service, only the cached flag and the DOWNLOADED state are
                    // checked; playback states are left as they are.
                    final int len = activity.playlist.size();

                    for (int i = 0;
                            (i < len) && !isCancelled();
                            i++)
                    {
                        AudioItem audioItem =
                                activity.playlist.getItem(i);
                        if (audioItem != null)
                        {
                            String itemUrl = audioItem.uri;

                            if (activity.cacheService.isItemKnown(itemUrl))
                            {
                                CacheItem cacheItem =
                                        activity.cacheService.getItem(itemUrl);

                                if (cacheItem.cached)
                                {
                                    boolean actuallyCached =
                                            externalStorageAvailable &&
                                            activity.isCachedFileAvailable(cacheItem.fileName);

                                    if (!actuallyCached)
                                    {
                                        activity.cacheService.setItemFlag(itemUrl, false);
                                        cacheChanged = true;
                                    }
                                }
                                else if (cacheItem.state ==
                                            CacheItem.CacheItemState.DOWNLOADED)
                                {
                                    boolean actuallyCached =
                                            externalStorageAvailable &&
                                            activity.isCachedFileAvailable(cacheItem.fileName);

                                    if (actuallyCached)
                                    {
                                        activity.cacheService.setItemFlag(itemUrl, true);
                                    }
                                    else
                                    {
                                        activity.cacheService.setItemState(
                                                itemUrl,
                                                CacheItem.CacheItemState.NONE);
                                    }
                                    cacheChanged = true;
                                }
                            }
                        }
                    }
                }
            }

            // True when any record changed, so onPostExecute redraws the list only then.
            return cacheChanged;
        }

        @Override
        protected final void onCancelled()
        {
        }

        /**
         * Runs on the UI thread. The list is redrawn only if the task was not cancelled, something
         * changed and the list still exists.
         */
        @Override
        protected final void onPostExecute(Boolean result)
        {
            // The result is an object; doInBackground always returns a boolean value, which
            // unboxes here.
            if (!isCancelled() && result && (activity.trackList != null))
            {
                RecyclerView.Adapter trackListAdapter =
                        activity.trackList.getAdapter();
                if (trackListAdapter != null)
                {
                    trackListAdapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Starts a cache sync on a new task each time, since an AsyncTask instance can run only once.
     * It is triggered when the cache is already loaded on connect, and by every LOADED broadcast.
     */
    private void startCacheSync()
    {
        // The old task is cancelled and replaced. Its loop stops at its next isCancelled check,
        // and its onPostExecute is not called.
        if (cacheSyncTask != null)
        {
            cacheSyncTask.cancel(true);
        }

        // The activity field is set before execute, which the background code needs.
        cacheSyncTask = new CacheSyncTask();
        cacheSyncTask.activity = this;
        cacheSyncTask.execute();
    }

    /**
     * Replaces the refresh item's icon with a ProgressBar. With no menu item yet, it sets
     * progressRunning so onCreateOptionsMenu can start the spinner once the menu exists.
     */
    private void startRefreshSpinner()
    {
        // show menu item spinner
        if (refreshMenuItem != null)
        {
            // progressRunning is cleared once the spinner is actually showing, so
            // onCreateOptionsMenu does not start it again.
            MenuItemCompat.setActionView(refreshMenuItem, new ProgressBar(this));
            progressRunning = false;
        }

        // need to start spinner when menu is enabled
        else
        {
            progressRunning = true;
        }
    }

    /**
     * Setting a null action view brings back the refresh icon, and clearing progressRunning keeps
     * a rebuilt menu from starting the spinner again.
     */
    private void stopRefreshSpinner()
    {
        if (refreshMenuItem != null)
        {
            MenuItemCompat.setActionView(refreshMenuItem, null);
        }

        // don't start when menu comes back
        progressRunning = false;
    }

    /**
     * Writes listIndex to the activity's private preferences. When a playlist exists, it also
     * writes that playlist's player state name and current index. playlist.playerState must not be
     * null, because name() is called on it.
     */
    private void saveListPosition()
    {
        if (trackLayoutManager != null)
        {
            int position =
                    trackLayoutManager.findFirstCompletelyVisibleItemPosition();

            // NO_POSITION means no row is fully visible, and it is saved as 0, the top of the list.
            if (position == RecyclerView.NO_POSITION)
            {
                position = 0;
            }

            final SharedPreferences prefs = getPreferences(MODE_PRIVATE);

            if (prefs != null)
            {
                final SharedPreferences.Editor prefsEditor = prefs.edit();

                if (prefsEditor != null)
                {
                    prefsEditor.putInt("listIndex", position);

                    // The playback fields are written only when a playlist exists; with no
                    // playlist, only listIndex is saved.
                    if (playlist != null)
                    {
                        // save state and index of current selection
                        prefsEditor.putString("playerState",
                                playlist.playerState
                                        .name());
                        prefsEditor.putInt("currentTrack",
                                playlist.getCurrentIndex());
                    }

                    // commit writes synchronously, so the position is stored before onPause
                    // returns.
                    prefsEditor.commit();
                }
            }
        }
    }

    /**
     * Below Android M every app may write system settings, so the check is true. From M on,
     * Settings.System.canWrite decides.
     */
    private boolean canWriteSettings()
    {
        return (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
                ? Settings.System.canWrite(this)
                : true;
    }
}
