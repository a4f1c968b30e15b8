/*
 * Runs a one-playlist audio player screen: it builds or loads a playlist from resource arrays,
 * shows it in a RecyclerView, and drives playback through a bound AudioService while a bound
 * AudioCacheService tracks downloads. Loading and expansion happen in the
 * Audio19545_PlaylistManager service, which passes its result back through its static current
 * playlist and local broadcasts caught by PlaylistManagerReceiver; player state comes back the
 * same way through AudioServiceReceiver. Services are bound and receivers registered in onStart
 * and released in onStop, so code reached from broadcasts or connections runs while the activity
 * is started. Repeat and shuffle choices live in shared preferences and are pushed to both the
 * local playlist and the service's one. Context-menu group ids select per-track actions, and
 * ringtone work waits on write-settings and storage permission, carrying the track in
 * pendingRequestCode and pendingTrackIndex.
 */
package com.mivorio.dev27966.app200789;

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
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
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
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

import unnamed.AdHelper;
import unnamed.ArtworkTask;
import unnamed.AssetDurationTask;
import unnamed.AudioResult;
import unnamed.BlinkTimer;
import unnamed.CancelableTask;
import unnamed.IdGenerator;
import unnamed.MetadataTask;
import unnamed.NetworkState;
import unnamed.PendingTaskHandle;
import unnamed.PlayerType;
import unnamed.PlaylistAdapter;
import unnamed.PlaylistStatus;
import unnamed.ProgressMenuHelper;
import unnamed.ServiceBinder;
import unnamed.ThemeHelper;
import unnamed.ThemeUtils;
import unnamed.TimeFormatter;

public class Audio19545
	extends MivorioActivity
	implements View.OnClickListener,
			PlaylistAdapter.PlaylistItemListener,
			PlaylistAdapter.PlaylistActionListener
{

	private static boolean enabledFlag = true;
	/**
	 * One instance for the whole class; isParentReachable asks it whether the parent screen can be
	 * reached.
	 */
	private static MivorioActivity.ParentNavigation parentNavigation = new MivorioActivity.ParentNavigation();
	/**
	 * Assigned in onCreate from R.id.playlist_view; later handlers call recyclerView.getAdapter()
	 * directly, so they depend on onCreate having run.
	 */
	protected RecyclerView recyclerView;
	/**
	 * Used to restore the saved scroll position and to find the first fully visible row when
	 * saving it.
	 */
	protected LinearLayoutManager layoutManager;

	//----------------------------- Ring tones ---------------------------

	public class SetRingtoneReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			final String action =  intent.getAction();
			if ("com.mivorio.dev27966.app200789.SetRingtoneService.RINGTONE_SET".equals(action)) {
			} else if ("com.mivorio.dev27966.app200789.SetRingtoneService.ERROR".equals(action)) {
			}
		}
	}

	//----------------------------- Playlists ---------------------------

	private boolean playlistExpandable;
	/**
	 * Set false in onCreate; refreshPlaylistView and the player connection start track 0 when it
	 * is true and then clear it.
	 */
	private boolean needsReload;
	private boolean retainedInstance;

	/**
	 * Handles the playlist manager's broadcasts: a loaded or expanded playlist replaces the field,
	 * takes the user's stored repeat and shuffle modes and is handed to the player; a missing
	 * saved file triggers expansion from resources; errors are matched by status name. Registered
	 * in onStart and removed in onStop.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			final String action =  intent.getAction();

			if ("com.mivorio.dev27966.app200789.Audio19545.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// Decided before the field is replaced: true when the service has no playlist or
				// still holds one that matches the old list, so the new list should become the
				// service's. audioService is non-null whenever this ends up true, which the later
				// setPlaylist call relies on.
				boolean restartPlayer = false;
				if (audioService != null) {
					final Playlist ps = audioService.getPlaylist();
					restartPlayer = ps == null || ps.matches(playlist);
				}
				// Read before the lists are swapped so the stored preferences, not whatever the
				// loaded file carried, decide repeat and shuffle.
				final Playlist.RepeatMode repeat = getRepeatMode();
				final Playlist.PlaylistMode playbackMode = getPlaylistMode();
				final Playlist newPlaylist = Audio19545_PlaylistManager.getCurrentPlaylist();
				if (newPlaylist != null) {
					playlist = newPlaylist;
					playlist.repeatMode = repeat;
					playlist.playlistMode = playbackMode;
					syncServicePlaylist(playlist);

					refreshPlaylistView();
					updateShuffleButton(getPlaylistMode());
					updateRepeatIcon(getRepeatMode());
					// Make sure this is saved so if the player starts later, we have the data
					savePlaylist();
					if (restartPlayer) {
						audioService.setPlaylist(playlist);
						audioService.startOffset = 0;
					}

					// Refreshes the seek bar and buttons against the new list; a player paused on
					// this list makes the time text blink again.
					updateSeekState();
					if (audioService != null && isPlaybackActive()) {
						if (audioService.getState() == AudioService.State.Paused) {
							startBlink();
						}
					}
				}
			} else if ("com.mivorio.dev27966.app200789.Audio19545.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				// No usable saved file, so the playlist is rebuilt from the resource arrays; the
				// result comes back as PLAYLIST_EXPANDED.
				expandPlaylist();
			} else if ("com.mivorio.dev27966.app200789.Audio19545.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				// Same replacement as PLAYLIST_LOADED but without savePlaylist, since
				// expandPlaylist already asks the manager to save after expanding.
				boolean restartPlayer = false;
				if (audioService != null) {
					final Playlist ps = audioService.getPlaylist();
					restartPlayer = ps == null || ps.matches(playlist);
				}
				final Playlist.RepeatMode repeat = getRepeatMode();
				final Playlist.PlaylistMode playbackMode = getPlaylistMode();
				final Playlist newPlaylist = Audio19545_PlaylistManager.getCurrentPlaylist();
				if (newPlaylist != null) {
					playlist = newPlaylist;
					playlist.repeatMode = repeat;
					playlist.playlistMode = playbackMode;
					syncServicePlaylist(playlist);

					refreshPlaylistView();
					updateShuffleButton(getPlaylistMode());
					updateRepeatIcon(getRepeatMode());
					if (restartPlayer) {
						audioService.setPlaylist(playlist);
						audioService.startOffset = 0;
					}
				}

				// Ends the refresh spinner started by expandPlaylist, whether or not a playlist
				// came back.
				hideProgressMenu();
			} else if ("com.mivorio.dev27966.app200789.Audio19545.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
				// Nothing to do
			} else if ("com.mivorio.dev27966.app200789.Audio19545.PlaylistManager.broadcast.ERROR".equals(action)) {
				// The status is a PlaylistStatus constant name; valueOf throws
				// IllegalArgumentException for any other text. Only an expansion error has a
				// visible effect here: it stops the spinner.
				final String status = intent.getStringExtra("com.mivorio.dev27966.app200789.PlaylistManager.extra.STATUS");
				if (status != null) {
					final PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);
					switch (playlistStatus) {
					case ERROR_SAVING:
						break;
					case ERROR_LOADING:
						break;
					case ERROR_EXPANDING:
						hideProgressMenu();
						break;
					default:
						break;
					}
				}
			}
		}
	}

	/**
	 * The list this screen shows. Once the player connection adopts the service's matching list it
	 * is the same object the service holds, so changes to one then show in the other.
	 */
	private Playlist playlist;
	private PendingTaskHandle taskHandle;

	//----------------------------- Cache state ---------------------------

	final static class PlaylistCacheTask extends AsyncTask {
		/**
		 * Must be set before execute, as cacheConnection does. Activity fields are read from the
		 * background thread while the task runs.
		 */
		Audio19545 activity;

		/**
		 * Reconciles each playlist entry's cache record with the files on disk and with the
		 * player's state, returning true if any record was changed so onPostExecute repaints the
		 * list. Returns false at once until both the playlist and the cache service exist.
		 */
		@Override
		protected Object doInBackground(Object[] parms) {
			boolean changed = false;

			if (activity.playlist != null && activity.cacheService != null) {
				final boolean hasConnection = NetworkState.isConnected();
				final boolean canAutoDownload = NetworkState.isDownloadAllowed();

				if (activity.audioService != null) {
					// isActive means the service is playing from this screen's list; only then can
					// an entry be the live track.
					boolean isActive = activity.playlist.matches(activity.audioService.getPlaylist());

					// An empty item forces every entry to be treated as inactive
					AudioItem activeItem = isActive ? activity.audioService.getCurrentItem() : AudioItem.empty();

					int n = activity.playlist.size();
					// Cancellation is checked once per entry, so a cancel from onStop stops at the
					// next entry and entries already updated stay updated.
					for (int i = 0; i < n && !this.isCancelled(); i++) {
						final AudioItem item = activity.playlist.getItem(i);
						if (item != null) {
							final String path = item.uri;

							final boolean isActiveItem = item.sameTrack(activeItem);

							if (activity.cacheService.hasEntry(path)) {
								final CacheItem cacheItem = activity.cacheService.getItem(path);
								// A record marked cached stays so only when online and its file is
								// present; for example, being offline with the file on disk still
								// clears the flag.
								if (cacheItem.cached) {
									if (!(hasConnection && activity.cachedFileExists(path))) {
										activity.cacheService.setDownloaded(path, false);
										changed = true;
									}
								} else if (cacheItem.status == CacheItem.Status.DOWNLOADED) {
									if (hasConnection && activity.cachedFileExists(path)) {
										activity.cacheService.setDownloaded(path, true);
									} else {
										activity.cacheService.setItemStatus(path, CacheItem.Status.NONE);
									}
									changed = true;
								}
								// Status comes from the record fetched above this pass's updates.
								final CacheItem.Status status = cacheItem.status;
								// Queued entries start a quiet download only when the network
								// state allows it and the item is downloadable and not an HTML
								// page.
								if (canAutoDownload && status == CacheItem.Status.QUEUED) {
									if (item.isDownloadable() && !item.kind.isHtml()) {
										activity.cacheService.downloadQuiet(item.uri);
									}
								}
								else if (status == CacheItem.Status.PLAYING || status == CacheItem.Status.STREAMING) {
									// If we're not playing this item, ensure it's marked correctly
									if (!isActive || !isActiveItem) {
										activity.cacheService.setItemStatus(path, CacheItem.Status.STOPPED);
										changed = true;
									}
								}
							}

							// The live track's status follows the player: STREAMING or PLAYING
							// while playing, PAUSED while paused; other player states leave it
							// alone.
							if (isActive && isActiveItem) {
								if (activity.audioService.isPlaying()) {
									if (activity.audioService.isStreaming()) {
										activity.cacheService.setItemStatus(path, CacheItem.Status.STREAMING);
									} else {
										activity.cacheService.setItemStatus(path, CacheItem.Status.PLAYING);
									}
									changed = true;
								} else if (activity.audioService.isPaused()) {
									activity.cacheService.setItemStatus(path, CacheItem.Status.PAUSED);
									changed = true;
								}
							}
						}
					}
				} else {
					// No player bound: only the cached flag is reconciled, and entries whose
					// record needs no change are skipped with continue so they do not mark the
					// list changed.
					int n = activity.playlist.size();
					for (int i = 0; i < n && !this.isCancelled(); i++) {
						final AudioItem item = activity.playlist.getItem(i);
						if (item != null) {
							final String path = item.uri;

							if (activity.cacheService.hasEntry(path)) {
								CacheItem cacheItem = activity.cacheService.getItem(path);
								if (cacheItem.cached) {
									if (hasConnection && activity.cachedFileExists(path))
										continue;
									activity.cacheService.setDownloaded(path, false);
								} else if (cacheItem.status == CacheItem.Status.DOWNLOADED) {
									if (hasConnection && activity.cachedFileExists(path)) {
										activity.cacheService.setDownloaded(path, true);
									} else {
										activity.cacheService.setItemStatus(path, CacheItem.Status.NONE);
									}
								} else {
									continue;
								}

								changed = true;
							}
						}
					}
				}
			}
			return new Boolean(changed);
		}

		@Override
		protected void onCancelled() {
		}

		/**
		 * Runs on the main thread after doInBackground; the whole list is notified because the
		 * pass does not record which rows changed.
		 */
		@Override
		protected void onPostExecute(Object response) {
			boolean changed = (Boolean) response;
			if (!this.isCancelled() && changed) {
				if (activity.recyclerView != null) {
					RecyclerView.Adapter ad = activity.recyclerView.getAdapter();
					if (ad != null) {
						ad.notifyDataSetChanged();
					}
				}
			}
		}
	}

	/**
	 * Created each time the cache service connects; onStop cancels it and clears the field.
	 */
	private PlaylistCacheTask cacheSyncTask;

	/**
	 * Each tick toggles the time text. Pause starts it, and stopBlink stops it and makes the
	 * text visible again.
	 */
	private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
		@Override
		public final void run() {
			// blinkVisible starts false, so the first tick hides the text and the next shows it; a
			// null timeView makes a tick do nothing.
			if (timeView != null) {
				timeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
				blinkVisible = !blinkVisible;
			}
		}
	});

	//----------------------------- Controls ---------------------------

	private SeekBar seekBar;
	/**
	 * Looked up lazily by setTimeText; blink ticks before that lookup have no view to change.
	 */
	private TextView timeView;
	private TextView durationView;
	/**
	 * Reset to null by playTrackAt and onStop so setSubtitleText looks it up again;
	 * updateSeekState also treats null as a reason to refresh the subtitle.
	 */
	private TextView statusView;
	/**
	 * Play and stop share one slot: updatePlayerButtons shows exactly one of them.
	 */
	private ImageButton playButton;
	private ImageButton stopButton;

	//----------------------------- Colors ---------------------------

	private int activeColor = 0xdfffffff;
	/**
	 * Both colors start equal and are recomputed by applyColorScheme; the inactive one tints
	 * shuffle and repeat when they are off.
	 */
	private int inactiveColor = 0xdfffffff;

	//------------------- Playback and cache service ---------------------

	private AudioService audioService;
	private boolean serviceBound = false;
	/**
	 * serviceBound is set on connection and cleared on disconnect or in onStop; bindRequested
	 * keeps onStart from binding a second time while a bind is pending.
	 */
	private boolean bindRequested = false;

	private AudioCacheService cacheService;
	/**
	 * True once the cache service connects; onStop unbinds only when it is set.
	 */
	private boolean cacheBound;

	//-------------------------- Track info ------------------------------

	AudioItem pendingItem;
	/**
	 * The running metadata or artwork task behind the progress dialog; the dialog's cancel
	 * listener and onDestroy cancel it.
	 */
	CancelableTask currentTask;
	/**
	 * URL whose artwork fetch last completed; hasNewBadHtml compares against it so onPrepareDialog
	 * shows info at once for that URL instead of fetching again. Kept across recreation under
	 * LastBad7Html.
	 */
	volatile String lastBadHtml;
	/**
	 * -1 until onCreate looks up the theme index; used to pick the app link shared when there is
	 * no track text.
	 */
	int themeIndex = -1;
	/**
	 * Track index from the launching intent's AutoPlayTrack extra, -1 for none; cleared once acted
	 * on.
	 */
	private int autoPlayTrack = -1;
	/**
	 * Scroll offset of the track info dialog, saved only while it is showing and reapplied after
	 * its description is laid out.
	 */
	int trackInfoScrollY;
	/**
	 * The trackInfo strings feed the info dialog rows in onPrepareDialog; a row is hidden when its
	 * string is null or empty.
	 */
	String trackInfoTitle;
	String trackInfoShoutcast;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoDescription;
	/**
	 * True while the info dialog is up; cleared by its OK and cancel handlers and saved with the
	 * instance.
	 */
	boolean showingTrackInfo;

	// No need to save
	View trackInfoView;

	//------------------------ Other fields ------------------------------

	private PlayerType playerType = PlayerType.STREAM;

	/**
	 * One reused Toast, so repeated mode changes replace the text instead of queuing new toasts.
	 */
	private Toast toast = null;

	/**
	 * Local broadcasts only; the three receivers below are registered on it in onStart and
	 * unregistered in onStop.
	 */
	private LocalBroadcastManager broadcastRegistrar;
	private AudioServiceReceiver audioReceiver;
	private SetRingtoneReceiver ringtoneReceiver;
	private PlaylistManagerReceiver playlistReceiver;

	/**
	 * Created with the activity on the main thread, so posted runnables run there; task callbacks
	 * go through it to touch dialogs.
	 */
	private final Handler handler = new Handler();

	private int toolbarColor;

	/**
	 * Rotation of the default display, read in onCreate; -1 until then.
	 */
	private int displayRotation = -1;
	/**
	 * Last text passed to setSubtitleText; compared with the no_item_playing text to decide
	 * whether to overwrite it, and saved with the instance.
	 */
	private String statusText;

	/**
	 * Flags gating the per-track context menu entries and their handlers.
	 */
	private boolean showSetRingtone = true;
	private boolean showDownload = true;
	private boolean showCache = true;
	private boolean showShare = true;
	/**
	 * Chooses between showing Share as an action icon and removing it from the options menu.
	 */
	private boolean showShareMenu = true;

	private boolean blinkVisible = false;

	/**
	 * Keeps the refresh item in the options menu; set when the playlist is expandable.
	 */
	private boolean needRefreshAction;
	/**
	 * A spinner requested before the menu existed; onCreateOptionsMenu starts it once the refresh
	 * item is found.
	 */
	private boolean progressStarted;
	/**
	 * The refresh menu item, or null when there is no menu yet or no refresh action.
	 */
	private MenuItem progressMenuItem;

	/**
	 * Request code and track waiting on write-settings or storage permission; -1 in both means
	 * nothing is pending. Cleared on each grant, denial or cancel path.
	 */
	private int pendingRequestCode = -1;
	private int pendingTrackIndex = -1;

	/**
	 * Ids for the managed dialogs built in onCreateDialog and filled in onPrepareDialog.
	 */
	protected static final int DIALOG_PROGRESS = 3;
	protected static final int DIALOG_TRACK_INFO = 2;

	/**
	 * Stored preference first, then the playlist, the service, and OFF. The preference default is
	 * OFF's name, so the fallback chain runs only when getPrefs returns null; a stored name that
	 * matches no constant makes valueOf throw.
	 */
	private Playlist.RepeatMode getRepeatMode() {
		Playlist.RepeatMode repeatMode = null;
		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			String s = prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());
			repeatMode = Playlist.RepeatMode.valueOf(s);
		}
		if (repeatMode == null) {
			if (playlist != null)
				repeatMode = playlist.repeatMode;
			else if (audioService != null)
				repeatMode = audioService.getRepeatMode();
			else
				repeatMode = Playlist.RepeatMode.OFF;
		}
		return repeatMode;
	}

	/**
	 * Same lookup as getRepeatMode for the shuffle setting, ending at SEQUENTIAL.
	 */
	private Playlist.PlaylistMode getPlaylistMode() {
		Playlist.PlaylistMode playlistMode = null;
		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			String s = prefs.getString("PLAYLIST_MODE", Playlist.PlaylistMode.SEQUENTIAL.name());
			playlistMode = Playlist.PlaylistMode.valueOf(s);
		}
		if (playlistMode == null) {
			if (playlist != null)
				playlistMode = playlist.playlistMode;
			else if (audioService != null)
				playlistMode = audioService.getPlaylistMode();
			else
				playlistMode = Playlist.PlaylistMode.SEQUENTIAL;
		}
		return playlistMode;
	}

	/**
	 * A different file from getPreferences(MODE_PRIVATE), which refreshPlaylistView and
	 * savePlaylistState use for the scroll index.
	 */
	private SharedPreferences getPrefs() {
		String PREFS_NAME = "com.mivorio.dev27966.app200789.AudioActivity";
		// Repeat and shuffle choices stored under this name outlive the activity.
		return getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
	}

	/**
	 * The intent carries only the target file name; the playlist itself reaches the manager
	 * through the static setCurrentPlaylist, which is therefore set before the service is started.
	 */
	private void savePlaylist() {
		Intent intent = new Intent("com.mivorio.dev27966.app200789.Audio19545.PlaylistManager.action.SAVE", null, this, Audio19545_PlaylistManager.class);
		intent.putExtra("com.mivorio.dev27966.app200789.PlaylistManager.extra.FILENAME", "Audio19545_playlist.json");
		Audio19545_PlaylistManager.setCurrentPlaylist(playlist);
		startService(intent);
	}

	// Hand the new playlist to the player, keeping the current track selected where possible
	private void syncServicePlaylist(Playlist newPlaylist) {
		if (audioService != null && newPlaylist != null) {
			final Playlist ps = audioService.getPlaylist();
			if (ps != null) {
				Playlist.resetComparison();
				// Index recovery runs only when the service holds some other list object; if that
				// list does not match the new one at all, the service keeps its own list and
				// nothing is handed over.
				if (!ps.isSameAs(playlist)) {
					if (!ps.matches(newPlaylist))
						return;
					// Find the entry that's either playing, or current
					int i = ps.getCurrentIndex();
					if (i == -1 || !AudioItem.areSame(ps.getItem(i), audioService.getCurrentItem())) {
						final AudioItem item = audioService.getCurrentItem();
						if (item != null) {
							i = newPlaylist.indexOf(item);
							if (i == -1)
								i = newPlaylist.indexOfUri(item.uri);
						} else {
							i = -1;
						}
					}
					if (newPlaylist.isValidIndex(i))
						newPlaylist.setCurrentIndex(i);
				}
				// The new list takes the player's state so its rows show it; this runs whenever
				// the service had any list.
				newPlaylist.playerState = audioService.getState();
			}
			// Once both are non-null and the early return was not taken, the service takes the new
			// list and restarts from offset 0.
			audioService.setPlaylist(newPlaylist);
			audioService.startOffset = 0;
		}
	}

	/**
	 * Binds the playlist to the adapter, restores the saved scroll position and, once the service
	 * is bound, starts an auto-play or reload track if the player is idle or paused on another
	 * list.
	 */
	private void refreshPlaylistView()
	{
		if (recyclerView == null)
			return;

		// The adapter is created once and afterwards only given the new list.
		if (recyclerView.getAdapter() == null)
		{
			recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_item));
		}
		else
		{
			PlaylistAdapter ad = (PlaylistAdapter) recyclerView.getAdapter();
			if (ad != null)
			{
				ad.setPlaylist(playlist);
			}
		}

		// listIndex is written by savePlaylistState in onPause and when refresh is chosen.
		SharedPreferences prefs = getPreferences(MODE_PRIVATE);
		if (prefs != null)
		{
			int firstVisibleItem = prefs.getInt("listIndex", 0);
			if (layoutManager != null)
			{
				layoutManager.scrollToPosition(firstVisibleItem);
			}
		}

		// Restart the player?
		if (playlist != null && audioService != null)
		{
			boolean restart;
			boolean restore;

			// Plays only if the player is stopped, or paused on some other list. E.g.
			// autoPlayTrack 2 with the player paused on this list: restart is true, restore false,
			// nothing plays, but the request is still dropped.
			if (autoPlayTrack >= 0)
			{
				restart = playlist.matches(audioService.getPlaylist());
				restore = audioService.isStopped() || (audioService.isPaused() && !restart);
				if (restore)
					playTrackAt(autoPlayTrack);

				autoPlayTrack = -1;
			}
			else if (needsReload)
			{
				restart = playlist.matches(audioService.getPlaylist());
				restore = audioService.isStopped() || (audioService.isPaused() && !restart);
				if (restore)
					playTrackAt(0);
			}
			else
				return;

			// Reached only when one of the two branches ran; with nothing requested the method
			// returned above.
			needsReload = false;
		}
	}

	/**
	 * -1 means take the active color from the theme's controlsTint; any other value is used as is.
	 * The inactive color is that tint list's disabled state, so it follows the same theme.
	 */
	private void applyColorScheme(int newColor)
	{
		if (newColor == -1)
		{
			int colorRes = ThemeUtils.resolveAttribute(this, R.attr.controlsTint);
			if (colorRes != 0)
			{
				// Get the theme color
				activeColor = ThemeUtils.getDefaultColor(ThemeUtils.loadColorStateList(this, colorRes));
			}
		}
		else
		{
			activeColor = newColor;
		}

		// Stays equal to the active color when the theme has no controlsTint.
		inactiveColor = activeColor;
		int colorRes = ThemeUtils.resolveAttribute(this, R.attr.controlsTint);
		if (colorRes != 0)
		{
			inactiveColor = ThemeUtils.getDisabledColor(ThemeUtils.loadColorStateList(this, colorRes), activeColor);
		}

		// Apply color scheme
		{
			// Transport buttons and texts take the active color; shuffle and repeat start inactive
			// until updateShuffleButton and updateRepeatIcon retint them.
			ImageView view = findViewById(R.id.play_button);
			if (view != null)
			{
				view.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
			}
		}
		{
			ImageView view = findViewById(R.id.stop_button);
			if (view != null)
			{
				view.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
			}
		}

		{
			TextView view = findViewById(R.id.status_text);
			if (view != null)
			{
				view.setTextColor(activeColor);
			}
		}

		{
			TextView view = findViewById(R.id.time_text);
			if (view != null)
			{
				view.setTextColor(activeColor);
			}
		}

		{
			ImageView view = findViewById(R.id.forward_button);
			if (view != null)
			{
				view.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
			}
		}

		{
			ImageView view = findViewById(R.id.rewind_button);
			if (view != null)
			{
				view.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
			}
		}

		{
			ImageView view = findViewById(R.id.shuffle_button);
			if (view != null)
			{
				view.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
			}
		}

		{
			ImageView view = findViewById(R.id.loop_button);
			if (view != null)
			{
				view.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
			}
		}

		{
			TextView view = findViewById(R.id.duration_text);
			if (view != null)
			{
				view.setTextColor(activeColor);
			}
		}
	}

	/**
	 * Called with swatch colors from the base class; a toolbar color of -1 keeps the controls
	 * background, and the title swatch, possibly -1 too, recolors the controls through
	 * applyColorScheme.
	 */
	@Override
	protected void onToolbarSwatchReady(int toolbarSwatchColor, int titleSwatchColor)
	{
		if (toolbarSwatchColor != -1)
		{
			toolbarColor = toolbarSwatchColor;
			LinearLayout controls = findViewById(R.id.controls_stub);
			if (controls != null)
			{
				controls.setBackgroundColor(toolbarColor);
			}
		}

		// Update controls color
		applyColorScheme(titleSwatchColor);
	}

	@Override
	protected void onUserLeaveHint()
	{
	}

	@Override
	public void onDelayedAdLoad()
	{
		super.onDelayedAdLoad();
		AdHelper.loadBanner(this, findViewById(R.id.ad_container));
	}

	/**
	 * False for a null URI or one equal to lastBadHtml; true otherwise, meaning the artwork page
	 * must still be fetched.
	 */
	private boolean hasNewBadHtml(String uri) {
		return (uri != null && !uri.equals(lastBadHtml));
	}

	private boolean cachedFileExists(String key) {
		// Null or empty keys, an entry with no file name, or no bound cache service, count as a missing file.
		return cacheService != null && key != null && key.length() > 0
				&& new File(cacheService.getPath(key)).exists();
	}

	/**
	 * On bind it refreshes the seek state, then shares the service's matching non-empty list,
	 * gives an empty service this list, or leaves a service holding something else alone, and
	 * finally acts on a pending auto-play or reload.
	 */
	private ServiceConnection playerConnection = new ServiceConnection()
	{
		@Override
		public final void onServiceConnected(ComponentName className, IBinder service)
		{
			// The binder hands the service over through service.get(); the checks below allow for
			// it being null.
			audioService = (AudioService) ((ServiceBinder) service).service.get();
			serviceBound = true;

			updateSeekState();
			if (audioService != null && isPlaybackActive())
			{
				if (audioService.getState() == AudioService.State.Paused)
				{
					startBlink();
				}
			}

			// Wait for service to connect so we have the option of updating the player if we need to
			if (playlist != null) {
				if (audioService != null) {
					Playlist serviceList = audioService.getPlaylist();
					// A non-empty service list that matches ours wins: the screen and adapter
					// switch to that object so both share one list. A different non-empty list is
					// left untouched.
					if (serviceList != null && serviceList.size() != 0) {
						if (playlist.matches(serviceList)) {
							playlist = serviceList;
							audioService.startOffset = 0;
							audioService.setAutoResume(false);

							PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
							if (adapter != null) {
								adapter.setPlaylist(serviceList);
							}
						}
					} else {
						// The service hasn't been populated yet
						audioService.setPlaylist(playlist);
						audioService.startOffset = 0;
						audioService.setAutoResume(false);
					}
					// Auto-play takes priority over reload; each is consumed once so a later
					// reconnect does not replay it.
					if (autoPlayTrack >= 0) {
						playTrackAt(autoPlayTrack);
						autoPlayTrack = -1;
						needsReload = false;
					} else if (needsReload) {
						playTrackAt(0);
						needsReload = false;
					}
				}
			}
			// The icons follow stored preferences even when no playlist exists yet.
			updateShuffleButton(getPlaylistMode());
			updateRepeatIcon(getRepeatMode());
		}

		@Override
		public final void onServiceDisconnected(ComponentName className)
		{
			// Only the flag changes here; audioService keeps its last reference until onDestroy.
			serviceBound = false;
		}
	};

	/**
	 * On bind, points the cache service at the shared cache file, folds the per-activity file into
	 * it, and starts the sync task that reconciles every entry.
	 */
	private ServiceConnection cacheConnection = new ServiceConnection()
	{
		@Override
		public final void onServiceConnected(ComponentName className, IBinder service)
		{
			cacheService = (AudioCacheService) ((ServiceBinder) service).service.get();
			cacheBound = true;
			cacheService.setCurrentFile("audio_cache.dat");
			cacheService.mergeAndDelete("Audio19545_cache.dat");
			cacheSyncTask = new PlaylistCacheTask();
			cacheSyncTask.activity = Audio19545.this;
			cacheSyncTask.execute();
		}

		@Override
		public final void onServiceDisconnected(ComponentName className)
		{
			cacheBound = false;
			taskHandle = null;
		}
	};

	/**
	 * Transport clicks. Play, pause, skip and previous go to the service as intents started on its
	 * own class; with no service they do nothing, except skip and previous, which then move the
	 * local cursor.
	 */
	@Override
	public void onClick(View v)
	{
		if (v != null)
		{
			int id = v.getId();
			// Play first makes this screen's list the service's, so pressing play here takes over
			// from any other list.
			if (id == R.id.play_button) {
				// Start playing - user pressed play button
				if (audioService != null) {
					// Set the current playlist to this screen
					audioService.setPlaylist(playlist);
					audioService.startOffset = 0;

					Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
					// The current index may be -1; 0 is sent only when there is no playlist.
					int trackIndex = 0;
					if (playlist != null) {
						trackIndex = playlist.getCurrentIndex();
					}
					intent.putExtra("com.mivorio.dev27966.app200789.extra.TRACK_INDEX", trackIndex);
					intent.putExtra("com.mivorio.dev27966.app200789.extra.PLAYER_TYPE", 0);
					startService(intent);

					getEventName();
					getActivityTitleForAnalytics();
				}
			} else if (id == R.id.stop_button) {
				if (audioService != null) {
					Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
					startService(intent);
				}
			} else if (id == R.id.stop_menu_item) {
				if (audioService != null) {
					Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(intent);
				}
			} else if (id == R.id.forward_button) {
				// Fast forward - user pressed fast forward button
				if (isPlaybackActive()) {
					// This list is playing, so the service chooses the next track itself.
					Intent intent = new Intent(audioService.getSkipAction(), null, this, audioService.getClass());
					startService(intent);
				} else if (playlist != null) {
					// Nothing of ours is playing: only the list's cursor moves, and the whole list
					// repaints to show the new current row.
					playlist.next(Playlist.ChangeSource.MANUAL);

					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else {
					Toast.makeText(this, R.string.message_playlist_not_found, Toast.LENGTH_LONG).show();
				}
			} else if (id == R.id.rewind_button) {
				// Mirrors the forward branch with the previous action.
				if (isPlaybackActive()) {
					Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
					startService(intent);
				} else if (playlist != null) {
					playlist.previous(Playlist.ChangeSource.MANUAL);
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else {
					Toast.makeText(this, R.string.message_playlist_not_found, Toast.LENGTH_LONG).show();
				}
			} else if (id == R.id.shuffle_button) {
				Playlist.PlaylistMode newPlaylistMode = null;
				String message = "";

				// Toggles between two modes, so any mode other than SEQUENTIAL turns shuffle off.
				Playlist.PlaylistMode playlistMode = getPlaylistMode();

				if (playlistMode == Playlist.PlaylistMode.SEQUENTIAL) {
					newPlaylistMode = Playlist.PlaylistMode.SHUFFLE;
					message = getString(R.string.message_shuffle_on);
				} else {
					newPlaylistMode = Playlist.PlaylistMode.SEQUENTIAL;
					message = getString(R.string.message_shuffle_off);
				}
				setPlaybackMode(newPlaylistMode, message);
			} else if (id == R.id.loop_button) {
				// Cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, with a toast for each step.
				Playlist.RepeatMode repeatMode = getRepeatMode();
				switch (repeatMode) {
				case OFF:
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.message_repeat_current));
					break;
				case ONE_TRACK:
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.message_repeat_all));
					break;
				case ALL_TRACKS:
					setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.message_repeat_off));
					break;
				default:
					break;
				}
			}
		}
	}

	/**
	 * Returns "audio_event": the name lower-cased plus the suffix.
	 */
	private static String getEventName()
	{
		final String ACTIVITY_NAME = "Audio";
		return ACTIVITY_NAME.toLowerCase() + "_event";
	}

	/**
	 * True only when the service is bound and holds a list that matches this screen's; most
	 * controls and the player receiver check it before reflecting player state.
	 */
	private boolean isPlaybackActive()
	{
		return this.audioService != null &&
				this.playlist != null &&
				this.playlist.matches(audioService.getPlaylist());
	}

	/**
	 * Applies the mode to the service, the local list and the icon, then commits it synchronously
	 * so getRepeatMode reads it back at once. A null or empty message, as the options menu passes,
	 * skips the toast.
	 */
	private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
		if (audioService != null)
			audioService.setRepeatMode(repeatMode);
		if (playlist != null)
			playlist.repeatMode = repeatMode;

		updateRepeatIcon(repeatMode);

		SharedPreferences preferences = getPrefs();
		if (preferences != null) {
			SharedPreferences.Editor editor = preferences.edit();
			if (editor != null) {
				editor.putString("REPEAT_MODE", repeatMode.name());
				editor.commit();
			}
		}

		if (message != null && message.length() > 0)
			showToast(message);
	}

	/**
	 * Creates the toast lazily with empty text, then swaps the text on each call.
	 */
	private void showToast(String message) {
		if (message != null && message.length() > 0) {
			if (toast == null) {
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}
			if (toast != null) {
				toast.setText(message);
				toast.show();
			}
		}
	}

	/**
	 * Shuffles the local list, then the service's list only when it does not already share the
	 * local order, so one list is not shuffled twice. The choice is saved like the repeat mode.
	 */
	private void setPlaybackMode(Playlist.PlaylistMode playlistMode, String message) {
		if (playlist != null) {
			playlist.playlistMode = playlistMode;

			if (playlistMode == Playlist.PlaylistMode.SHUFFLE) {
				playlist.shuffle();
			}
		}
		Playlist ps = null;
		if (audioService != null)
			ps = audioService.getPlaylist();
		if (ps != null) {
			ps.playlistMode = playlistMode;
			if (playlistMode == Playlist.PlaylistMode.SHUFFLE && (playlist == null || !ps.hasSameOrder(playlist)))
				ps.shuffle();
		}

		updateShuffleButton(playlistMode);

		SharedPreferences preferences = getPrefs();
		if (preferences != null)
		{
			SharedPreferences.Editor editor = preferences.edit();
			if (editor != null)
			{
				editor.putString("PLAYLIST_MODE", playlistMode.name());
				editor.commit();
			}
		}

		if (message != null && message.length() > 0)
			showToast(message);
	}

	/**
	 * SHUFFLE tints the button active and keeps its current icon; SEQUENTIAL resets the icon and
	 * tints it inactive; any other mode does the same and returns early.
	 */
	private void updateShuffleButton(Playlist.PlaylistMode mode) {
		final ImageButton shuffleButton = findViewById(R.id.shuffle_button);
		if (shuffleButton != null) {
			int color = inactiveColor;
			switch (mode) {
			case SEQUENTIAL:
				shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
				break;
			case SHUFFLE:
				color = activeColor;
				break;
			default:
				shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
				shuffleButton.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
				return;
			}
			shuffleButton.setColorFilter(color, PorterDuff.Mode.SRC_IN);
		}
	}

	/**
	 * ONE_TRACK shows the repeat-one icon and ALL_TRACKS the plain one, both in the active color;
	 * OFF shows the plain icon in the inactive color.
	 */
	private void updateRepeatIcon(Playlist.RepeatMode mode) {
		final ImageView repeatIcon = findViewById(R.id.loop_button);
		if (repeatIcon != null) {
			int color = inactiveColor;
			switch (mode) {
			case OFF:
				repeatIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
				break;
			case ONE_TRACK:
				repeatIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
				color = activeColor;
				break;
			case ALL_TRACKS:
				repeatIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
				repeatIcon.setColorFilter(ThemeUtils.getThemeColor(this, android.support.v7.preference.R.attr.colorPrimary));
				color = activeColor;
				break;
			default:
				repeatIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
				repeatIcon.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
				return;
			}
			repeatIcon.setColorFilter(color, PorterDuff.Mode.SRC_IN);
		}
	}

	/**
	 * Entries use the row position as item id and the action as group id, which
	 * onContextItemSelected decodes. Nothing is added for an invalid position.
	 */
	@Override
	public void onCreateItemContextMenu(ContextMenu menu, int position) {
		if (playlist != null && playlist.isValidIndex(position)) {
			AudioItem item = playlist.getItem(position);
			if (item != null) {
				menu.setHeaderTitle(item.title);
				// Group 6 opens the track info dialog and needs a real item; the other entries are
				// added even when the item is null.
				menu.add(6, position, 0, R.string.menu_item_image_info);
			} else
				menu.setHeaderTitle(R.string.podcast_item_menu_title);

			// Only display set ringtone on devices with a radio
			if (showSetRingtone && isPhoneSupported()) {
				menu.add(1, position, 0, R.string.menu_item_set_ringtone);
			}
			if (showDownload) {
				menu.add(2, position, 0, R.string.menu_item_download);
			}
			if (showCache) {
				menu.add(3, position, 0, R.string.menu_item_cache);
			}
			if (showShare) {
				menu.add(4, position, 0, R.string.menu_item_share);
			}
		}
	}

	/**
	 * A missing TelephonyManager counts as a phone; only PHONE_TYPE_NONE means no radio.
	 */
	private boolean isPhoneSupported() {
		final TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
	}

	/**
	 * Before Android M there is no runtime write-settings grant, so this returns true.
	 */
	private boolean canWriteSettings() {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			return Settings.System.canWrite(this);
		}
		return true;
	}

	/**
	 * Remembers the action and track, then asks to open the system write-settings screen, whose
	 * result returns to onActivityResult under code 50. Declining or cancelling drops the pending
	 * action.
	 */
	private void requestWriteSettings(int requestCode, int trackIndex) {
		pendingRequestCode = requestCode;
		pendingTrackIndex = trackIndex;

		showConfirmDialog(getString(R.string.permissions_write_settings_prompt), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				switch(which) {
				case DialogInterface.BUTTON_POSITIVE:
					Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
					intent.setData(Uri.parse("package:com.mivorio.dev27966.app200789"));
					startActivityForResult(intent, 50);
					break;

				case DialogInterface.BUTTON_NEGATIVE:
				default:
					pendingRequestCode = -1;
					pendingTrackIndex = -1;
					break;
				}
			}
		}, new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				pendingRequestCode = -1;
				pendingTrackIndex = -1;
			}
		});
	}

	/**
	 * Only code 50 is handled. The result code is not consulted; the grant is re-read with
	 * canWriteSettings, and the pending action resumes through runWithStoragePermission if one is
	 * still recorded.
	 */
	@Override
	protected void onActivityResult(int reqCode, int resCode, Intent data) {
		switch (reqCode) {
		case 50:
			if (canWriteSettings()) {
				if (pendingRequestCode != -1 && pendingTrackIndex != -1 )
					runWithStoragePermission(pendingRequestCode, pendingTrackIndex);
			}
			else {
				pendingRequestCode = -1;
				pendingTrackIndex = -1;
			}
			break;
		}

		super.onActivityResult(reqCode, resCode, data);
	}

	/**
	 * Both buttons share one listener, which tells them apart by its which argument; a null cancel
	 * listener sets none.
	 */
	private void showConfirmDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setMessage(message)
				.setPositiveButton(android.R.string.ok, listener)
				.setNegativeButton(android.R.string.cancel, listener);

		if (cancelListener != null)
			builder.setOnCancelListener(cancelListener);

		builder.create().show();
	}

	/**
	 * Runs a ringtone action once external storage write permission is held. Without it, the
	 * request code and track are stored and either a rationale dialog or the system request is
	 * shown; onRequestPermissionsResult finishes the job.
	 */
	private void runWithStoragePermission(int requestCode, int trackIndex) {
		pendingRequestCode = requestCode;
		pendingTrackIndex = trackIndex;

		if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
			// Should we show an explanation?
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {

				showConfirmDialog(getString(R.string.message_need_accept_write_sdcard), new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						switch (which) {
						case DialogInterface.BUTTON_POSITIVE:
							// Uses the stored code, since the dialog's answer arrives after this
							// method has returned.
							ActivityCompat.requestPermissions(Audio19545.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingRequestCode);
							break;

						case DialogInterface.BUTTON_NEGATIVE:
						default:
							pendingRequestCode = -1;
							pendingTrackIndex = -1;
							break;
						}
					}
				}, new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						pendingRequestCode = -1;
						pendingTrackIndex = -1;
					}
				});

				return;
			} else {
				// No explanation needed; request the permission
				ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestCode);

				return;
			}
		}

		// Request codes 1, 2 and 3 pick the ringtone, notification and alarm types; any other code
		// only clears the pending state.
		switch (requestCode) {
		case 1:
			setRingtone(trackIndex, RingtoneManager.TYPE_RINGTONE);
			break;
		case 2:
			setRingtone(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
			break;
		case 3:
			setRingtone(trackIndex, RingtoneManager.TYPE_ALARM);
			break;
		default:
			break;
		}
		pendingRequestCode = -1;
		pendingTrackIndex = -1;
	}

	/**
	 * Checks run in order: storage mounted, playlist present, index valid, item not HTML, and a
	 * radio for the ringtone type; each failure shows its own toast. On success SetRingtoneService
	 * is started with the item, the playlist folder and the type.
	 */
	private void setRingtone(int trackIndex, int type) {
		if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
			if (playlist != null) {
				AudioItem item = playlist.isValidIndex(trackIndex) ? playlist.getItem(trackIndex) : null;
				if (item != null) {
					// HTML items are refused with a message naming the requested type.
					if (item.kind.isHtml()) {
						Toast.makeText(this, getString(R.string.error_ringtone_remote, getRingtoneTypeName(type)), Toast.LENGTH_LONG).show();
						return;
					}
					// A ringtone needs a phone radio
					if (!isPhoneSupported() && type == RingtoneManager.TYPE_RINGTONE) {
						Toast.makeText(this, R.string.error_ringtone_no_phone, Toast.LENGTH_LONG).show();
						return;
					}
					Intent intent = new Intent(this, SetRingtoneService.class);
					intent.putExtra("com.mivorio.dev27966.app200789.SetRingtoneService.AUDIO_ITEM", item);
					intent.putExtra("com.mivorio.dev27966.app200789.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
					intent.putExtra("com.mivorio.dev27966.app200789.SetRingtoneService.RINGTONE_TYPE", type);
					startService(intent);
					return;
				}
				Toast.makeText(this, R.string.message_playlist_item_out_of_range, Toast.LENGTH_LONG).show();
				return;
			}
			Toast.makeText(this, R.string.message_playlist_not_found, Toast.LENGTH_LONG).show();
			return;
		}
		Toast.makeText(this, getString(R.string.error_ringtone_not_mounted, getRingtoneTypeName(type)), Toast.LENGTH_LONG).show();
	}

	/**
	 * Maps the three RingtoneManager types to labels; any other type throws
	 * IllegalArgumentException. setRingtone is only called here with those three constants.
	 */
	private String getRingtoneTypeName(int type) {
		int resId;
		if (type != RingtoneManager.TYPE_ALARM) {
			switch (type) {
			case RingtoneManager.TYPE_RINGTONE:
				resId = R.string.type_ringtone;
				break;
			case RingtoneManager.TYPE_NOTIFICATION:
				resId = R.string.type_notification;
				break;
			default:
				throw new IllegalArgumentException("Invalid type: " + type);
			}
		} else {
			resId = R.string.type_alarm;
		}
		return getString(resId);
	}

	/**
	 * An empty grantResults means the request was cancelled and counts as denied. The pending
	 * state is cleared on every path, the default one included.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		// If request is cancelled, the result arrays are empty.
		switch (requestCode) {
		case 1:
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
				setRingtone(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
			break;
		case 2:
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
				setRingtone(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
			break;
		case 3:
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
				setRingtone(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
			break;
		default:
			super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		}
		pendingRequestCode = -1;
		pendingTrackIndex = -1;
	}

	/**
	 * Item id is the row position and group id the action, as built in onCreateItemContextMenu.
	 * Each known group returns true even when its guards skip the action.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		final int itemId = item.getItemId();
		// An item id of -1 carries no row, so it is left to the base class.
		if (itemId == -1)
			return super.onContextItemSelected(item);

		final int groupId = item.getGroupId();

		switch(groupId) {
		// Stores the item and shows the progress dialog; onPrepareDialog starts the metadata work
		// for pendingItem.
		case 6:
			if (playlist != null) {
				AudioItem audioItem = playlist.getItem(itemId);
				if (audioItem != null) {
					pendingItem = audioItem;
					showDialog(DIALOG_PROGRESS);
				}
			}
			return true;
		// Groups 1 to 3 pass their group id on as the permission request code, going through the
		// write-settings prompt first when that grant is missing.
		case 1:
			if (showSetRingtone) {
				if (canWriteSettings())
					runWithStoragePermission(1, itemId);
				else
					requestWriteSettings(1, itemId);
			}
			return true;
		case 2:
			if (showDownload) {
				if (canWriteSettings())
					runWithStoragePermission(2, itemId);
				else
					requestWriteSettings(2, itemId);
			}
			return true;
		case 3:
			if (showCache) {
				if (canWriteSettings())
					runWithStoragePermission(3, itemId);
				else
					requestWriteSettings(3, itemId);
			}
			return true;
		// Shares the track's title text, falling back to the app link text when buildTrackTitle
		// returns an empty string.
		case 4:
			if (showShare) {
				Intent i = null;
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(itemId);
					if (audioItem != null) {
						String title = this.buildTrackTitle(audioItem);
						if (title.length() == 0) {
							title = getString(R.string.share_text_format, ThemeHelper.getAppLink(this, themeIndex));
						}
						i = new Intent(Intent.ACTION_SEND);
						i.setType("text/plain");
						i.putExtra(Intent.EXTRA_TEXT, title);
					} else
						Toast.makeText(this, R.string.message_playlist_item_out_of_range, Toast.LENGTH_LONG).show();
				} else
					Toast.makeText(this, R.string.message_playlist_not_found, Toast.LENGTH_LONG).show();

				if (i != null) {
					startActivity(i);
				}
			}
			return true;

		// Downloads the item and then plays it: a play intent aimed at AudioService, carrying the
		// track, playlist id, manager prefix, title and a pending load intent for the playlist
		// file, is wrapped in a PendingIntent and handed to the download.
		case 11:
			if (playlist != null) {
				AudioItem audioItem = playlist.getItem(itemId);
				if (audioItem != null && audioItem.isDownloadable() && !audioItem.kind.isHtml()) {

					// Fresh request codes keep these PendingIntents from being matched to earlier
					// ones, since the system reuses a PendingIntent for an equal intent with the
					// same code.
					final int code = IdGenerator.next();

					final Playlist localPlaylist = this.playlist;
					final String title = audioItem.title;

					Intent intent = new Intent("com.mivorio.dev27966.app200789.audio.action.PLAY", null, this, AudioService.class);
					intent.putExtra("com.mivorio.dev27966.app200789.extra.TRACK_INDEX", itemId);
					intent.putExtra("com.mivorio.dev27966.app200789.extra.PLAYER_TYPE", 0);
					if (localPlaylist != null)
						intent.putExtra("com.mivorio.dev27966.app200789.extra.PLAYLIST_ID",
								localPlaylist.id);
					intent.putExtra("com.mivorio.dev27966.app200789.extra.PLAYLIST_MANAGER_PREFIX",
								Audio19545_PlaylistManager.getActionPrefix());
					if (title != null && !title.isEmpty())
						intent.putExtra("com.mivorio.dev27966.app200789.extra.TITLE", title);
					// Lets the play side reload this screen's saved playlist file; it gets its own
					// request code as well.
					Intent playlistIntent = Audio19545_PlaylistManager.createLoadIntent(this, "Audio19545_playlist.json");
					intent.putExtra("com.mivorio.dev27966.app200789.extra.PLAYLIST_LOAD_INTENT",
								PendingIntent.getService(this, IdGenerator.next(), playlistIntent, 0));
					PendingIntent autoplayIntent = PendingIntent.getService(this, code, intent, 0);

					if (autoplayIntent == null) {
						Toast.makeText(this, R.string.message_cannot_play_item, Toast.LENGTH_LONG).show();
						return true;
					}

					// With the cache service bound the download is requested directly; otherwise
					// the same request goes as a DOWNLOAD intent that starts AudioCacheService.
					if (cacheService != null) {
						cacheService.download(audioItem.uri, false, true, autoplayIntent);
					} else {
						Intent downloadIntent = new Intent("com.mivorio.dev27966.app200789.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
						downloadIntent.putExtra("com.mivorio.dev27966.app200789.extra.FROM_URI", audioItem.uri);
						downloadIntent.putExtra("com.mivorio.dev27966.app200789.extra.AUTOPLAY", true);
						downloadIntent.putExtra("com.mivorio.dev27966.app200789.extra.AUTOPLAY_INTENT", autoplayIntent);
						startService(downloadIntent);
					}

					getEventName();
					getActivityTitleForAnalytics();
				}
			}
			return true;
		// Downloads without autoplay, by direct call or by intent as above.
		case 12:
			if (playlist != null) {
				AudioItem audioItem = playlist.getItem(itemId);
				if (audioItem != null && audioItem.isDownloadable() && !audioItem.kind.isHtml()) {
					if (cacheService != null) {
						cacheService.downloadQuiet(audioItem.uri);
					} else {
						Intent intent = new Intent("com.mivorio.dev27966.app200789.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
						intent.putExtra("com.mivorio.dev27966.app200789.extra.FROM_URI", audioItem.uri);
						intent.putExtra("com.mivorio.dev27966.app200789.extra.AUTOPLAY", false);
						startService(intent);
					}
				}
			}
			return true;
		// Cancelling needs the bound cache service; without it nothing happens.
		case 13:
			if (playlist != null && cacheService != null) {
				AudioItem audioItem = playlist.getItem(itemId);
				if (audioItem != null) {
					cacheService.cancelDownload(audioItem.uri);
				}
			}
			return true;
		// Both play the chosen row from this screen's list.
		case 14:
		case 15:
			playTrackAt(itemId);

			getEventName();
			getActivityTitleForAnalytics();
			return true;
		// Pause and stop act only on the row that is current in a list the service is playing;
		// other rows are ignored.
		case 16:
			if (audioService != null && playlist != null && playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
				audioService.startOffset = 0;
				audioService.setAutoResume(false);
				Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
				startService(intent);
			}
			return true;
		case 17:
			if (audioService != null && playlist != null && playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
				audioService.startOffset = 0;
				audioService.setAutoResume(false);
				Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
				startService(intent);
			}
			return true;
		// Rewinds to the start: the live track is also sought to 0, while any other row only has
		// its saved progress cleared, which needs the cache service. The list repaints only when
		// something changed.
		case 18:
			if (audioService != null && playlist != null) {
				boolean repaint = false;
				if (playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
					audioService.startOffset = 0;
					audioService.setAutoResume(false);
					audioService.seekTo(0);
					if (cacheService != null) {
						cacheService.setProgress(playlist.getKey(itemId), 0);
					}
					repaint = true;
				} else if (cacheService != null) {
					cacheService.setProgress(playlist.getKey(itemId), 0);
					repaint = true;
				}

				if (repaint) {
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				}
			}
			return true;
		// Deletes the cached copy directly, or through a DELETE intent when the cache service is
		// not bound.
		case 19:
			if (playlist != null) {
				AudioItem audioItem = playlist.getItem(itemId);
				if (audioItem != null) {
					if (cacheService != null) {
						cacheService.deleteItem(audioItem.uri);
					} else {
						Intent intent = new Intent("com.mivorio.dev27966.app200789.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
						intent.putExtra("com.mivorio.dev27966.app200789.extra.FROM_URI", audioItem.uri);
						startService(intent);
					}
				}
			}
			return true;
		default:
			return super.onContextItemSelected(item);
		}
	}

	/**
	 * Managed dialogs: the system creates each once and calls onPrepareDialog before each showing
	 * until removeDialog discards it.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		switch (id) {
		case DIALOG_TRACK_INFO: {
			// The inflated view is kept so onPrepareDialog can fill it and onSaveInstanceState can
			// read its scroll position.
			trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_info_layout, null);

			AlertDialog dialog = new AlertDialog.Builder(this).setTitle(
					R.string.image_info_title).setView(trackInfoView)

					.setPositiveButton(
							android.R.string.ok,
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog,
										int whichButton) {
									showingTrackInfo = false;
								}
							})
					.setOnCancelListener(
							new DialogInterface.OnCancelListener() {
								@Override
								public void onCancel(DialogInterface dialog) {
									showingTrackInfo = false;
								}
							}).create();
			return dialog;
		}

		case DIALOG_PROGRESS: {
			ProgressDialog dialog = new ProgressDialog(this);
			dialog.setMessage(getString(R.string.message_dialog_loading));
			dialog.setIndeterminate(true);
			dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(DialogInterface dialog) {
					// Cancelling stops the running task and discards the dialog, so the next
					// showing builds a fresh one.
					if (currentTask != null) {
						currentTask.cancel(true);
						currentTask = null;
						pendingItem = null;
						removeDialog(DIALOG_PROGRESS);
					}
				}
			});
			return dialog;
		}

		default:
			return super.onCreateDialog(id);
		}
	}

	/**
	 * Fills the dialog strings from the item and the decoded stream details; artist, album and
	 * year are set empty, so those rows stay hidden.
	 */
	private void fillTrackInfo(final AudioItem item, final AudioResult record) {
		String info;

		// A null record or the AudioResult.empty() object, compared by reference, leaves only the
		// item title and no details.
		if (record != null && record != AudioResult.empty()) {
			String separator = System.getProperty("line.separator");

			// A non-empty record title goes under the item title after a blank line; e.g. item
			// "Intro" and record "Live" give Intro, two line separators, Live.
			trackInfoTitle = record.getTitle().length() > 0 ? item.title + separator + separator + record.getTitle() : item.title;

			info = getString(
					record.variableBitrate != 0 ? R.string.image_info_format_vbr : R.string.image_info_format_cbr) + separator +

					getString(R.string.image_info_format_channels, record.channels, record.sampleRate) + separator +

					getString(R.string.image_info_format_bitrate, record.bitrate) + separator +

					getString(R.string.image_info_format_vendor, record.version) + separator +

					getString(R.string.image_info_format_frames, record.frameCount);
		} else {
			trackInfoTitle = item.title;
			info = "";
		}

		trackInfoShoutcast = info;
		trackInfoArtist = "";
		trackInfoAlbum = "";
		trackInfoYear = "";
		trackInfoDescription = item.description;
	}

	/**
	 * Called when a metadata or artwork task ends. The task and pending item are cleared first,
	 * and the dialog swap is posted to the handler so it runs on the main thread.
	 */
	void showTrackInfo(final AudioItem item, final AudioResult record) {
		currentTask = null;
		pendingItem = null;

		if (handler != null) {
			handler.post(new Runnable() {
				@Override
				public void run() {
					removeDialog(DIALOG_PROGRESS);

					fillTrackInfo(item, record);

					trackInfoScrollY = 0;

					showingTrackInfo = true;
					showDialog(DIALOG_TRACK_INFO);

					hasNewBadHtml(item.uri);
				}
			});
		}
	}

	/**
	 * Builds "title (album, artist, year)" from the parts present, plus the URI for web items,
	 * then wraps it in share_text_format. E.g. title Song, no album, artist Band, year 1999 gives
	 * Song (Band, 1999). With no title the URI is used alone.
	 */
	private String buildTrackTitle(AudioItem audioItem) {
		String subtitle = "";
		if (audioItem != null) {
			String title = audioItem.title;
			if (title != null && title.length() > 0) {
				subtitle = title;

				String album = audioItem.album;
				String artist = audioItem.artist;
				String year = audioItem.year;
				boolean hasAlbum, hasArtist, hasYear;

				hasAlbum = album != null && album.length() > 0;
				hasArtist = artist != null && artist.length() > 0;
				hasYear = year != null && year.length() > 0;

				if (hasAlbum || hasArtist || hasYear) {
					subtitle += " (";
					if (hasAlbum) {
						subtitle += album;
						if (hasArtist)
							subtitle += ", " + artist;
						if (hasYear)
							subtitle += ", " + year;
					} else if (hasArtist) {
						subtitle += artist;
						if (hasYear)
							subtitle += ", " + year;
					} else if (hasYear)
						subtitle += year;
					subtitle += ")";
				}

				// Append the link for web items
				if (audioItem.hasWebLink()) {
					if (subtitle.length() > 0)
						subtitle += " ";
					subtitle += audioItem.uri;
				}
			} else if (audioItem.uri != null && audioItem.uri.length() > 0) {
				subtitle = audioItem.uri;
			}
		}

		return getString(R.string.share_text_format, subtitle);
	}

	private void setTimeText(String s) {
		// Time is left most
		if (timeView == null) {
			timeView = findViewById(R.id.time_text);
		}
		if (timeView != null) {
			timeView.setText(s);
		}
	}

	/**
	 * Makes the row current, then plays it only if the adapter has an item there and a service
	 * reference exists; otherwise only the selection changes.
	 */
	private void playTrackAt(int trackIndex) {

		if (playlist != null) {
			playlist.setCurrentIndex(trackIndex);
		}

		// The item is looked up through the adapter, so a row the adapter does not return is not
		// played.
		PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
		AudioItem item = null;
		if (adapter != null) {
			item = adapter.getItem(trackIndex);
		}

		if (item != null && audioService != null) {
			// Set the current playlist to this screen
			audioService.setPlaylist(playlist);
			audioService.startOffset = 0;
			audioService.setAutoResume(false);

			Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
			intent.putExtra("com.mivorio.dev27966.app200789.extra.TRACK_INDEX", trackIndex);
			startService(intent);

			// Makes setSubtitleText and updateSeekState look the status view up again.
			statusView = null;
			// With the connection gone, rebinding with the play intent lets onServiceConnected
			// refresh the controls; otherwise they are refreshed now.
			if (!serviceBound) {
				bindRequested = true;
				bindService(intent, playerConnection, BIND_AUTO_CREATE);
			} else {
				updateSeekState();
			}
		}
	}

	//-------------- player events -----------------
	public class AudioServiceReceiver extends BroadcastReceiver {
		/**
		 * Player broadcasts update the seek bar, time, subtitle and buttons, but only while this
		 * screen's list is the one playing; broadcasts for other lists are dropped.
		 */
		@Override
		public void onReceive(Context context, Intent intent) {

			final String action =  intent.getAction();

			if (!isPlaybackActive()) {
				return;
			}

			if ("com.mivorio.dev27966.app200789.broadcast.STATE_CHANGED".equals(action)) {
				// A service that we're bound to has sent a notification as to
				// its state. Respond according to the state
				final String stateText = intent.getStringExtra("com.mivorio.dev27966.app200789.extra.STATE");
				intent.getIntExtra("com.mivorio.dev27966.app200789.extra.PLAYER_TYPE", 0);

				// The STATE extra must be an AudioService.State name; valueOf throws for anything
				// else, a missing extra included.
				AudioService.State state = AudioService.State.valueOf(stateText);

				switch (state) {
				// A new track is loading: subtitle from the service, controls in playing mode,
				// position reset to 0:00.
				case Preparing:
					if (audioService != null) {
						setSubtitleText(audioService.getNowPlayingText());
					}
					updatePlayerButtons(true);
					stopBlink();
					if (seekBar != null) {
						seekBar.setProgress(0);
					}
					setTimeText("0:00");
					break;

				// The seek bar may have been cleared in onStop, so it is found again before being
				// reset.
				case Stopped:
					// Playback has finished or been requested to stop
					if (seekBar == null) {
						seekBar = findViewById(R.id.seekbar);
					}
					if (seekBar != null) {
						seekBar.setProgress(0);
					}
					setTimeText("0:00");

					updatePlayerButtons(false);
					stopBlink();
					// The subtitle is blanked unless it already shows the no-item text.
					if (statusText != null && !statusText.equals(getString(R.string.no_item_playing))) {
						setSubtitleText("");
					}
					break;

				case Playing:
					updateSeekState();
					updatePlayerButtons(true);
					stopBlink();
					break;

				// Paused shows the play button and starts the time text blinking; Playing stops
				// the blink.
				case Paused:
					updatePlayerButtons(false);
					startBlink();
					break;

				default:
					break;
				}

				// Row states follow the player, so every state change repaints the list.
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else if ("com.mivorio.dev27966.app200789.broadcast.POSITION_CHANGED".equals(action)) {
				// Updates only while the seek bar is cached; the position defaults to 0 when the
				// extra is absent.
				if (seekBar != null) {
					int seekPosition = intent.getIntExtra("com.mivorio.dev27966.app200789.extra.SEEK_POSITION", 0);
					seekBar.setProgress(seekPosition);
					setTimeText(TimeFormatter.format(seekPosition));
				}
			} else if ("com.mivorio.dev27966.app200789.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				String nowPlayingText = intent.getStringExtra("com.mivorio.dev27966.app200789.extra.NOW_PLAYING_TEXT");
				// Empty text shows the no-item message; while stopped, new text is blanked unless
				// the subtitle already shows that message.
				if (nowPlayingText == null || nowPlayingText.length() == 0) {
					nowPlayingText = getString(R.string.no_item_playing);
				} else if (audioService != null && audioService.getState() == AudioService.State.Stopped
						&& statusText != null && !statusText.equals(getString(R.string.no_item_playing))) {
					nowPlayingText = "";
				}

				setSubtitleText(nowPlayingText);
			} else if ("com.mivorio.dev27966.app200789.broadcast.TRACK_CHANGED".equals(action)) {
			} else if ("com.mivorio.dev27966.app200789.broadcast.ERROR".equals(action)) {
				// A null error message leaves the subtitle as it is.
				String errorMessage = intent.getStringExtra("com.mivorio.dev27966.app200789.extra.ERROR_MESSAGE");
				if (errorMessage != null)
					setSubtitleText(errorMessage);
			}
		}
	}

	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
		}
	}

	/**
	 * Seeds the manager with a playlist built from an expander holding only this screen's path,
	 * modes and owner, then asks it to expand from the resource arrays and save the result to the
	 * playlist file. The spinner runs until the expanded or error broadcast arrives.
	 */
	private void expandPlaylist()
	{
		Intent intent = new Intent("com.mivorio.dev27966.app200789.Audio19545.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio19545_PlaylistManager.class);

		Playlist.PlaylistExpander pe = new Playlist.PlaylistExpander(this);

		pe.path = "Audio19545/playlist_200789_27966_19545";
		pe.updateMode = Playlist.UpdateMode.AUTOMATIC;
		pe.playlistMode = getPlaylistMode();
		pe.repeatMode = getRepeatMode();
		pe.ownerClassName = getClass().getName();

		// Set before startService so the manager finds the seeded list.
		Audio19545_PlaylistManager.setCurrentPlaylist(pe.build());

		intent.putExtra("com.mivorio.dev27966.app200789.PlaylistManager.extra.FILES_RES_ID", R.array.playlist_files);
		intent.putExtra("com.mivorio.dev27966.app200789.PlaylistManager.extra.TITLES_RES_ID", R.array.playlist_titles);
		intent.putExtra("com.mivorio.dev27966.app200789.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.playlist_descriptions);
		intent.putExtra("com.mivorio.dev27966.app200789.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.playlist_track_types);
		intent.putExtra("com.mivorio.dev27966.app200789.PlaylistManager.extra.FILENAME", "Audio19545_playlist.json");
		// This flag is why the PLAYLIST_EXPANDED handler does not call savePlaylist.
		intent.putExtra("com.mivorio.dev27966.app200789.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

		startService(intent);
		showProgressMenu();
	}

	/**
	 * Only expandable playlists are refreshed on return: an EXPANDED status re-expands, a SAVED
	 * one reloads the file with a one-day age limit (86,400 s × 1,000 = 86,400,000 ms). Other
	 * statuses leave the list as is.
	 */
	@Override
	protected void onRestart()
	{
		super.onRestart();
		if (this.playlistExpandable)
		{
			AdHelper.reset();
			PlaylistStatus state = Audio19545_PlaylistManager.readStatus(this);
			if (state == PlaylistStatus.EXPANDED)
			{
				expandPlaylist();
			}
			else if (state == PlaylistStatus.SAVED)
			{
				loadPlaylistFile(86400000L);
			}
		}
	}

	/**
	 * The age limit travels as MAX_AGE_MILLISECS; the outcome arrives through
	 * PlaylistManagerReceiver.
	 */
	private void loadPlaylistFile(long ageLimitMillisecs) {
		Intent intent = new Intent("com.mivorio.dev27966.app200789.Audio19545.PlaylistManager.action.LOAD", null, this, Audio19545_PlaylistManager.class);
		intent.putExtra("com.mivorio.dev27966.app200789.PlaylistManager.extra.FILENAME", "Audio19545_playlist.json");
		intent.putExtra("com.mivorio.dev27966.app200789.PlaylistManager.extra.MAX_AGE_MILLISECS", ageLimitMillisecs);
		startService(intent);
	}

	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState) {
	    // Order matters: the controls stub is inflated before the buttons are looked up, saved
	    // state is read before the intent, and the playlist is loaded or built after both, since
	    // the load age depends on restored track-info flags.
	    super.onCreate(savedInstanceState);

		broadcastRegistrar = LocalBroadcastManager.getInstance(this);

		boolean hasTrackInfo = false;

		setToolbarTitle(R.string.app_title);

		// The stub takes the controls layout; clearing the inflated id keeps the layout's own ids.
		// A null inflation hides the stub.
		ViewStub stub = findViewById(R.id.controls_stub);
		if (stub != null) {
			stub.setLayoutResource(R.layout.audio_controls_layout);
			stub.setInflatedId(View.NO_ID);
			View inflated = stub.inflate();

			if (inflated == null) {
				stub.setVisibility(View.GONE);
			}
		}

		if (playButton == null) {
			playButton = findViewById(R.id.play_button);
		}

		if (playButton != null) {
			playButton.setOnClickListener(this);
		}

		if (stopButton == null) {
			stopButton = findViewById(R.id.stop_button);
		}

		if (stopButton != null) {
			stopButton.setOnClickListener(this);
		}

		ImageButton fastForwardButton = findViewById(R.id.forward_button);
		if (fastForwardButton != null)
			fastForwardButton.setOnClickListener(this);

		ImageButton rewindButton = findViewById(R.id.rewind_button);
		if (rewindButton != null)
			rewindButton.setOnClickListener(this);

		ImageButton shuffleButton = findViewById(R.id.shuffle_button);
		if (shuffleButton != null)
			shuffleButton.setOnClickListener(this);

		ImageButton loopButton = findViewById(R.id.loop_button);
		if (loopButton != null)
			loopButton.setOnClickListener(this);

		recyclerView = findViewById(R.id.playlist_view);

		// Use this setting to improve performance if you know that changes
		// in content do not change the layout size of the RecyclerView
		recyclerView.setHasFixedSize(true);

		// Use a linear layout manager
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		if (themeIndex == -1) {
			themeIndex = ThemeHelper.getThemeIndex(this);
		}

		// Restores dialog, subtitle and spinner state from a previous instance; a saved pending
		// item means track info was being fetched.
		if (savedInstanceState != null) {
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			lastBadHtml = savedInstanceState.getString("LastBad7Html");
			pendingItem = savedInstanceState.getParcelable("GettingTrackInfo");
			if (pendingItem != null)
				hasTrackInfo = true;

			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");

			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

			statusText = savedInstanceState.getString("StatusText");
			if (statusText != null) {
				setSubtitleText(statusText);
			}

			progressStarted = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}

		// Now that we've tested for a saved instance state we can access the intent
		final Intent intent = getIntent();
		if (intent != null) {
			// -1 when the extra is missing, meaning no auto-play.
			autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
		}

		needsReload = false;
		// The playlist manager may currently be loading or expanding a playlist
		// asynchronously. If so, show the action spinner and wait;
		// otherwise, request that the playlist be loaded/expanded.
		if (!Audio19545_PlaylistManager.isLoading(this)) {
			// No load running: an expandable list loads from the saved file, while a plain one is
			// built from the resource arrays right here and shown.
			playlistExpandable = Playlist.isExpandable(this, R.array.playlist_track_types, R.array.playlist_files);

			if (playlistExpandable) {
				needRefreshAction = true;
				// Age limit 0 when track info is showing or pending, one day otherwise.
				loadPlaylistFile(showingTrackInfo || hasTrackInfo ? 0 : 86400* 1000L);
			} else {
				final Playlist.PlaylistExpander pe = new Playlist.PlaylistExpander(this);

				pe.path = "Audio19545/playlist_200789_27966_19545";
				final Playlist.PlaylistExpander filled = pe.addTracks(this, R.array.playlist_files, R.array.playlist_titles, R.array.playlist_descriptions, R.array.playlist_track_types);

				filled.updateMode = Playlist.UpdateMode.AUTOMATIC;
				filled.playlistMode = getPlaylistMode();
				filled.repeatMode = getRepeatMode();
				filled.ownerClassName = getClass().getName();
				playlist = filled.build();

				refreshPlaylistView();
			}
		} else {
			// A load is running and its broadcast delivers the list later. Only a fresh start
			// recomputes expandability, since a restored instance already has it.
			if (savedInstanceState == null) {
				playlistExpandable = Playlist.isExpandable(this, R.array.playlist_track_types, R.array.playlist_files);
				needRefreshAction = playlistExpandable;
			}

			// A running expansion gets the spinner, deferred until the menu exists when need be.
			if (Audio19545_PlaylistManager.isExpanding(this)) {
				showProgressMenu();
			}
		}

		// Setting the stream to music means the volume buttons are directed
		// to control the music stream
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		// Load any ads configured
		AdHelper.loadBanner(this, findViewById(R.id.ad_container));

		Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
		if (display != null) {
			displayRotation = display.getRotation();
		}

		// Theme colors first; onToolbarSwatchReady may recolor later.
		applyColorScheme(-1);
	}

	/**
	 * Shows Share as a permanent action or removes it, and keeps the refresh item only when
	 * needRefreshAction is set, starting its spinner if a request came before the menu existed.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.player_options_menu, menu);

		if (showShareMenu) {
			MenuItem item = menu.findItem(R.id.share_menu_item);
			if (item != null) {
				item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

				if (item != null) {
					item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					item.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		} else {
			menu.removeItem(R.id.share_menu_item);
		}

		if (needRefreshAction) {
			progressMenuItem = menu.findItem(R.id.refresh_menu_item);
			if (progressStarted)
				showProgressMenu();
		} else {
			progressMenuItem = null;
			menu.removeItem(R.id.refresh_menu_item);
		}

		return super.onCreateOptionsMenu(inflater, menu, true);
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	/**
	 * Handled items return true; the shuffle items leave handled false and reach the base class
	 * after changing mode, as does any unknown item.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled = false;

		switch (item.getItemId()) {
		case R.id.cache_settings_menu_item:
			Toast.makeText(this, R.string.label_cache_settings, Toast.LENGTH_LONG).show();
			handled = true;
			break;

		// Saves the scroll position before re-expanding so the list can return to it.
		case R.id.refresh_menu_item:
			savePlaylistState();
			expandPlaylist();

			getEventName();
			getActivityTitleForAnalytics();

			handled = true;
			break;

		// Repeat items need a playlist; without one they go to the base class.
		case R.id.repeat_current_menu_item:
			if (playlist != null) {
				setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);

				handled = true;
			}
			break;
		case R.id.repeat_all_menu_item:
			if (playlist != null) {
				setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);

				handled = true;
			}
			break;
		case R.id.repeat_off_menu_item:
			if (playlist != null) {
				setRepeatMode(Playlist.RepeatMode.OFF, null);

				handled = true;
			}
			break;

		case R.id.playlist_shuffle_random_menu_item:
			setPlaybackMode(Playlist.PlaylistMode.SHUFFLE, null);
			handled = false;
			break;
		case R.id.playlist_shuffle_sequential_menu_item:
			setPlaybackMode(Playlist.PlaylistMode.SEQUENTIAL, null);
			handled = false;
			break;

		case R.id.stop_menu_item:
			if (audioService != null) {
				Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
				startService(intent);
			}
			handled = true;
			break;

		// Shares the service's now-playing text and web link when it is prepared, else the current
		// list item's title.
		case R.id.share_menu_item:
			String subtitle = "";
			if (audioService != null && audioService.isPrepared()) {
				String nowPlaying = audioService.getNowPlayingText();
				if (nowPlaying != null && nowPlaying.length() > 0 && !nowPlaying.equals(getString(R.string.no_item_playing)))
					subtitle = getString(R.string.share_text_format, nowPlaying);

				AudioItem currentItem = audioService.getCurrentItem();
				if (currentItem != null && currentItem.hasWebLink()) {
					// Also share the link
					if (subtitle.length() > 0)
						subtitle += " ";
					subtitle += currentItem.uri;
				}
			} else if (playlist != null && playlist.getCurrentIndex() != -1) {
				subtitle = buildTrackTitle(playlist.getCurrentItem());
			}

			// The app link text is the last fallback when nothing else produced text.
			if (subtitle.length() == 0)
				subtitle = getString(R.string.share_text_format, ThemeHelper.getAppLink(this, themeIndex));

			Intent i = new Intent(Intent.ACTION_SEND);
			i.setType("text/plain");
			i.putExtra(Intent.EXTRA_TEXT, subtitle);
			startActivity(i);

			handled = true;
			break;
		}
		if (!handled) {
			boolean superHandled = super.onOptionsItemSelected(item);
			if (superHandled)
				return true;
			else
				return false;
		}
		else
			return true;
	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_layout);
	}

    @Override
    protected boolean isDetailActivity()
    {
        return false;
    }

	@Override
	public String[] getParentClassNamesArray() {
		return getResources().getStringArray(R.array.parent_class_names_array);
	}

	@Override
	protected boolean isToolbarEnabled()
	{
		return true;
	}

	@Override
	protected String getActivityTitleForAnalytics()
	{
		return getString(R.string.app_title);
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

	@Override
	protected boolean isParentReachable()
	{
		return parentNavigation.isReachable(this, "material");
	}

	/**
	 * Writes the first fully visible row, plus the list's player state and current index, to the
	 * activity's own preferences.
	 */
	private void savePlaylistState() {
		// Save the state to prefs
		if (layoutManager != null)
		{
			int firstVisibleItem = layoutManager.findFirstCompletelyVisibleItemPosition();
			// -1 from the layout manager means no row is fully visible; 0 is stored instead.
			if (firstVisibleItem == -1)
				firstVisibleItem = 0;

			SharedPreferences prefs = getPreferences(MODE_PRIVATE);
			if (prefs != null)
			{
				SharedPreferences.Editor editor = prefs.edit();
				if (editor != null)
				{
					editor.putInt("listIndex", firstVisibleItem);

					if (playlist != null) {
						editor.putString("playerState", playlist.playerState.name());
						editor.putInt("currentTrack", playlist.getCurrentIndex());
					}

					editor.commit();
				}
			}
		}
	}

	/**
	 * Saves the scroll state each time the screen leaves the foreground.
	 */
	@Override
	protected void onPause()
	{
		super.onPause();

		savePlaylistState();
		retainedInstance = false;
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		retainedInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState)
	{
		super.onRestoreInstanceState(savedInstanceState);
	}

	/**
	 * Keys here must match those read in onCreate; the scroll offset is stored only while the info
	 * dialog is showing, so onCreate otherwise reads 0.
	 */
	@Override
	public void onSaveInstanceState(Bundle savedInstanceState)
	{
		super.onSaveInstanceState(savedInstanceState);

	    if (pendingItem != null) {
		    savedInstanceState.putParcelable("GettingTrackInfo", pendingItem);
		}

		savedInstanceState.putString("LastBad7Html", lastBadHtml);

		savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);

		// Read from the live dialog view, so it includes scrolling done since the dialog opened.
		if (showingTrackInfo && trackInfoView != null) {
			View mainView = trackInfoView.findViewById(R.id.scrollArea);
			if (mainView != null) {
				trackInfoScrollY = mainView.getScrollY();
				savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
			}
		}

		savedInstanceState.putString("TrackInfoTitle", trackInfoTitle);
		savedInstanceState.putString("TrackInfoAlbum", trackInfoAlbum);
		savedInstanceState.putString("TrackInfoArtist", trackInfoArtist);
		savedInstanceState.putString("TrackInfoYear", trackInfoYear);
		savedInstanceState.putString("TrackInfoShoutcast", trackInfoShoutcast);
		savedInstanceState.putString("TrackInfoDescription", trackInfoDescription);

		savedInstanceState.putBoolean("StartProgressWhenActionReady", progressStarted);
		savedInstanceState.putBoolean("NeedRefreshAction", needRefreshAction);
		savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		savedInstanceState.putString("StatusText", statusText);
	}

	/**
	 * Binds the player once per pending bind, binds the cache on each start, and registers the
	 * three receivers when not registered; updateSeekState then refreshes the controls from
	 * whatever service reference is held.
	 */
	@Override
	protected void onStart() {
		super.onStart();

		playerType = PodcastPreferences.getPlayerType(this);

		if (!serviceBound && !bindRequested) {
			bindRequested = true;

			// Bind to audio service. This will create it if needed
			final Intent startIntent = new Intent("com.mivorio.dev27966.app200789.audio.action.START", null, this, AudioService.class);
			startIntent.putExtra("com.mivorio.dev27966.app200789.extra.PLAYER_TYPE", 0);

			bindService(startIntent, this.playerConnection, BIND_AUTO_CREATE);
		}
		bindService(new Intent(this, AudioCacheService.class), cacheConnection, BIND_AUTO_CREATE);

		// Use this to update the button state if playback is paused
		if (audioReceiver == null) {
			IntentFilter intentFilter = new IntentFilter("com.mivorio.dev27966.app200789.broadcast.STATE_CHANGED");
			intentFilter.addAction("com.mivorio.dev27966.app200789.broadcast.NOW_PLAYING_TEXT_CHANGED");
			intentFilter.addAction("com.mivorio.dev27966.app200789.broadcast.POSITION_CHANGED");
			intentFilter.addAction("com.mivorio.dev27966.app200789.broadcast.TRACK_CHANGED");
			intentFilter.addAction("com.mivorio.dev27966.app200789.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

			audioReceiver = new AudioServiceReceiver();
			if (audioReceiver != null) {
				broadcastRegistrar.registerReceiver(audioReceiver, intentFilter);
			}
		}

		if (ringtoneReceiver == null) {
			IntentFilter intentFilter = new IntentFilter("com.mivorio.dev27966.app200789.SetRingtoneService.RINGTONE_SET");
			intentFilter.addAction("com.mivorio.dev27966.app200789.SetRingtoneService.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

			ringtoneReceiver = new SetRingtoneReceiver();
			if (ringtoneReceiver != null) {
				broadcastRegistrar.registerReceiver(ringtoneReceiver, intentFilter);
			}
		}

		if (playlistReceiver == null) {
			IntentFilter intentFilter = new IntentFilter("com.mivorio.dev27966.app200789.Audio19545.PlaylistManager.broadcast.PLAYLIST_LOADED");
			intentFilter.addAction("com.mivorio.dev27966.app200789.Audio19545.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			intentFilter.addAction("com.mivorio.dev27966.app200789.Audio19545.PlaylistManager.broadcast.PLAYLIST_SAVED");
			intentFilter.addAction("com.mivorio.dev27966.app200789.Audio19545.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			intentFilter.addAction("com.mivorio.dev27966.app200789.Audio19545.PlaylistManager.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

			playlistReceiver = new PlaylistManagerReceiver();
			if (playlistReceiver != null) {
				broadcastRegistrar.registerReceiver(playlistReceiver, intentFilter);
			}
		}

		// Set up our seekbar
		updateSeekState();
	}

	/**
	 * Undoes onStart: saves an expandable list unless a save is running, cancels the cache sync,
	 * unbinds both services, unregisters the receivers and drops cached views so the next start
	 * finds them again.
	 */
	@Override
	protected void onStop() {
		super.onStop();

		if (playlistExpandable) {
			// On stop, attempt to save the playlist for later
			if (!Audio19545_PlaylistManager.isSaving(this))
				savePlaylist();
		}

		// Cancelling lets the loop stop at its next entry check; a cancelled AsyncTask does not
		// run onPostExecute.
		if (cacheSyncTask != null) {
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}

		if (this.serviceBound) {
			unbindService(playerConnection);
			serviceBound = false;
			bindRequested = false;
		}
		if (cacheBound) {
			unbindService(cacheConnection);
			cacheBound = false;
		}

		if (audioReceiver != null) {
			broadcastRegistrar.unregisterReceiver(audioReceiver);
			audioReceiver = null;
		}

		if (ringtoneReceiver != null) {
			broadcastRegistrar.unregisterReceiver(ringtoneReceiver);
			ringtoneReceiver = null;
		}

		if (playlistReceiver != null) {
			broadcastRegistrar.unregisterReceiver(playlistReceiver);
			playlistReceiver = null;
		}

		// progressRunnable stops rescheduling once seekBar is null.
		statusView = null;
		seekBar = null;
		hideProgressMenu();
	}

	/**
	 * Cancels any running info task before the activity goes away.
	 */
	@Override
	protected void onDestroy() {
		if (currentTask != null) {
			currentTask.cancel(true);
			currentTask = null;
		}
		pendingItem = null;
		audioService = null;
		super.onDestroy();
	}

	/**
	 * Starts the blink ticks; the timer's runnable toggles the time text.
	 */
	void startBlink()
	{
		if (blinkTimer != null)
			blinkTimer.start();
	}

	/**
	 * Does nothing while timeView is null, since the text could not be made visible again.
	 */
	void stopBlink()
	{
		if (blinkTimer != null && timeView != null)
		{
			blinkTimer.stop();
			timeView.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Finds the seek bar afresh and, while this list plays, sets its range to the duration, shows
	 * position and duration, starts the one-second poll when playing and lets user drags seek;
	 * otherwise disables it and resets the controls to 0:00 and the no-item text.
	 */
	private void updateSeekState() {
		// Set up our seekbar
		seekBar = findViewById(R.id.seekbar);

		if (seekBar == null)
			return;

		if (audioService != null && isPlaybackActive()) {
			seekBar.setEnabled(true);
			if (audioService.isPrepared()) {
				seekBar.setMax(audioService.getDuration());
				// The subtitle is refreshed only when the status view is not cached or the text is
				// missing or the no-item message, so other text already shown is kept.
				if (statusView == null || statusText == null || statusText.equals(getString(R.string.no_item_playing))) {
					setSubtitleText(audioService.getNowPlayingText());
				}

				String timeText = "0:00";
				int position = audioService.getPosition();
				if (position != -1) {
					seekBar.setProgress(position);
					timeText = TimeFormatter.format(position);
				} else {
					seekBar.setProgress(0);
				}
				setTimeText(timeText);

				position = audioService.getDuration();
				String durationText = "0:00";
				if (position != -1) {
					durationText = TimeFormatter.format(position);
				}
				setTotalTimeText(durationText);

				if (audioService.isPlaying()) {
					// Starts the one-second poll in progressRunnable, which reposts itself while
					// playing.
					seekBar.postDelayed(progressRunnable, 1000);
				}
			} else {
				seekBar.setProgress(0);
			}

			// Only user drags seek, and only while this list plays; the time text follows the
			// thumb in either case.
			seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
				@Override
				public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
					if (fromUser && audioService != null) {
						if (isPlaybackActive()) {
							audioService.seekTo(progress);
						}
						setTimeText(TimeFormatter.format(progress));
					}
				}

				@Override
				public void onStartTrackingTouch(SeekBar seekBar)
				{
				}

				@Override
				public void onStopTrackingTouch(SeekBar seekBar)
				{
				}
			});

			updatePlayerButtons(audioService.isPlaying());
		} else {
			// Idle state: nothing of ours is playing, so everything resets and the rows repaint.
			seekBar.setEnabled(false);
			seekBar.setProgress(0);

			updatePlayerButtons(false);
			setTimeText("0:00");
			setTotalTimeText("0:00");

			setSubtitleText(getString(R.string.no_item_playing));
			stopBlink();

			RecyclerView.Adapter adapter = recyclerView.getAdapter();
			if (adapter != null) {
				adapter.notifyDataSetChanged();
			}
		}
	}

	/**
	 * Polls the position every 1000 ms while playing; it stops when the player is not playing, the
	 * seek bar is cleared or the service reference is null. A -1 position shows 0:00.
	 */
	Runnable progressRunnable = new Runnable() {
		@Override
		public void run() {
			if (audioService != null) {
				if (seekBar != null) {
					int position = audioService.getPosition();
					if (position != -1) {
						seekBar.setProgress(position);
						setTimeText(TimeFormatter.format(position));
					} else {
						seekBar.setProgress(position);
						setTimeText("0:00");
					}

					if (audioService.isPlaying()) {
						seekBar.postDelayed(progressRunnable, 1000);
					}
				}
			}
		}
	};

	/**
	 * A playing flag counts only for this screen's list, so another list's playback still shows
	 * play. Exactly one of play and stop is visible.
	 */
	private void updatePlayerButtons(boolean playing) {
		playing = playing && isPlaybackActive();

		if (playButton == null)
			playButton = findViewById(R.id.play_button);
		if (playButton != null) {
			playButton.setVisibility(playing ? View.GONE : View.VISIBLE);
		}

		if (stopButton == null)
			stopButton = findViewById(R.id.stop_button);
		if (stopButton != null) {
			stopButton.setVisibility(playing ? View.VISIBLE : View.GONE);
		}
	}

	private void setTotalTimeText(String text) {
		if (durationView == null) {
			durationView = findViewById(R.id.duration_text);
		}
		if (durationView != null) {
			durationView.setText(text);
		}
	}

	/**
	 * statusText is updated even when the view cannot be found yet, so later comparisons and saved
	 * state see the latest text.
	 */
	private void setSubtitleText(String s)
	{
		statusText = s;
		if (statusView== null) {
			statusView = findViewById(R.id.status_text);
		}
		if (statusView != null)
		{
			statusView.setText(s);
		}
	}

	/**
	 * Fills the track info dialog before each showing, or for the progress dialog starts the
	 * background task that fits pendingItem.
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog)
	{
		super.onPrepareDialog(id, dialog);

		if (id == DIALOG_TRACK_INFO) {
			if (showingTrackInfo && trackInfoView != null) {
				TextView view = trackInfoView.findViewById(R.id.trackTitleTextView);
				if (view != null)
					view.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle : getString(R.string.track_info_untitled));

				View artistLabel = trackInfoView.findViewById(R.id.artistLabel);
				View artistDivider = trackInfoView.findViewById(R.id.artistDivider);
				TextView artistInfo = trackInfoView.findViewById(R.id.artistTextView);

				// Each of the five rows, with its label and divider, shows only for non-empty
				// text.
				if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
					if (artistLabel != null)
						artistLabel.setVisibility(View.VISIBLE);
					if (artistDivider != null)
						artistDivider.setVisibility(View.VISIBLE);

					if (artistInfo != null) {
						artistInfo.setText(trackInfoArtist);
						artistInfo.setVisibility(View.VISIBLE);
					}
				} else {
					if (artistLabel != null)
						artistLabel.setVisibility(View.GONE);
					if (artistDivider != null)
						artistDivider.setVisibility(View.GONE);
					if (artistInfo != null)
						artistInfo.setVisibility(View.GONE);
				}

				View albumLabel = trackInfoView.findViewById(R.id.albumLabel);
				View albumDivider = trackInfoView.findViewById(R.id.albumDivider);
				TextView albumInfo = trackInfoView.findViewById(R.id.albumTextView);

				if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
					if (albumLabel != null)
						albumLabel.setVisibility(View.VISIBLE);
					if (albumDivider != null)
						albumDivider.setVisibility(View.VISIBLE);

					if (albumInfo != null) {
						albumInfo.setText(trackInfoAlbum);
						albumInfo.setVisibility(View.VISIBLE);
					}
				} else {
					if (albumLabel != null)
						albumLabel.setVisibility(View.GONE);
					if (albumDivider != null)
						albumDivider.setVisibility(View.GONE);
					if (albumInfo != null)
						albumInfo.setVisibility(View.GONE);
				}

				View yearLabel = trackInfoView.findViewById(R.id.yearLabel);
				View yearDivider = trackInfoView.findViewById(R.id.yearDivider);
				TextView yearInfo = trackInfoView.findViewById(R.id.yearTextView);

				if (trackInfoYear != null && trackInfoYear.length() > 0) {
					if (yearLabel != null)
						yearLabel.setVisibility(View.VISIBLE);
					if (yearDivider != null)
						yearDivider.setVisibility(View.VISIBLE);

					if (yearInfo != null) {
						yearInfo.setText(trackInfoYear);
						yearInfo.setVisibility(View.VISIBLE);
					}
				} else {
					if (yearLabel != null)
						yearLabel.setVisibility(View.GONE);
					if (yearDivider != null)
						yearDivider.setVisibility(View.GONE);
					if (yearInfo != null)
						yearInfo.setVisibility(View.GONE);
				}

				View shoutcastLabel = trackInfoView.findViewById(R.id.shoutcastLabel);
				View shoutcastDivider = trackInfoView.findViewById(R.id.shoutcastDivider);
				TextView shoutcastInfo = trackInfoView.findViewById(R.id.shoutcastTextView);

				if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
					if (shoutcastLabel != null)
						shoutcastLabel.setVisibility(View.VISIBLE);
					if (shoutcastDivider != null)
						shoutcastDivider.setVisibility(View.VISIBLE);

					if (shoutcastInfo != null) {
						shoutcastInfo.setText(trackInfoShoutcast);
						shoutcastInfo.setVisibility(View.VISIBLE);
					}
				} else {
					if (shoutcastLabel != null)
						shoutcastLabel.setVisibility(View.GONE);
					if (shoutcastDivider != null)
						shoutcastDivider.setVisibility(View.GONE);
					if (shoutcastInfo != null)
						shoutcastInfo.setVisibility(View.GONE);
				}

				View descriptionLabel = trackInfoView.findViewById(R.id.trackDescriptionLabel);
				View descriptionDivider = trackInfoView.findViewById(R.id.trackDescriptionDivider);
				TextView descriptionInfo = trackInfoView.findViewById(R.id.trackDescriptionTextView);

				if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
					if (descriptionLabel != null)
						descriptionLabel.setVisibility(View.VISIBLE);
					if (descriptionDivider != null)
						descriptionDivider.setVisibility(View.VISIBLE);

					if (descriptionInfo != null) {
						descriptionInfo.setText(trackInfoDescription);
						descriptionInfo.setVisibility(View.VISIBLE);

						// The scroll is applied by posting, after layout, so the restored offset
						// fits the laid-out text.
						final ScrollView scrollArea = trackInfoView.findViewById(R.id.scrollArea);
						if (scrollArea != null) {
							scrollArea.post(new Runnable() {
								@Override
								public void run() {
									scrollArea.scrollTo(0, trackInfoScrollY);
								}
							});
						}
					}
				} else {
					if (descriptionLabel != null)
						descriptionLabel.setVisibility(View.GONE);
					if (descriptionDivider != null)
						descriptionDivider.setVisibility(View.GONE);
					if (descriptionInfo != null)
						descriptionInfo.setVisibility(View.GONE);
				}
			}
		} else if (id == DIALOG_PROGRESS) {
			// With no pending item the dialog is removed through a post rather than during
			// preparation.
			final AudioItem item = pendingItem;
			if (item == null) {
				if (handler != null) {
					// Playlist may have changed
					handler.post(new Runnable() {
						@Override
						public void run()
						{
							removeDialog(DIALOG_PROGRESS);
						}
					});
				}
				return;
			}

			// HTML items get no stream details: a URL already fetched shows info at once, a new
			// one runs ArtworkTask first and records the URL in lastBadHtml on success.
			if (item.kind.isHtml()) {
				if (!hasNewBadHtml(item.uri)) {
					showTrackInfo(item, AudioResult.empty());
				} else {
					pendingItem = item;

					ArtworkTask task = new ArtworkTask(new ArtworkTask.ArtworkTaskListener()
					{
						@Override
						public void completedArtworkTask(final String url, final String html) {
							lastBadHtml = url;
							showTrackInfo(item, AudioResult.empty());
						}

						@Override
						public void errorArtworkTask(final String status, final Exception ex) {
							showTrackInfo(item, AudioResult.empty());
						}

						@Override
						public void cancelledArtworkTask() {
							currentTask = null;
							pendingItem = null;
						}
					});

					currentTask = task;
					task.execute(new String[]{item.uri});
				}
				return;
			}

			pendingItem = item;

			MetadataTask.MetadataTaskListener listener = new MetadataTask.MetadataTaskListener() {
				@Override
				public void completedMetadataTask(final AudioItem detectItem, final AudioResult result) {
					showTrackInfo(item, result);
				}

				@Override
				public void errorMetadataTask(final AudioItem detectItem, final Exception ex) {
					showTrackInfo(item, AudioResult.empty());
				}

				@Override
				public void cancelledMetadataTask() {
					currentTask = null;
					pendingItem = null;
				}
			};
			// Assets are opened by path under the playlist folder; other items are read by URI
			// with MetadataTask.
			if (item.isAsset()) {
				AssetDurationTask task = new AssetDurationTask(listener);
				currentTask = task;
				try {
					String fileName = item.uri;
					String folder = playlist.folder;
					// E.g. folder "audio" and uri "a.mp3" give "audio/a.mp3"; a null or empty
					// folder leaves the uri alone.
					String path = folder != null && !"".equals(folder) ? folder + "/" + fileName : fileName;
					task.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
				} catch (IOException ex) {
					// An asset that cannot be opened clears the pending work and closes the dialog
					// without showing info.
					ex.printStackTrace();

					currentTask = null;
					pendingItem = null;

					if (handler != null) {
						handler.post(new Runnable() {
							@Override
							public void run() {
								removeDialog(DIALOG_PROGRESS);
							}
						});
					}
				}
			} else {
				MetadataTask task = new MetadataTask(listener);
				currentTask = task;
				task.execute(new String[]{item.uri});
			}
		}
	}

	/**
	 * Checks the submenu entries matching the stored shuffle and repeat modes each time the menu
	 * opens.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem item = menu.findItem(R.id.playlist_shuffle_menu_item);
        if (item != null) {
            SubMenu sub = item.getSubMenu();

            if (sub != null) {
                Playlist.PlaylistMode playlistMode = getPlaylistMode();
                if (playlistMode != null) {
					int menuItemId = playlistMode == Playlist.PlaylistMode.SEQUENTIAL ? R.id.playlist_shuffle_sequential_menu_item : R.id.playlist_shuffle_random_menu_item;
                    MenuItem inner = sub.findItem(menuItemId);
                    if (inner != null)
                        inner.setChecked(true);
                }
            }
        }

        item = menu.findItem(R.id.repeat_menu_item);
        if (item != null) {
            SubMenu sub = item.getSubMenu();

            if (sub != null) {
                Playlist.RepeatMode repeatMode = getRepeatMode();
                if (repeatMode != null) {
                    // Any mode besides ONE_TRACK and ALL_TRACKS checks the off entry.
                    int menuItemId = R.id.repeat_off_menu_item;
                    switch (repeatMode) {
                        case ONE_TRACK: menuItemId = R.id.repeat_current_menu_item; break;
                        case ALL_TRACKS: menuItemId = R.id.repeat_all_menu_item;break;
                        default: break;
                    }
                    MenuItem inner = sub.findItem(menuItemId);
                    if (inner != null)
                        inner.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
	}

	/**
	 * Without a menu item yet, records the request in progressStarted so onCreateOptionsMenu can
	 * start it later.
	 */
	private void showProgressMenu() {
		progressStarted = progressMenuItem == null;

		if (progressMenuItem != null)
			ProgressMenuHelper.showProgress(progressMenuItem);
	}

	/**
	 * Also clears any deferred request.
	 */
	private void hideProgressMenu() {
		if (progressMenuItem != null)
			ProgressMenuHelper.hideProgress(progressMenuItem);
		progressStarted = false;
	}

	// -------------------------------------------------------------------------
	@Override
	public void onItemSelected(int index) {
		// Negative indices are ignored; otherwise the row plays as from the context menu.
		if (index < 0)
			return;

		playTrackAt(index);

		getEventName();
		getActivityTitleForAnalytics();
	}

}
