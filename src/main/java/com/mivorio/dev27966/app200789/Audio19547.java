/*
 * Runs one audio playlist screen. It binds to a playback service and a cache service, and mirrors
 * the player's state through local broadcasts that update the seek bar, the time labels, the
 * now-playing text and the play/pause buttons. The playlist is either built directly from resource
 * arrays or loaded and expanded by a separate playlist-manager service, whose result broadcasts
 * install it, hand it to the player and redraw the list. Shuffle and repeat modes live in a
 * private preferences file and are pushed to both the local playlist and the player's copy.
 * Track-info lookups run as background tasks behind wait dialog 3 and end in info dialog 2, and
 * ringtone requests pass write-settings and storage permission steps before a service is started.
 * onStart binds and registers everything, and onStop saves, unbinds and unregisters it again.
 */
package com.mivorio.dev27966.app200789;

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
import unnamed.AudioResultListener;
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

/**
 * Implements the playlist adapter's listener interfaces, so the adapter calls back into
 * onItemSelected and onCreateItemContextMenu, and also serves as the click listener for every
 * transport button.
 */
public class Audio19547 extends MivorioActivity
    implements View.OnClickListener, PlaylistAdapter.PlaylistItemListener, PlaylistAdapter.PlaylistActionListener {

// Audio tracks info

    String trackTitle;
    /**
     * Text shown by track-info dialog 2. setTrackInfo fills these fields, onPrepareDialog reads
     * them, and they are saved and restored with the instance state so an open dialog survives
     * recreation.
     */
    String trackAlbum;
    String trackArtist;
    String trackYear;
    String trackShoutcast;
    String trackDescription;

    /**
     * Item whose info is being looked up. It is non-null from the menu choice until showTrackInfo
     * or a cancel clears it, and it is saved as "GettingTrackInfo" so a recreated screen restarts
     * the lookup.
     */
    AudioItem pendingInfoItem;
    /**
     * Running lookup task. Cancelling the wait dialog or destroying the screen cancels it. It
     * stays null while a restored lookup waits for the playlist, and the playlist receivers test
     * that to reopen dialog 3.
     */
    CancelableTask pendingTask;

    private static boolean enabled = true;

    /**
     * Shared by every instance because it is static. isParentReachable asks it with the key
     * "material".
     */
    private static MivorioActivity.ParentNavigation parentNavigation =
            new MivorioActivity.ParentNavigation();

    /**
     * Receivers are registered through this manager in onStart and removed in onStop, so the
     * service broadcasts they listen for stay inside the process.
     */
    private LocalBroadcastManager receiverRegistrar;

// Track information
    int trackInfoScrollY;
    /**
     * URI of the last HTML item whose artwork lookup returned nothing. isNewHtml compares against
     * it, so the same item goes straight to an empty info dialog without a second network lookup.
     * It is volatile, so a write made from another thread is seen by the next read, and it is kept
     * in the instance state.
     */
    volatile String lastBadHtml;
// Theme color
    private int toolbarColor;
    /**
     * -1 means the theme index is not yet resolved. onCreate fills it from ThemeHelper, and the
     * share fallback uses it to build the app link.
     */
    int themeIndex = -1;
// Saved state
    private String statusText;      // Saved and restored with the instance state
    /**
     * True when the resource arrays describe a playlist that the manager service must load or
     * expand. It turns on saving in onStop, reloading in onRestart and the refresh action.
     */
    private boolean playlistExpandable;
    /**
     * When true, the next service connection or list refresh starts track 0. Both places clear it
     * once they have acted.
     */
    private boolean refreshPending;
    /**
     * Set while the framework keeps a non-config instance across recreation, and cleared again in
     * onPause.
     */
    private boolean retainingInstance;
// Views
    protected LinearLayoutManager layoutManager;      // For list view
    protected RecyclerView recyclerView;      // Playlist
    /**
     * Null until the options menu exists, or when the refresh item was removed. startProgress then
     * records a pending request instead of spinning.
     */
    private MenuItem refreshItem;       // Needed to change state when in progress
    private View trackInfoView;
// Actions
    private boolean startProgressPending;
    /**
     * Decides whether onCreateOptionsMenu keeps the refresh item. It is set for expandable
     * playlists and saved with the instance state.
     */
    private boolean needRefreshAction;
// Dialogs
    boolean showingTrackInfo;
// Audio
    private int pendingRingtoneType = -1;
    /**
     * Both pending fields hold -1 when no ringtone request is open. They keep the menu type (1 to
     * 3) and the track index across the write-settings screen and the permission request, and
     * every outcome resets them.
     */
    private int pendingTrackIndex = -1;
    /**
     * The playlist this screen shows. When the player already holds a matching playlist,
     * onServiceConnected swaps in the player's instance, so both then share one object and its
     * current index.
     */
    private Playlist currentPlaylist;       // Used in conjunction with audioService
    private PendingTaskHandle pendingTaskHandle;
// Player
// Views
    private SeekBar seekBar;
    /**
     * The views are looked up lazily by their setters. onStop drops nowPlayingView and seekBar so
     * the next use finds them again.
     */
    private TextView positionView;
    private TextView durationView;
    private TextView nowPlayingView;
    private ImageButton playButton;
    private ImageButton pauseButton;
// Are we playing streaming content or downloaded content?
    private PlayerType playerType = PlayerType.STREAM;
// Helpers
    private Toast toast = null;
// Used for coloring buttons and sliders to match theme
    private int activeColor = 0xdfffffff;
    /**
     * Starts equal to activeColor. applyThemeColor recomputes both colours in onCreate and again
     * when the toolbar swatch arrives.
     */
    private int inactiveColor = 0xdfffffff;
// Android background service: player
    private AudioService audioService;
    /**
     * audioService stays null until playerConnection connects, and onDestroy clears it again.
     * serviceBinding stops onStart from issuing a second bind while one is still in flight.
     */
    private AudioServiceReceiver audioReceiver;
    private boolean serviceBound = false;
    private boolean serviceBinding = false;
// Setting ringtones
    private SetRingtoneReceiver ringtoneReceiver;
// Playlist loader
    private PlaylistManagerReceiver playlistReceiver;
// Menu actions
    private boolean showRingtone = true;
    /**
     * Each flag gates both the context-menu entry and the handling of its selection. The ringtone
     * entry also needs a device with phone service.
     */
    private boolean showNotification = true;
    private boolean showAlarm = true;
    private boolean showShare = true;
    private boolean showShareAction = true;
// Playlist blinker
    private boolean blinkOn = false;
// Delayed updates
    private final Handler handler = new Handler();
// Rotation history
    private int lastRotation = -1;
// Auto-play
    private int autoPlayTrack = -1;

    /**
     * The parent class names come from a string-array resource named after this screen.
     */
    @Override
    public String[] getParentClassNamesArray() {
            return getResources().getStringArray(R.array.com_mivorio_dev27966_app200789_Audio19547_parent_class_names);
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.com_mivorio_dev27966_app200789_Audio19547_title);
    }
    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }
    @Override
    protected boolean isParentReachable() {
        // The base class's navigation helper decides, under the key "material", whether the parent
        // screen can be reached.
        return parentNavigation.isReachable(this, "material");
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.com_mivorio_dev27966_app200789_audio);
    }

    /**
     * Sets up views and the player controls, restores lookup and dialog state, and then either
     * builds the playlist at once or asks the manager service for it. The playlist must be in hand
     * before the list can show anything, which is why both branches end in refreshList or in a
     * broadcast that calls it.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Obtained here because onStart registers the receivers through it.
        receiverRegistrar = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.com_mivorio_dev27966_app200789_Audio19547_title);
        // The transport controls are inflated into the stub. With NO_ID the inflated root keeps
        // the id from its own layout rather than taking the stub's id, and if inflation yields
        // nothing the stub is hidden.
        final ViewStub stub = findViewById(R.id.com_mivorio_dev27966_app200789_Audio19547_top_bar);
        if (stub != null) {
            stub.setLayoutResource(R.layout.com_mivorio_dev27966_app200789_audio_controls);
            stub.setInflatedId(View.NO_ID);
            if (stub.inflate() == null) {
                stub.setVisibility(View.GONE);
            }
        }
        // The lookups are lazy and shared with updateControls, which may run before or after this
        // point.
        if (playButton == null) {
            playButton = findViewById(R.id.com_mivorio_dev27966_app200789_action_audio_primary);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }
        if (pauseButton == null) {
            pauseButton = findViewById(R.id.com_mivorio_dev27966_app200789_action_audio_secondary);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }
        // The view with the clear_playlist id is the one onClick treats as "previous", and the
        // view with the rearrange id is treated as "skip".
        final ImageButton previousButton = findViewById(R.id.com_mivorio_dev27966_app200789_action_audio_clear_playlist);
        if (previousButton != null) {
            previousButton.setOnClickListener(this);
        }
        final ImageButton nextButton = findViewById(R.id.com_mivorio_dev27966_app200789_action_audio_rearrange);
        if (nextButton != null) {
            nextButton.setOnClickListener(this);
        }
        final ImageButton shuffleButton = findViewById(R.id.com_mivorio_dev27966_app200789_action_audio_shuffle);
        if (shuffleButton != null) {
            shuffleButton.setOnClickListener(this);
        }
        final ImageButton repeatButton = findViewById(R.id.com_mivorio_dev27966_app200789_action_audio_repeat);
        if (repeatButton != null) {
            repeatButton.setOnClickListener(this);
        }
        // The layout must provide playlist_view. Later code calls this field without a null check.
        recyclerView = findViewById(R.id.playlist_view);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        if (themeIndex == -1) {
            themeIndex = ThemeHelper.getThemeIndex(this);
        }
        boolean gettingTrackInfo;
        // gettingTrackInfo is true when the info dialog was open or a lookup was under way. Either
        // case forces a fresh playlist load further down.
        if (savedInstanceState != null) {
            gettingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = gettingTrackInfo;
            // Each key must match the one written in onSaveInstanceState, or the value comes back
            // null, false or 0.
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingInfoItem != null) {
                gettingTrackInfo = true;
            }
            trackTitle = savedInstanceState.getString("TrackInfoTitle");
            trackAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackArtist = savedInstanceState.getString("TrackInfoArtist");
            trackYear = savedInstanceState.getString("TrackInfoYear");
            trackShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            // The restored status text is shown again at once. The player refresh may replace it
            // later.
            if (statusText != null) {
                setNowPlaying(statusText);
            }
            startProgressPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        } else {
            gettingTrackInfo = false;
        }
        final Intent intent = getIntent();
        if (intent != null) {
            // An optional track index to start playing. It is used once, in onServiceConnected or
            // refreshList, and -1 means none.
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
        }
        refreshPending = false;
        // Skipped while the manager is already loading or expanding, because its broadcast will
        // deliver the playlist. Otherwise expandable playlists go through the manager and the rest
        // are built here.
        if (!Audio19547_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.com_mivorio_dev27966_app200789_Audio19547_types,
                    R.array.com_mivorio_dev27966_app200789_Audio19547_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                // The maximum age is 86,400,000 ms, which is 24 hours (86,400,000 / 3,600,000 =
                // 24). With the info dialog open or a lookup pending, 0 is sent instead, so the
                // playlist is reloaded and the restored lookup can proceed.
                loadPlaylist(!showingTrackInfo && !gettingTrackInfo ? 86400000L : 0L);
            } else {
                // Non-expandable playlists are built synchronously from the four resource arrays
                // with the saved modes, so no manager round trip is needed and refreshList can
                // install the result right away.
                final Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
                builder.path = "Audio19547/playlist_200789_27966_19547";
                final Playlist.PlaylistExpander resourceBuilder = builder.addTracks(this,
                        R.array.com_mivorio_dev27966_app200789_Audio19547_files,
                        R.array.com_mivorio_dev27966_app200789_Audio19547_titles,
                        R.array.com_mivorio_dev27966_app200789_Audio19547_descriptions,
                        R.array.com_mivorio_dev27966_app200789_Audio19547_types);
                resourceBuilder.updateMode = Playlist.UpdateMode.AUTOMATIC;
                resourceBuilder.playlistMode = getPlaylistMode();
                resourceBuilder.repeatMode = getRepeatMode();
                resourceBuilder.ownerClassName = getClass().getName();
                currentPlaylist = resourceBuilder.build();
                refreshList();
            }
        } else {
            // A fresh start computes the expandable flag. A restore keeps the saved one.
            if (savedInstanceState == null) {
                needRefreshAction = playlistExpandable = Playlist.isExpandable(this,
                        R.array.com_mivorio_dev27966_app200789_Audio19547_types,
                        R.array.com_mivorio_dev27966_app200789_Audio19547_files);
            }
            // refreshItem is not set yet at this point unless the menu already exists, so
            // startProgress may only record startProgressPending, which onCreateOptionsMenu
            // replays.
            if (Audio19547_PlaylistManager.isExpanding(this)) {
                startProgress();
            }
        }
        // Volume keys control the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        // Banner loading is handed to AdHelper. onDelayedAdLoad repeats it.
        AdHelper.loadBanner(this, findViewById(R.id.ad_container));
        // The rotation is read once here.
        final Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            // lastRotation keeps its -1 default when no display is returned.
            lastRotation = display.getRotation();
        }
        // -1 makes applyThemeColor derive both colours from the theme rather than from a given
        // accent.
        applyThemeColor(-1);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdHelper.loadBanner(this, findViewById(R.id.ad_container));
    }

// List events

    @Override
    public void onCreateItemContextMenu(final ContextMenu menu, final int index) {
        // The menu is built only for a valid index. Each entry uses its group id for the action
        // and its item id for the track index, and onContextItemSelected decodes both. A null item
        // still gets the action entries under a generic header.
        if (currentPlaylist == null || !currentPlaylist.isValidIndex(index)) {
            return;
        }
        final AudioItem item = currentPlaylist.getItem(index);
        if (item != null) {
            menu.setHeaderTitle(item.title);
            menu.add(6, index, 0, R.string.com_mivorio_dev27966_app200789_Audio19547_properties);
        }
        else {
            menu.setHeaderTitle(R.string.com_mivorio_dev27966_app200789_Audio19547_track_info);
        }
        // The ringtone entry needs both the flag and phone service, and setRingtone checks phone
        // service again.
        if (showRingtone && hasPhoneService()) {
            menu.add(1, index, 0, R.string.com_mivorio_dev27966_app200789_Audio19547_action_set_ringtone);
        }
        if (showNotification) {
            menu.add(2, index, 0, R.string.com_mivorio_dev27966_app200789_Audio19547_action_set_notification);
        }
        if (showAlarm) {
            menu.add(3, index, 0, R.string.com_mivorio_dev27966_app200789_Audio19547_action_set_alarm);
        }
        if (showShare) {
            menu.add(4, index, 0, R.string.com_mivorio_dev27966_app200789_Audio19547_action_share);
        }
    }

    /**
     * Dispatches a context-menu choice. The item id is the track index and the group id picks the
     * action. A break out of the switch reaches the final return true, so a disabled or
     * inapplicable action is consumed silently rather than passed to the base class.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        final int index = item.getItemId();
        if (index != -1) {
            switch (item.getGroupId()) {
                case 6:
                    if (currentPlaylist != null) {
                        final AudioItem audioItem = currentPlaylist.getItem(index);
                        if (audioItem != null) {
                            // Dialog 3's onPrepareDialog starts the lookup for pendingInfoItem, so
                            // the field must be set before showDialog.
                            pendingInfoItem = audioItem;
                            showDialog(3);
                        }
                    }
                    return true;
                case 1:
                    if (!showRingtone) {
                        break;
                    }
                    // Ringtone types 1 to 3 go straight to requestRingtone when system settings
                    // can be written. Otherwise requestWriteSettings stores the request and sends
                    // the user to the system settings first.
                    if (canWriteSettings()) {
                        requestRingtone(1, index);
                    }
                    else {
                        requestWriteSettings(1, index);
                    }
                    return true;
                case 2:
                    if (!showNotification) {
                        break;
                    }
                    if (canWriteSettings()) {
                        requestRingtone(2, index);
                    }
                    else {
                        requestWriteSettings(2, index);
                    }
                    return true;
                case 3:
                    if (!showAlarm) {
                        break;
                    }
                    if (canWriteSettings()) {
                        requestRingtone(3, index);
                    }
                    else {
                        requestWriteSettings(3, index);
                    }
                    return true;
                case 4:
                    if (!showShare) {
                        break;
                    }
                    {
                        // If either sendIntent or errorMessageId is left unset, the code below
                        // uses the other one. A missing playlist and a missing item give different
                        // messages.
                        Intent sendIntent = null;
                        int errorMessageId = 0;
                        if (currentPlaylist != null) {
                            final AudioItem audioItem = currentPlaylist.getItem(index);
                            if (audioItem != null) {
                                final String str = buildShareText(audioItem);
                                sendIntent = new Intent("android.intent.action.SEND");
                                sendIntent.setType("text/plain");
                                sendIntent.putExtra("android.intent.extra.TEXT",
                                        str.length() != 0 ? str : getString(R.string.com_mivorio_dev27966_app200789_Audio19547_share_track, ThemeHelper.getAppLink(this, themeIndex)));
                            }
                            else {
                                errorMessageId = R.string.com_mivorio_dev27966_app200789_Audio19547_error_no_human;
                            }
                        }
                        else {
                            errorMessageId = R.string.com_mivorio_dev27966_app200789_Audio19547_error_no_playlist;
                        }
                        if (sendIntent != null) {
                            startActivity(sendIntent);
                        }
                        else {
                            Toast.makeText(this, errorMessageId, Toast.LENGTH_LONG).show();
                        }
                    }
                    return true;
                // Group 12 queues a quiet download of a downloadable non-HTML track, through the
                // bound cache service or, when unbound, by starting AudioCacheService with a
                // DOWNLOAD intent and AUTOPLAY false.
                case 12:
                    if (currentPlaylist != null) {
                        final AudioItem audioItem = currentPlaylist.getItem(index);
                        if (audioItem != null && audioItem.isDownloadable() && !audioItem.kind.isHtml()) {
                            if (cacheService != null) {
                                cacheService.downloadQuiet(audioItem.uri);
                            }
                            else {
                                final Intent cacheIntent = new Intent("com.mivorio.dev27966.app200789.AudioCache.action.DOWNLOAD", null,
                                        getApplicationContext(), AudioCacheService.class);
                                cacheIntent.putExtra("com.mivorio.dev27966.app200789.extra.FROM_URI", audioItem.uri);
                                cacheIntent.putExtra("com.mivorio.dev27966.app200789.extra.AUTOPLAY", false);
                                startService(cacheIntent);
                            }
                            return true;
                        }
                    }
                    break;
                // Group 11 downloads a track and then plays it. A PLAY intent for the player,
                // which carries the track index, playlist id, manager prefix, title and a pending
                // intent that reloads the playlist, is wrapped in a PendingIntent and handed to
                // the cache service to fire once the download completes.
                case 11:
                    if (currentPlaylist != null) {
                        final AudioItem audioItem = currentPlaylist.getItem(index);
                        if (audioItem != null && audioItem.isDownloadable() && !audioItem.kind.isHtml()) {
                            // Fresh request codes keep each pending intent distinct, since
                            // PendingIntent matching ignores extras and would otherwise reuse one
                            // from an earlier request.
                            final int requestId = IdGenerator.next();
                            final Playlist playlist = currentPlaylist;
                            final String title = audioItem.title;
                            final Intent playIntent = new Intent("com.mivorio.dev27966.app200789.audio.action.PLAY",
                                    null, this, AudioService.class);
                            playIntent.putExtra("com.mivorio.dev27966.app200789.extra.TRACK_INDEX", index);
                            playIntent.putExtra("com.mivorio.dev27966.app200789.extra.PLAYER_TYPE", 0);
                            if (playlist != null) {
                                playIntent.putExtra("com.mivorio.dev27966.app200789.extra.PLAYLIST_ID", playlist.id);
                            }
                            playIntent.putExtra("com.mivorio.dev27966.app200789.extra.PLAYLIST_MANAGER_PREFIX",
                                    Audio19547_PlaylistManager.actionPrefix());
                            if (title != null && !title.isEmpty()) {
                                playIntent.putExtra("com.mivorio.dev27966.app200789.extra.TITLE", title);
                            }
                            final Intent loadIntent = Audio19547_PlaylistManager.createLoadIntent(this, FILE_NAME);
                            playIntent.putExtra("com.mivorio.dev27966.app200789.extra.PLAYLIST_LOAD_INTENT",
                                    PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));
                            final PendingIntent autoPlayIntent = PendingIntent.getService(this, requestId, playIntent, 0);
                            // The null branch shows the cannot-download message and still consumes
                            // the selection.
                            if (autoPlayIntent != null) {
                                if (cacheService != null) {
                                    cacheService.download(audioItem.uri, false, true, autoPlayIntent);
                                }
                                else {
                                    final Intent cacheIntent = new Intent("com.mivorio.dev27966.app200789.AudioCache.action.DOWNLOAD", null,
                                            getApplicationContext(), AudioCacheService.class);
                                    cacheIntent.putExtra("com.mivorio.dev27966.app200789.extra.FROM_URI", audioItem.uri);
                                    cacheIntent.putExtra("com.mivorio.dev27966.app200789.extra.AUTOPLAY", true);
                                    cacheIntent.putExtra("com.mivorio.dev27966.app200789.extra.AUTOPLAY_INTENT", autoPlayIntent);
                                    startService(cacheIntent);
                                }
                            } else {
                                Toast.makeText(this, R.string.com_mivorio_dev27966_app200789_Audio19547_error_cant_download, Toast.LENGTH_LONG).show();
                                return true;
                            }
                            eventName();
                            getActivityTitleForAnalytics();
                            return true;
                        }
                    }
                    break;
                case 13:
                    // Cancelling works only while the cache service is bound. There is no intent
                    // fallback as there is for downloads.
                    if (currentPlaylist != null && cacheService != null) {
                        final AudioItem audioItem = currentPlaylist.getItem(index);
                        if (audioItem != null) {
                            cacheService.cancelDownload(audioItem.uri);
                            return true;
                        }
                    }
                    break;
                case 19:
                    if (currentPlaylist != null) {
                        final AudioItem audioItem = currentPlaylist.getItem(index);
                        if (audioItem != null) {
                            // Deletion uses the bound service when it exists, and otherwise a
                            // DELETE intent that starts AudioCacheService.
                            if (cacheService != null) {
                                cacheService.deleteItem(audioItem.uri);
                                return true;
                            }
                            final Intent cacheIntent = new Intent("com.mivorio.dev27966.app200789.AudioCache.action.DELETE", null,
                                    getApplicationContext(), AudioCacheService.class);
                            cacheIntent.putExtra("com.mivorio.dev27966.app200789.extra.FROM_URI", audioItem.uri);
                            startService(cacheIntent);
                            return true;
                        }
                    }
                    break;
                case 14:
                case 15:
                    playTrack(index);
                    eventName();
                    getActivityTitleForAnalytics();
                    return true;
                // Pause (group 16) and stop (group 17) act only when the player holds this
                // playlist and the chosen row is its current track. Resetting startOffset and
                // turning off auto-resume keeps the player from restarting on its own.
                case 16:
                    if (audioService != null && currentPlaylist != null &&
                            currentPlaylist.matches(audioService.getPlaylist()) &&
                            currentPlaylist.isCurrentIndex(index)) {
                        audioService.startOffset = 0;
                        audioService.setAutoResume(false);
                        startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                        return true;
                    }
                    break;
                case 17:
                    if (audioService != null && currentPlaylist != null &&
                            currentPlaylist.matches(audioService.getPlaylist()) &&
                            currentPlaylist.isCurrentIndex(index)) {
                        audioService.startOffset = 0;
                        audioService.setAutoResume(false);
                        startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                        return true;
                    }
                    break;
                // Group 18 rewinds a track. For the player's current track it seeks to 0 and
                // clears the stored progress; for any other track it only clears the stored
                // progress, which needs the cache service. The list is redrawn only when something
                // changed.
                case 18:
                    if (audioService != null && currentPlaylist != null) {
                        boolean changed = false;
                        if (currentPlaylist.matches(audioService.getPlaylist()) &&
                                currentPlaylist.isCurrentIndex(index)) {
                            audioService.startOffset = 0;
                            audioService.setAutoResume(false);
                            audioService.seekTo(0);
                            if (cacheService != null) {
                                cacheService.setProgress(currentPlaylist.getKey(index), 0);
                            }
                            changed = true;
                        }
                        else if (cacheService != null) {
                            cacheService.setProgress(currentPlaylist.getKey(index), 0);
                            changed = true;
                        }
                        if (changed) {
                            final RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                                return true;
                            }
                        }
                    }
                    break;
                default:
                    return super.onContextItemSelected(item);
            }
            return true;
        }
        return super.onContextItemSelected(item);
    }

    /**
     * Asks the manager service to load FILE_NAME. The answer comes back as PLAYLIST_LOADED, or as
     * PLAYLIST_NOT_LOADED, which makes PlaylistManagerReceiver fall back to expandPlaylist.
     */
    private void loadPlaylist(long maxAgeMillisecs) {
        final Intent intent = new Intent("com.mivorio.dev27966.app200789.Audio19547.PlaylistManager.action.LOAD", null,
                this, Audio19547_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev27966.app200789.PlaylistManager.extra.FILENAME", FILE_NAME);
        intent.putExtra("com.mivorio.dev27966.app200789.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillisecs);
        startService(intent);
    }

    /**
     * Rebuilds the playlist from the resource arrays through the manager service. An empty
     * skeleton with the saved modes is stored through setLoadedPlaylist before the intent is sent.
     * The manager gets the four array ids and is told to save once done, and PLAYLIST_EXPANDED or
     * ERROR_EXPANDING later stops the spinner started here.
     */
    private void expandPlaylist() {
        final Intent intent = new Intent("com.mivorio.dev27966.app200789.Audio19547.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Audio19547_PlaylistManager.class);
        final Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
        builder.path = "Audio19547/playlist_200789_27966_19547";
        builder.updateMode = Playlist.UpdateMode.AUTOMATIC;
        builder.playlistMode = getPlaylistMode();
        builder.repeatMode = getRepeatMode();
        builder.ownerClassName = getClass().getName();
        Audio19547_PlaylistManager.setLoadedPlaylist(builder.build());
        intent.putExtra("com.mivorio.dev27966.app200789.PlaylistManager.extra.FILES_RES_ID",
                R.array.com_mivorio_dev27966_app200789_Audio19547_files);
        intent.putExtra("com.mivorio.dev27966.app200789.PlaylistManager.extra.TITLES_RES_ID",
                R.array.com_mivorio_dev27966_app200789_Audio19547_titles);
        intent.putExtra("com.mivorio.dev27966.app200789.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.com_mivorio_dev27966_app200789_Audio19547_descriptions);
        intent.putExtra("com.mivorio.dev27966.app200789.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.com_mivorio_dev27966_app200789_Audio19547_types);
        intent.putExtra("com.mivorio.dev27966.app200789.PlaylistManager.extra.FILENAME", FILE_NAME);
        intent.putExtra("com.mivorio.dev27966.app200789.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        startProgress();
    }

// Track information

    private String buildShareText(final AudioItem audioItem) {
        // Builds the share text. With a title the result is "title (album, artist, year)" with
        // empty parts skipped, then a space and the URI when the item has a web link. Without a
        // title it is just the URI. For example, title "Song", no album, artist "Band" and year
        // "1999" give "Song (Band, 1999)". The result is always wrapped in the share_track format
        // string, so a null item yields that string with an empty argument.
        String str = "";
        if (audioItem != null) {
            if (audioItem.title != null && audioItem.title.length() > 0) {
                final String title = audioItem.title;
                final String album = audioItem.album;
                final String artist = audioItem.artist;
                final String year = audioItem.year;
                final boolean hasAlbum = album != null && album.length() > 0;
                final boolean hasArtist = artist != null && artist.length() > 0;
                final boolean hasYear = year != null && year.length() > 0;
                str = title;
                if (hasAlbum || hasArtist || hasYear) {
                    str += " (";
                    if (hasAlbum) {
                        str += album;
                        if (hasArtist) {
                            str += ", " + artist;
                        }
                        if (hasYear) {
                            str += ", " + year;
                        }
                    } else if (hasArtist) {
                        str += artist;
                        if (hasYear) {
                            str += ", " + year;
                        }
                    } else if (hasYear) {
                        str += year;
                    }
                    str += ")";
                }
                if (audioItem.hasWebLink()) {
                    if (str.length() > 0) {
                        str += " ";
                    }
                    str += audioItem.uri;
                }
            }
            else if (audioItem.uri != null && audioItem.uri.length() > 0) {
                str = audioItem.uri;
            }
        }
        return getString(R.string.com_mivorio_dev27966_app200789_Audio19547_share_track, str);
    }

// Utilities

    private static String eventName() {
        // "Audio".toLowerCase() is "audio", so this always returns "audio_event".
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * False for a null URI and for the URI whose last artwork lookup failed. Only then does dialog
     * 3 skip the network lookup.
     */
    private boolean isNewHtml(final String uri) {
        return uri != null && !uri.equals(lastBadHtml);
    }

// Layout

    private void setNowPlaying(String text) {
        // statusText is recorded even when the view is missing, so onSaveInstanceState and
        // refreshPlayerUi still see the last text.
        statusText = text;
        if (nowPlayingView == null) {
            nowPlayingView = findViewById(R.id.com_mivorio_dev27966_app200789_Audio19547_now_playing);
        }
        if (nowPlayingView != null) {
            nowPlayingView.setText(text);
        }
    }

    /**
     * Looks up the position label once, then reuses it. A missing view makes the call a no-op.
     */
    private void setPositionText(String text) {
        if (positionView == null) {
            positionView = findViewById(R.id.com_mivorio_dev27966_app200789_Audio19547_position);
        }
        if (positionView != null) {
            positionView.setText(text);
        }
    }

    /**
     * Same lazy lookup as setPositionText, for the duration label.
     */
    private void setTotalTimeText(String text) {
        if (durationView == null) {
            durationView = findViewById(R.id.com_mivorio_dev27966_app200789_Audio19547_duration);
        }
        if (durationView != null) {
            durationView.setText(text);
        }
    }

    /**
     * Maps RingtoneManager types to display names. Any other value throws, so callers pass only
     * the three TYPE_ constants.
     */
    private String getRingtoneTypeName(final int type) {
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                return getString(R.string.type_ringtone);
            case RingtoneManager.TYPE_NOTIFICATION:
                return getString(R.string.type_notification);
            case RingtoneManager.TYPE_ALARM:
                return getString(R.string.type_alarm);
        }
        throw new IllegalArgumentException("Invalid type: " + type);
    }

// Actions

    @Override
    public void onClick(final View view) {
        // Handles the transport buttons. Play, pause and stop do nothing until the player service
        // is bound, while previous and next fall back to moving the local playlist when the player
        // is not on this playlist.
        if (view == null) {
            return;
        }
        switch (view.getId()) {
            case R.id.com_mivorio_dev27966_app200789_action_audio_primary:
                if (audioService != null) {
                    // The player is given the current playlist before PLAY, so the index refers to
                    // it. Without a playlist, index 0 is sent.
                    audioService.setPlaylist(currentPlaylist);
                    audioService.startOffset = 0;
                    final Intent intent = new Intent(audioService.getPlayAction(), null,
                            this, audioService.getClass());
                    intent.putExtra("com.mivorio.dev27966.app200789.extra.TRACK_INDEX", currentPlaylist != null ? currentPlaylist.getCurrentIndex() : 0);
                    intent.putExtra("com.mivorio.dev27966.app200789.extra.PLAYER_TYPE", 0);
                    startService(intent);
                    eventName();
                    getActivityTitleForAnalytics();
                }
                break;
            case R.id.com_mivorio_dev27966_app200789_action_audio_secondary:
                if (audioService != null) {
                    startService(new Intent(audioService.getPauseAction(), null,
                            this, audioService.getClass()));
                }
                break;
            // The fast_forward id sends the player's stop action, the same as the options-menu
            // entry with that id.
            case R.id.com_mivorio_dev27966_app200789_action_fast_forward:
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null,
                            this, audioService.getClass()));
                }
                break;
            case R.id.com_mivorio_dev27966_app200789_action_audio_clear_playlist:
                // While the player holds this playlist, the player moves back itself. Otherwise
                // only the local current index moves and the list is redrawn, so the highlighted
                // row changes without any playback.
                if (isServicePlayingPlaylist()) {
                    startService(new Intent(audioService.getPreviousAction(), null,
                            this, audioService.getClass()));
                }
                else if (currentPlaylist != null) {
                    currentPlaylist.previous(Playlist.ChangeSource.MANUAL);
                    final RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
                else {
                    Toast.makeText(this, R.string.com_mivorio_dev27966_app200789_Audio19547_error_no_playlist, Toast.LENGTH_LONG).show();
                }
                break;
            case R.id.com_mivorio_dev27966_app200789_action_audio_shuffle:
                // Toggles the mode. SEQUENTIAL becomes SHUFFLE, and any other mode becomes
                // SEQUENTIAL.
                if (getPlaylistMode() == Playlist.PlaylistMode.SEQUENTIAL) {
                    setPlaylistMode(Playlist.PlaylistMode.SHUFFLE, getString(R.string.com_mivorio_dev27966_app200789_Audio19547_action_set_shuffle));
                } else {
                    setPlaylistMode(Playlist.PlaylistMode.SEQUENTIAL, getString(R.string.com_mivorio_dev27966_app200789_Audio19547_action_set_sequential));
                }
                break;
            case R.id.com_mivorio_dev27966_app200789_action_audio_rearrange:
                if (isServicePlayingPlaylist()) {
                    startService(new Intent(audioService.getSkipAction(), null,
                            this, audioService.getClass()));
                }
                else if (currentPlaylist != null) {
                    currentPlaylist.next(Playlist.ChangeSource.MANUAL);
                    final RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
                else {
                    Toast.makeText(this, R.string.com_mivorio_dev27966_app200789_Audio19547_error_no_playlist, Toast.LENGTH_LONG).show();
                }
                break;
            case R.id.com_mivorio_dev27966_app200789_action_audio_repeat:
                // Cycles the repeat mode OFF, ONE_TRACK, ALL_TRACKS, OFF. Each step is persisted
                // and announced with a toast.
                switch (getRepeatMode()) {
                    case OFF:
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.com_mivorio_dev27966_app200789_Audio19547_action_set_repeat_one));
                        break;
                    case ONE_TRACK:
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.com_mivorio_dev27966_app200789_Audio19547_action_set_repeat_all));
                        break;
                    case ALL_TRACKS:
                        setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.com_mivorio_dev27966_app200789_Audio19547_action_set_repeat_none));
                        break;
                }
                break;
        }
    }

    /**
     * Ends a lookup. The pending fields are cleared first, so the playlist receivers will not
     * reopen the wait dialog. The dialog work is posted to handler, which was created with the
     * activity and so runs on its thread.
     */
    void showTrackInfo(final AudioItem item,
                       final AudioResult result) {
        pendingTask = null;
        pendingInfoItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                public void run() {
                    // removeDialog discards the wait dialog instead of hiding it, so the next
                    // showDialog(3) builds a new one and onPrepareDialog runs a new lookup.
                    removeDialog(3);
                    setTrackInfo(item, result);
                    // A new info dialog starts at the top. Only a restored dialog reuses the saved
                    // scroll offset.
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                    isNewHtml(item.uri);
                }});
        }
    }

    /**
     * Fills the dialog fields from the item and an optional lookup result. For a non-empty result
     * the title becomes the item title, two line separators and the result's title; for example
     * "Intro" and "Live" give "Intro", a blank line, then "Live". The detail block then gets five
     * lines, each from a format resource with one or two numeric result fields. Artist, album and
     * year are always cleared, so onPrepareDialog hides those rows.
     */
    private void setTrackInfo(final AudioItem item, final AudioResult result) {
        String shoutcast;
        if (result != null && result != AudioResult.empty()) {
            final String eol = System.getProperty("line.separator");
            trackTitle = result.getTitle().length() > 0 ? item.title + eol + eol + result.getTitle() : item.title;
            // A non-zero variableBitrate picks the first prefix resource and zero picks the
            // second.
            shoutcast = getString(result.variableBitrate != 0 ? R.string.com_mivorio_dev27966_app200789_Audio19547_metadata_prefix_id3v1 : R.string.com_mivorio_dev27966_app200789_Audio19547_metadata_prefix_id3v2)
                    + eol
                    + getString(R.string.com_mivorio_dev27966_app200789_Audio19547_metadata_header_icy,
                            Integer.valueOf(result.channels), Integer.valueOf(result.sampleRate))
                    + eol
                    + getString(R.string.com_mivorio_dev27966_app200789_Audio19547_metadata_genre, Integer.valueOf(result.bitrate))
                    + eol
                    + getString(R.string.com_mivorio_dev27966_app200789_Audio19547_metadata_url, Integer.valueOf(result.version))
                    + eol
                    + getString(R.string.com_mivorio_dev27966_app200789_Audio19547_metadata_audio_info, Integer.valueOf(result.frameCount));
        } else {
            trackTitle = item.title;
            shoutcast = "";
        }
        trackShoutcast = shoutcast;
        trackArtist = "";
        trackAlbum = "";
        trackYear = "";
        trackDescription = item.description;
    }

    /**
     * Playlist and repeat modes live in this named file. The scroll position uses the screen's own
     * getPreferences file instead.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences("com.mivorio.dev27966.app200789.AudioActivity", MODE_PRIVATE);
    }

    /**
     * Stores currentPlaylist through setLoadedPlaylist and asks the manager to write it to
     * FILE_NAME. The PLAYLIST_SAVED reply is received but needs no action.
     */
    private void savePlaylist() {
        final Intent intent = new Intent("com.mivorio.dev27966.app200789.Audio19547.PlaylistManager.action.SAVE", null, this,
                Audio19547_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev27966.app200789.PlaylistManager.extra.FILENAME", FILE_NAME);
        Audio19547_PlaylistManager.setLoadedPlaylist(currentPlaylist);
        startService(intent);
    }

    /**
     * Reads the mode from preferences, with SEQUENTIAL as the default. valueOf throws on an
     * unknown stored name. The fallbacks to the playlist, the player and SEQUENTIAL are reached
     * only when the preferences object is null.
     */
    private Playlist.PlaylistMode getPlaylistMode() {
        Playlist.PlaylistMode mode = null;
        final SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            mode = Playlist.PlaylistMode.valueOf(prefs.getString("PLAYLIST_MODE",
                    Playlist.PlaylistMode.SEQUENTIAL.name()));
        }
        if (mode == null) {
            if (currentPlaylist != null) {
                mode = currentPlaylist.playlistMode;
            } else if (audioService != null) {
                mode = audioService.getPlaylistMode();
            } else {
                mode = Playlist.PlaylistMode.SEQUENTIAL;
            }
        }
        return mode;
    }

    /**
     * Applies the mode to the local playlist and to the player's playlist, updates the button,
     * commits the preference and shows the optional message.
     */
    private void setPlaylistMode(Playlist.PlaylistMode mode, String message) {
        if (currentPlaylist != null) {
            currentPlaylist.playlistMode = mode;
            if (mode == Playlist.PlaylistMode.SHUFFLE) {
                currentPlaylist.shuffle();
            }
        }
        Playlist playlist = audioService != null ? audioService.getPlaylist() : null;
        if (playlist != null) {
            playlist.playlistMode = mode;
            // The player's playlist can be the very object held in currentPlaylist, which was just
            // shuffled. hasSameOrder then holds, so it is not shuffled a second time, while a
            // separate copy gets its own shuffle.
            if (mode == Playlist.PlaylistMode.SHUFFLE &&
                (currentPlaylist != null ? !playlist.hasSameOrder(currentPlaylist) : true)) {
                playlist.shuffle();
            }
        }
        updateShuffleButton(mode);
        final SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            final SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(
                        "PLAYLIST_MODE", mode.name());
                // commit writes synchronously, so getPlaylistMode sees the new value at once.
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Mirrors getPlaylistMode, with OFF as the default. The fallbacks apply only when the
     * preferences object is null.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode mode = null;
        final SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            mode = Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE",
                    Playlist.RepeatMode.OFF.name()));
        }
        if (mode == null) {
            if (currentPlaylist != null) {
                mode = currentPlaylist.repeatMode;
            } else if (audioService != null) {
                mode = audioService.getRepeatMode();
            } else {
                mode = Playlist.RepeatMode.OFF;
            }
        }
        return mode;
    }

    /**
     * The player receives the mode through its setter and the local playlist through its field, so
     * both follow the same mode even when they are separate objects.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (currentPlaylist != null) {
            currentPlaylist.repeatMode = mode;
        }
        updateRepeatButton(mode);
        final SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            final SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Handles request 50, the return from the system write-settings screen. The result code is not
     * trusted; canWriteSettings is checked again, and on success the stored request continues
     * through requestRingtone, which may still ask for storage permission.
     */
    @Override
    protected void onActivityResult(final int requestCode,
                                    final int resultCode, final Intent data) {
        switch (requestCode) {
            case 50:
                if (canWriteSettings()) {
                    if (pendingRingtoneType != -1 && pendingTrackIndex != -1) {
                        requestRingtone(pendingRingtoneType, pendingTrackIndex);
                    }
                }
                else {
                    pendingRingtoneType = -1;
                    pendingTrackIndex = -1;
                }
                break;
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }


    /**
     * Builds dialog 2, the track info, and dialog 3, the lookup wait dialog. Each is filled or
     * started in onPrepareDialog when shown.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {
            case 2:
                // The inflated view is kept so onPrepareDialog can fill it and onSaveInstanceState
                // can read its scroll offset.
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.com_mivorio_dev27966_app200789_audio_dialog_track_info, null);
                dialog = new AlertDialog.Builder(this)
                        .setTitle(R.string.com_mivorio_dev27966_app200789_Audio19547_dialog_metadata_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {
                                // Both OK and cancel clear showingTrackInfo, so a closed dialog is
                                // not restored after recreation.
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            public void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
                break;
            case 3:
                final ProgressDialog waitDialog = new ProgressDialog(this);
                waitDialog.setMessage(getString(R.string.com_mivorio_dev27966_app200789_Audio19547_metadata_checking));
                waitDialog.setIndeterminate(true);
                waitDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    public void onCancel(DialogInterface dialog) {
                        // Cancelling the wait dialog stops only a running lookup. The dialog is
                        // then removed so a later showDialog(3) starts fresh.
                        if (pendingTask != null) {
                            pendingTask.cancel(true);
                            pendingTask = null;
                            pendingInfoItem = null;
                            removeDialog(3);
                        }
                    }
                });
                dialog = waitDialog;
                break;
            default:
                dialog = super.onCreateDialog(id);
                break;
        }
        return dialog;
    }

    /**
     * The share item is pinned as an action when enabled. The refresh item is kept only for
     * expandable playlists, and its reference lets startProgress spin it.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.com_mivorio_dev27966_app200789_audio, menu);
        if (showShareAction) {
            final MenuItem shareItem = menu.findItem(R.id.com_mivorio_dev27966_app200789_action_share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareItem != null) {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_24dp);
                }
            }
        }
        else {
            menu.removeItem(R.id.com_mivorio_dev27966_app200789_action_share);
        }
        if (needRefreshAction) {
            refreshItem = menu.findItem(R.id.com_mivorio_dev27966_app200789_action_refresh);
            // Replays a spinner request made before this menu existed.
            if (startProgressPending) {
                startProgress();
            }
        }
        else {
            refreshItem = null;
            menu.removeItem(R.id.com_mivorio_dev27966_app200789_action_refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, true);
    }

    /**
     * Cancels an unfinished lookup and drops the player reference, so later callbacks see no
     * service. Unbinding has already happened in onStop.
     */
    @Override
    protected void onDestroy() {
        if (pendingTask != null) {
            pendingTask.cancel(true);
            pendingTask = null;
        }
        pendingInfoItem = null;
        audioService = null;
        super.onDestroy();
    }

    /**
     * found marks the items handled here. Anything else goes to the base class.
     */
    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        boolean found = false;
        switch (item.getItemId()) {
            // This entry only shows a message.
            case R.id.com_mivorio_dev27966_app200789_action_now_playing:
                Toast.makeText(this, R.string.com_mivorio_dev27966_app200789_Audio19547_message_wating_for_user, Toast.LENGTH_LONG).show();
                found = true;
                break;
            case R.id.com_mivorio_dev27966_app200789_action_fast_forward:
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null,
                            this, audioService.getClass()));
                }
                found = true;
                break;
            case R.id.com_mivorio_dev27966_app200789_action_shuffle:
                setPlaylistMode(Playlist.PlaylistMode.SHUFFLE, null);
                break;
            case R.id.com_mivorio_dev27966_app200789_action_sequential:
                setPlaylistMode(Playlist.PlaylistMode.SEQUENTIAL, null);
                break;
            case R.id.com_mivorio_dev27966_app200789_action_repeat_one:
                // Repeat entries take effect only while a playlist is loaded.
                if (currentPlaylist != null) {
                    found = true;
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                }
                break;
            case R.id.com_mivorio_dev27966_app200789_action_repeat_all:
                if (currentPlaylist != null) {
                    found = true;
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                }
                break;
            case R.id.com_mivorio_dev27966_app200789_action_repeat_off:
                if (currentPlaylist != null) {
                    found = true;
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                }
                break;
            case R.id.com_mivorio_dev27966_app200789_action_share:
                String text = "";
                // With a prepared player the text comes from its now-playing line, skipped when it
                // is the "nothing playing" placeholder, and the URI is appended for web links.
                // Otherwise it is built from the local current item, and if still empty the
                // app-link text is shared.
                if (audioService != null && audioService.isPrepared()) {
                    final String nowPlayingText = audioService.getNowPlayingText();
                    if (nowPlayingText != null && nowPlayingText.length() > 0 &&
                            !nowPlayingText.equals(getString(R.string.com_mivorio_dev27966_app200789_Audio19547_dialog_nothing_playing))) {
                        text = getString(R.string.com_mivorio_dev27966_app200789_Audio19547_share_track, nowPlayingText);
                    }
                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null && currentItem.hasWebLink()) {
                        if (text.length() > 0) {
                            text += " ";
                        }
                        text += currentItem.uri;
                    }
                }
                else {
                    if (currentPlaylist != null && currentPlaylist.getCurrentIndex() != -1) {
                        text = buildShareText(currentPlaylist.getCurrentItem());
                    }
                }
                final Intent sendIntent = new Intent("android.intent.action.SEND");
                sendIntent.setType("text/plain");
                sendIntent.putExtra("android.intent.extra.TEXT",
                        text.length() != 0 ? text : getString(R.string.com_mivorio_dev27966_app200789_Audio19547_share_track, ThemeHelper.getAppLink(this, themeIndex)));
                startActivity(sendIntent);
                found = true;
                break;
            case R.id.com_mivorio_dev27966_app200789_action_refresh:
                // store scroll position
                savePreferences();
                expandPlaylist();
                eventName();
                getActivityTitleForAnalytics();
                found = true;
                break;
        }
        if (!found) {
            if (super.onOptionsItemSelected(item)) {
                return true;
            }
        }
        return found;
    }

    /**
     * Stores the first fully visible row, -1 for an empty list becoming 0, plus the playlist's
     * player state and current track. refreshList scrolls back to "listIndex".
     */
    private void savePreferences() {
        if (layoutManager != null) {
            int index = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (index == -1) {
                index = 0;
            }
            final SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                final SharedPreferences.Editor edit = prefs.edit();
                if (edit != null) {
                    edit.putInt("listIndex", index);
                    if (currentPlaylist != null) {
                        edit.putString("playerState", currentPlaylist.playerState.name());
                        edit.putInt("currentTrack", currentPlaylist.getCurrentIndex());
                    }
                    edit.commit();
                }
            }
        }
    }

    /**
     * The list position is saved on every pause, and the retained-instance flag is cleared.
     */
    @Override
    protected void onPause() {
        super.onPause();
        savePreferences();
        retainingInstance = false;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        // Fills dialog 2 from the fields. In each section the title, the separator and the value
        // are shown together only when the value is non-empty, and all three are hidden otherwise.
        switch (id) {
            case 2:
                if (showingTrackInfo && trackInfoView != null) {
                    TextView titleView = trackInfoView.findViewById(R.id.com_mivorio_dev27966_app200789_action_track_info_title);
                    if (titleView != null) {
                        // An empty or null title shows the untitled placeholder.
                        titleView.setText(trackTitle != null && trackTitle.length() > 0 ? trackTitle :
                                getString(R.string.com_mivorio_dev27966_app200789_Audio19547_dialog_metadata_untitled));
                    }
                    {
                        final View albumTitleView = trackInfoView.findViewById(R.id.com_mivorio_dev27966_app200789_action_track_album_title);
                        final View albumTitleSeparatorView = trackInfoView.findViewById(R.id.com_mivorio_dev27966_app200789_action_track_album_title_separator);
                        final TextView albumView = trackInfoView.findViewById(R.id.com_mivorio_dev27966_app200789_action_track_album);
                        if (trackAlbum != null && trackAlbum.length() > 0) {
                            if (albumTitleView != null) {
                                albumTitleView.setVisibility(View.VISIBLE);
                            }
                            if (albumTitleSeparatorView != null) {
                                albumTitleSeparatorView.setVisibility(View.VISIBLE);
                            }
                            if (albumView != null) {
                                albumView.setText(trackAlbum);
                                albumView.setVisibility(View.VISIBLE);
                            }
                        } else {
                            if (albumTitleView != null) {
                                albumTitleView.setVisibility(View.GONE);
                            }
                            if (albumTitleSeparatorView != null) {
                                albumTitleSeparatorView.setVisibility(View.GONE);
                            }
                            if (albumView != null) {
                                albumView.setVisibility(View.GONE);
                            }
                        }
                    }
                    {
                        final View artistTitleView = trackInfoView.findViewById(R.id.com_mivorio_dev27966_app200789_action_track_artist_title);
                        final View artistTitleSeparatorView = trackInfoView.findViewById(R.id.com_mivorio_dev27966_app200789_action_track_artist_title_separator);
                        final TextView artistView = trackInfoView.findViewById(R.id.com_mivorio_dev27966_app200789_action_track_artist);
                        if (trackArtist != null && trackArtist.length() > 0) {
                            if (artistTitleView != null) {
                                artistTitleView.setVisibility(View.VISIBLE);
                            }
                            if (artistTitleSeparatorView != null) {
                                artistTitleSeparatorView.setVisibility(View.VISIBLE);
                            }
                            if (artistView != null) {
                                artistView.setText(trackArtist);
                                artistView.setVisibility(View.VISIBLE);
                            }
                        } else {
                            if (artistTitleView != null) {
                                artistTitleView.setVisibility(View.GONE);
                            }
                            if (artistTitleSeparatorView != null) {
                                artistTitleSeparatorView.setVisibility(View.GONE);
                            }
                            if (artistView != null) {
                                artistView.setVisibility(View.GONE);
                            }
                        }
                    }
                    {
                        final View yearTitleView = trackInfoView.findViewById(R.id.com_mivorio_dev27966_app200789_action_track_year_title);
                        final View yearTitleSeparatorView = trackInfoView.findViewById(R.id.com_mivorio_dev27966_app200789_action_track_year_title_separator);
                        final TextView yearView = trackInfoView.findViewById(R.id.com_mivorio_dev27966_app200789_action_track_year);
                        if (trackYear != null && trackYear.length() > 0) {
                            if (yearTitleView != null) {
                                yearTitleView.setVisibility(View.VISIBLE);
                            }
                            if (yearTitleSeparatorView != null) {
                                yearTitleSeparatorView.setVisibility(View.VISIBLE);
                            }
                            if (yearView != null) {
                                yearView.setText(trackYear);
                                yearView.setVisibility(View.VISIBLE);
                            }
                        } else {
                            if (yearTitleView != null) {
                                yearTitleView.setVisibility(View.GONE);
                            }
                            if (yearTitleSeparatorView != null) {
                                yearTitleSeparatorView.setVisibility(View.GONE);
                            }
                            if (yearView != null) {
                                yearView.setVisibility(View.GONE);
                            }
                        }
                    }
                    {
                        final View shoutcastTitleView = trackInfoView.findViewById(R.id.com_mivorio_dev27966_app200789_action_track_name_title);
                        final View shoutcastTitleSeparatorView = trackInfoView.findViewById(R.id.com_mivorio_dev27966_app200789_action_track_shoutcast_title_separator);
                        final TextView textView = trackInfoView.findViewById(R.id.com_mivorio_dev27966_app200789_action_track_shoutcast);
                        if (trackShoutcast != null && trackShoutcast.length() > 0) {
                            if (shoutcastTitleView != null) {
                                shoutcastTitleView.setVisibility(View.VISIBLE);
                            }
                            if (shoutcastTitleSeparatorView != null) {
                                shoutcastTitleSeparatorView.setVisibility(View.VISIBLE);
                            }
                            if (textView != null) {
                                textView.setText(trackShoutcast);
                                textView.setVisibility(View.VISIBLE);
                            }
                        } else {
                            if (shoutcastTitleView != null) {
                                shoutcastTitleView.setVisibility(View.GONE);
                            }
                            if (shoutcastTitleSeparatorView != null) {
                                shoutcastTitleSeparatorView.setVisibility(View.GONE);
                            }
                            if (textView != null) {
                                textView.setVisibility(View.GONE);
                            }
                        }
                    }
                    {
                        final View descriptionTitleView = trackInfoView.findViewById(R.id.com_mivorio_dev27966_app200789_action_track_description_title);
                        final View descriptionTitleSeparatorView = trackInfoView.findViewById(R.id.com_mivorio_dev27966_app200789_action_track_description_title_separator);
                        final TextView textView = trackInfoView.findViewById(R.id.com_mivorio_dev27966_app200789_action_track_description);
                        if (trackDescription != null && trackDescription.length() > 0) {
                            if (descriptionTitleView != null) {
                                descriptionTitleView.setVisibility(View.VISIBLE);
                            }
                            if (descriptionTitleSeparatorView != null) {
                                descriptionTitleSeparatorView.setVisibility(View.VISIBLE);
                            }
                            if (textView != null) {
                                textView.setText(trackDescription);
                                textView.setVisibility(View.VISIBLE);
                                final ScrollView scrollView = trackInfoView.findViewById(R.id.com_mivorio_dev27966_app200789_action_track_info_scrollview);
                                if (scrollView != null) {
                                    // Posted so the scroll runs after the dialog's views are laid
                                    // out and its range is known. It uses the restored or freshly
                                    // reset trackInfoScrollY.
                                    scrollView.post(new Runnable() {
                                        public void run() {
                                            scrollView.scrollTo(0, trackInfoScrollY);
                                        }
                                    });
                                }
                            }
                        } else {
                            if (descriptionTitleView != null) {
                                descriptionTitleView.setVisibility(View.GONE);
                            }
                            if (descriptionTitleSeparatorView != null) {
                                descriptionTitleSeparatorView.setVisibility(View.GONE);
                            }
                            if (textView != null) {
                                textView.setVisibility(View.GONE);
                            }
                        }
                    }
                }
                break;
            case 3:
                // Starts the lookup for dialog 3. HTML items use an artwork task unless their URI
                // failed before; assets use a duration task on the asset file; everything else
                // uses a metadata task. Every path ends in showTrackInfo or returns early.
                final AudioItem infoItem = pendingInfoItem;
                if (infoItem != null) {
                    if (infoItem.kind.isHtml()) {
                        if (isNewHtml(infoItem.uri)) {
                            pendingInfoItem = infoItem;
                            final ArtworkTask artworkTask = new ArtworkTask(new AudioResultListener() {
                                @Override
                                public void onAudioResult(AudioResult result) {
                                    // A null or empty artwork result marks the URI as failed, so
                                    // the next request for it skips the network.
                                    if (result == null || result == AudioResult.empty()) {
                                        lastBadHtml = infoItem.uri;
                                    }
                                    showTrackInfo(infoItem, result);
                                }
                            });
                            pendingTask = artworkTask;
                            artworkTask.execute(new String[]{infoItem.uri});
                            return;
                        }
                        showTrackInfo(infoItem, AudioResult.empty());
                        return;
                    }
                    pendingInfoItem = infoItem;
                    final AudioResultListener listener = new AudioResultListener() {
                        @Override
                        public void onAudioResult(AudioResult result) {
                            showTrackInfo(infoItem, result);
                        }
                    };
                    // Assets need currentPlaylist.folder to build their path, so they cannot start
                    // without a playlist.
                    if (infoItem.isAsset()) {
                        // Restored before the playlist has loaded: the lookup waits for it.
                        if (currentPlaylist == null) {
                            // pendingTask stays null here, and the playlist receivers reopen
                            // dialog 3 once the playlist arrives.
                            return;
                        }
                        final AssetDurationTask durationTask = new AssetDurationTask(listener);
                        pendingTask = durationTask;
                        try {
                            // The folder is prefixed when it is set. For example, folder "tracks"
                            // and URI "a.mp3" open "tracks/a.mp3", and an empty folder opens
                            // "a.mp3".
                            final String trackPath = currentPlaylist.folder != null && !"".equals(currentPlaylist.folder) ?
                                    (currentPlaylist.folder + "/" + infoItem.uri) :
                                    infoItem.uri;
                            durationTask.execute(new AssetFileDescriptor[]{getAssets().openFd(trackPath)});
                            return;
                        }
                        catch (IOException e) {
                            e.printStackTrace();
                            pendingTask = null;
                            pendingInfoItem = null;
                            if (handler != null) {
                                handler.post(new Runnable() {
                                    public void run() {
                                        showTrackInfo(infoItem, AudioResult.empty());
                                    }
                                });
                            }
                            return;
                        }
                    }
                    final MetadataTask metadataTask = new MetadataTask(listener);
                    pendingTask = metadataTask;
                    metadataTask.execute(new String[]{infoItem.uri});
                    return;
                }
                // No item to look up, so the wait dialog is removed on a later message rather than
                // from inside its own prepare call.
                if (handler != null) {
                    handler.post(new Runnable() {
                        public void run() {
                            removeDialog(3);
                        }
                    });
                }
                break;
        }
    }

    /**
     * Checks the submenu items that match the stored playlist mode and repeat mode each time the
     * menu opens.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        {
            final MenuItem item = menu.findItem(R.id.com_mivorio_dev27966_app200789_action_shuffle_on_or_off);
            if (item != null) {
                final SubMenu subMenu = item.getSubMenu();
                if (subMenu != null) {
                    final MenuItem modeItem = subMenu.findItem(
                            (getPlaylistMode() == Playlist.PlaylistMode.SEQUENTIAL) ?
                                    R.id.com_mivorio_dev27966_app200789_action_sequential :
                                    R.id.com_mivorio_dev27966_app200789_action_shuffle);
                    if (modeItem != null) {
                        modeItem.setChecked(true);
                    }
                }
            }
        }
        {
            final MenuItem item = menu.findItem(R.id.com_mivorio_dev27966_app200789_action_repeat);
            if (item != null) {
                final SubMenu subMenu = item.getSubMenu();
                if (subMenu != null) {
                    int menuId;
                    switch (getRepeatMode()) {
                        // An unexpected repeat mode falls through to OFF.
                        default:
                        case OFF:
                            menuId = R.id.com_mivorio_dev27966_app200789_action_repeat_off;
                            break;
                        case ONE_TRACK:
                            menuId = R.id.com_mivorio_dev27966_app200789_action_repeat_one;
                            break;
                        case ALL_TRACKS:
                            menuId = R.id.com_mivorio_dev27966_app200789_action_repeat_all;
                            break;
                    }
                    final MenuItem modeItem = subMenu.findItem(menuId);
                    if (modeItem != null) {
                        modeItem.setChecked(true);
                    }
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Request codes 1 to 3 equal the ringtone type that requestRingtone passes when asking for
     * storage permission. A grant sets that ringtone for pendingTrackIndex. The pending fields are
     * cleared on every path, whether granted, denied or unrelated.
     */
    @Override
    public void onRequestPermissionsResult(
            final int requestCode, final String[] permissions, final int[] grantResults) {
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {       // Permission was granted.
                    setRingtone(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {       // Permission was granted.
                    setRingtone(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {       // Permission was granted.
                    setRingtone(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
        pendingRingtoneType = -1;
        pendingTrackIndex = -1;
    }

    /**
     * On return from the background, an expandable playlist is synced with the manager's state: an
     * expanded one is expanded again, and a saved one is loaded with the 24-hour maximum age.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdHelper.reset();
            final PlaylistStatus status = Audio19547_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            }
            else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(86400000L);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    /**
     * Marks that the framework is keeping a non-config instance across this recreation.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Writes the keys that onCreate reads back. The scroll offset is captured only while the info
     * dialog is shown; otherwise no offset is written and onCreate falls back to 0.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (pendingInfoItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingInfoItem);
        }
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo",
                showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null) {
            final View scrollView = trackInfoView.findViewById(R.id.com_mivorio_dev27966_app200789_action_track_info_scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt("TrackInfoScrollY",
                        trackInfoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", trackTitle);
        outState.putString("TrackInfoAlbum", trackAlbum);
        outState.putString("TrackInfoArtist", trackArtist);
        outState.putString("TrackInfoYear", trackYear);
        outState.putString("TrackInfoShoutcast", trackShoutcast);
        outState.putString("TrackInfoDescription", trackDescription);
        outState.putBoolean("StartProgressWhenActionReady", startProgressPending);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable",
                playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    /**
     * Binds the player service if it is neither bound nor binding, binds the cache service, and
     * registers the three receivers. Each receiver is created at most once per start, because
     * onStop nulls it. refreshPlayerUi runs now and again when the connection arrives.
     */
    @Override
    protected void onStart() {
        super.onStart();
        playerType = PodcastPreferences.getPlayerType(this);
        if (!serviceBound && !serviceBinding) {
            serviceBinding = true;
            final Intent intent = new Intent("com.mivorio.dev27966.app200789.audio.action.START", null,
                    this, AudioService.class);
            intent.putExtra("com.mivorio.dev27966.app200789.extra.PLAYER_TYPE", 0);
            // The START intent is only the binding key. Playback starts later through startService
            // calls.
            bindService(intent, playerConnection, BIND_AUTO_CREATE);
        }
        // The cache service is bound on every start. onStop unbinds it when cacheBound is set.
        bindService(new Intent(this, AudioCacheService.class), cacheConnection, BIND_AUTO_CREATE);
        if (audioReceiver == null) {
            final IntentFilter audioFilter = new IntentFilter("com.mivorio.dev27966.app200789.broadcast.STATE_CHANGED");
            audioFilter.addAction("com.mivorio.dev27966.app200789.broadcast.NOW_PLAYING_TEXT_CHANGED");
            audioFilter.addAction("com.mivorio.dev27966.app200789.broadcast.POSITION_CHANGED");
            audioFilter.addAction("com.mivorio.dev27966.app200789.broadcast.TRACK_CHANGED");
            audioFilter.addAction("com.mivorio.dev27966.app200789.broadcast.ERROR");
            audioFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null) {
                receiverRegistrar.registerReceiver(audioReceiver, audioFilter);
            }
        }
        if (ringtoneReceiver == null) {
            final IntentFilter ringtoneFilter = new IntentFilter("com.mivorio.dev27966.app200789.SetRingtoneService.RINGTONE_SET");
            ringtoneFilter.addAction("com.mivorio.dev27966.app200789.SetRingtoneService.ERROR");
            ringtoneFilter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                receiverRegistrar.registerReceiver(ringtoneReceiver, ringtoneFilter);
            }
        }
        if (playlistReceiver == null) {
            final IntentFilter playlistFilter = new IntentFilter("com.mivorio.dev27966.app200789.Audio19547.PlaylistManager.broadcast.PLAYLIST_LOADED");
            playlistFilter.addAction("com.mivorio.dev27966.app200789.Audio19547.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            playlistFilter.addAction("com.mivorio.dev27966.app200789.Audio19547.PlaylistManager.broadcast.PLAYLIST_SAVED");
            playlistFilter.addAction("com.mivorio.dev27966.app200789.Audio19547.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            playlistFilter.addAction("com.mivorio.dev27966.app200789.Audio19547.PlaylistManager.broadcast.ERROR");
            playlistFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                receiverRegistrar.registerReceiver(playlistReceiver, playlistFilter);
            }
        }
        refreshPlayerUi();
   }

    /**
     * Saves an expandable playlist unless the manager is already saving or expanding it, cancels
     * the cache sync, unbinds both services, unregisters the receivers and stops the spinner.
     */
    @Override
    protected void onStop() {
        super.onStop();
        if (playlistExpandable && !Audio19547_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }
        if (serviceBound) {
            unbindService(playerConnection);
            serviceBound = false;
            serviceBinding = false;
        }
        if (cacheBound) {
            unbindService(cacheConnection);
            cacheBound = false;
        }
        if (audioReceiver != null) {
            receiverRegistrar.unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }
        if (ringtoneReceiver != null) {
            receiverRegistrar.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        if (playlistReceiver != null) {
            receiverRegistrar.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }
        // Dropping these views makes the next refresh look them up again. A null seekBar also ends
        // the progressUpdater loop.
        nowPlayingView = null;
        seekBar = null;
        stopProgress();
    }

    @Override
    protected void onUserLeaveHint() {
    }

// Player instance management

    // Connection to Service

    private ServiceConnection playerConnection = new ServiceConnection() {
        // binder must be a ServiceBinder, and the player is taken from its service holder. The UI
        // is refreshed first, then the player and the screen settle on one playlist, then any
        // pending auto-play runs, and finally the mode buttons are drawn.
        public void onServiceConnected(ComponentName className, IBinder binder) {
            audioService = (AudioService) ((ServiceBinder) binder).service.get();
            serviceBound = true;
            refreshPlayerUi();
            if (audioService != null) {
                if (isServicePlayingPlaylist()) {
                    if (audioService.getState() == AudioService.State.Paused) {
                        if (blinkTimer != null) {
                            blinkTimer.start();
                        }
                    }
                }
            }
            if (currentPlaylist != null && audioService != null) {
                Playlist playlist = audioService.getPlaylist();
                // An empty player takes this screen's playlist. A matching one is adopted as
                // currentPlaylist so the list follows the player's index and state. An unrelated
                // playlist is left playing.
                if (playlist == null || playlist.size() == 0) {
                    audioService.setPlaylist(currentPlaylist);
                    audioService.startOffset = 0;
                    audioService.setAutoResume(false);
                }
                else {
                    if (currentPlaylist.matches(playlist)) {
                        currentPlaylist = playlist;
                        audioService.startOffset = 0;
                        audioService.setAutoResume(false);
                        final PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(playlist);
                        }
                    }
                }
                // A requested track wins over the refresh default of track 0, and either request
                // is cleared once used.
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    refreshPending = false;
                }
                else if (refreshPending) {
                    playTrack(0);
                    refreshPending = false;
                }
            }
            updateShuffleButton(getPlaylistMode());
            updateRepeatButton(getRepeatMode());
        }

        // Only the bound flag is cleared. audioService keeps its reference until onDestroy.
        public void onServiceDisconnected(final ComponentName className) {
            serviceBound = false;
        }
    };

    // Blinks the position text while paused
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
        // Each tick flips the position label between visible and invisible. The timer starts on
        // pause, and stopBlink stops it and leaves the label visible.
        public void run() {
            if (positionView != null) {
                if (blinkOn) {
                    positionView.setVisibility(View.VISIBLE);
                } else {
                    positionView.setVisibility(View.INVISIBLE);
                }
                blinkOn = !blinkOn;
            }
        }
    });

    /**
     * True when the service holds this screen's playlist (by matches), whatever its play state.
     */
    private boolean isServicePlayingPlaylist() {
        // False whenever the player or the local playlist is missing.
        return (audioService != null && currentPlaylist != null &&
                currentPlaylist.matches(audioService.getPlaylist()));
    }

    /**
     * Before API 23 (M) there is no runtime grant for writing system settings, so the check
     * passes.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        }
        return true;
    }

    /**
     * Two states. When the player holds this playlist, the seek bar is enabled and synced to the
     * player's duration and position, and the time labels and buttons follow. Otherwise every
     * control is reset to "0:00" and the "nothing playing" text.
     */
    private void refreshPlayerUi() {
        seekBar = findViewById(R.id.com_mivorio_dev27966_app200789_Audio19547_seek_bar);
        if (seekBar != null) {
            if (audioService != null && isServicePlayingPlaylist()) {
                seekBar.setEnabled(true);
                if (audioService.isPrepared()) {
                    seekBar.setMax(audioService.getDuration());
                    // The player's text replaces the status only when the view was dropped or the
                    // status is missing or the placeholder. playTrack nulls nowPlayingView for
                    // exactly this reason.
                    if (nowPlayingView == null || (statusText == null || statusText.equals(getString(R.string.com_mivorio_dev27966_app200789_Audio19547_dialog_nothing_playing)))) {
                        setNowPlaying(audioService.getNowPlayingText());
                    }
                    final int position = audioService.getPosition();
                    String timeText;
                    // -1 from the player means no position yet and is shown as 0 and "0:00".
                    if (position != -1) {
                        seekBar.setProgress(position);
                        timeText = TimeFormatter.format(position);
                    }
                    else {
                        seekBar.setProgress(0);
                        timeText = "0:00";
                    }
                    setPositionText(timeText);
                    final int duration = audioService.getDuration();
                    timeText = duration != -1 ? TimeFormatter.format(duration) : "0:00";
                    setTotalTimeText(timeText);
                    if (audioService.isPlaying()) {
                        // progressUpdater is started only while playing, and it keeps rescheduling
                        // itself.
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                }
                else {
                    seekBar.setProgress(0);
                }
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    // Only drags by the user seek, and only on this screen's playlist. The label
                    // follows the thumb either way.
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        if (fromUser && audioService != null) {
                            if (isServicePlayingPlaylist()) {
                                audioService.seekTo(progress);
                            }
                            setPositionText(TimeFormatter.format(progress));
                        }
                    }

                    public void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    public void onStopTrackingTouch(SeekBar seekBar) {
                    }
                });
                updateControls(audioService.isPlaying());
            } else {
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updateControls(false);
                setPositionText("0:00");
                setTotalTimeText("0:00");
                setNowPlaying(getString(R.string.com_mivorio_dev27966_app200789_Audio19547_dialog_nothing_playing));
                stopBlink();
                final RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Exactly one of play and pause is visible. Pause shows only when playback is running on this
     * screen's playlist.
     */
    private void updateControls(boolean playing) {
        final boolean loaded = playing && isServicePlayingPlaylist();
        if (playButton == null) {
            playButton = findViewById(R.id.com_mivorio_dev27966_app200789_action_audio_primary);
        }
        if (playButton != null) {
            if (loaded) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = findViewById(R.id.com_mivorio_dev27966_app200789_action_audio_secondary);
        }
        if (pauseButton != null) {
            if (loaded) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    private Runnable progressUpdater = new Runnable() {
        // Ticks every 1000 ms while the player is playing. It stops after the first tick that
        // finds playback paused or stopped, and when onStop has nulled seekBar.
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    final int position = audioService.getPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setPositionText(TimeFormatter.format(position));
                    }
                    else {
                        seekBar.setProgress(position);
                        setPositionText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                }
            }
        }
    };

    /**
     * Has no effect until the position view has been looked up.
     */
    void stopBlink() {
        if (blinkTimer != null && positionView != null) {
            blinkTimer.stop();
            positionView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * A single Toast is reused, so quick mode changes replace the text instead of queueing several
     * messages.
     */
    private void showToast(final String message) {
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
     * The same listener receives both OK and Cancel, and it tells them apart by the which argument
     * (BUTTON_POSITIVE or not).
     */
    private void showConfirmDialog(final String message, final DialogInterface.OnClickListener listener,
                                   final DialogInterface.OnCancelListener cancelListener) {
        new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener).create().show();
    }

    /**
     * SHUFFLE keeps the current icon and only applies activeColor. Every other mode resets the
     * icon and uses inactiveColor.
     */
    private void updateShuffleButton(Playlist.PlaylistMode mode) {
        final ImageButton shuffleButton = findViewById(R.id.com_mivorio_dev27966_app200789_action_audio_shuffle);
        if (shuffleButton != null) {
            switch (mode) {
                case SEQUENTIAL:
                    shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_24dp));
                    shuffleButton.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
                case SHUFFLE:
                    shuffleButton.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_24dp));
                    shuffleButton.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * ONE_TRACK and ALL_TRACKS both end tinted with activeColor and are told apart by their icons.
     * OFF and unknown modes use inactiveColor.
     */
    private void updateRepeatButton(Playlist.RepeatMode mode) {
        final ImageView repeatButton = findViewById(R.id.com_mivorio_dev27966_app200789_action_audio_repeat);
        if (repeatButton != null) {
            switch (mode) {
                case OFF:
                    repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_24dp));
                    repeatButton.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ONE_TRACK:
                    repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_24dp));
                    repeatButton.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_24dp));
                    repeatButton.setColorFilter(ThemeUtils.getThemeColor(this, android.support.v7.preference.R.attr.colorPrimary));
                    repeatButton.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_24dp));
                    repeatButton.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Applies player broadcasts to the controls. Every broadcast is ignored unless the player
     * holds this playlist, so another screen's playback never changes this one.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if (!isServicePlayingPlaylist()) {
                return;
            }
            if ("com.mivorio.dev27966.app200789.broadcast.STATE_CHANGED".equals(action)) {
                String stateName = intent.getStringExtra("com.mivorio.dev27966.app200789.extra.STATE");
                intent.getIntExtra("com.mivorio.dev27966.app200789.extra.PLAYER_TYPE", 0);
                // valueOf throws for a missing or unknown state name. After any known state the
                // list is redrawn, so row status icons follow.
                switch (AudioService.State.valueOf(stateName)) {
                    case Playing:
                        refreshPlayerUi();
                        updateControls(true);
                        stopBlink();
                        break;
                    // Paused starts the blink timer and shows the play button.
                    case Paused:
                        updateControls(false);
                        if (blinkTimer != null) {
                            blinkTimer.start();
                        }
                        break;
                    case Stopped:
                        if (seekBar == null) {
                            seekBar = findViewById(R.id.com_mivorio_dev27966_app200789_Audio19547_seek_bar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setPositionText("0:00");
                        updateControls(false);
                        stopBlink();
                        // The now-playing line is emptied on stop unless it already shows the
                        // placeholder.
                        if (statusText != null && !statusText.equals(getString(R.string.com_mivorio_dev27966_app200789_Audio19547_dialog_nothing_playing))) {
                            setNowPlaying("");
                        }
                        break;
                    // Preparing shows the pause button so the user can stop a track that is still
                    // loading.
                    case Preparing:
                        if (audioService != null) {
                            setNowPlaying(audioService.getNowPlayingText());
                        }
                        updateControls(true);
                        stopBlink();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setPositionText("0:00");
                        break;
                }
                final RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
            else if ("com.mivorio.dev27966.app200789.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    int seekPos = intent.getIntExtra("com.mivorio.dev27966.app200789.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(seekPos);
                    setPositionText(TimeFormatter.format(seekPos));
                }
            }
            else if ("com.mivorio.dev27966.app200789.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String nowPlayingText = intent.getStringExtra("com.mivorio.dev27966.app200789.extra.NOW_PLAYING_TEXT");
                // Empty text becomes the placeholder. Real text that arrives while the player is
                // stopped is blanked, as long as the screen is not already showing the
                // placeholder.
                if (nowPlayingText == null || nowPlayingText.length() == 0) {
                    nowPlayingText = getString(R.string.com_mivorio_dev27966_app200789_Audio19547_dialog_nothing_playing);
                }
                else if (audioService != null && audioService.getState() == AudioService.State.Stopped &&
                        statusText != null && !statusText.equals(getString(R.string.com_mivorio_dev27966_app200789_Audio19547_dialog_nothing_playing))) {
                    nowPlayingText = "";
                }
                setNowPlaying(nowPlayingText);
            }
            else if ("com.mivorio.dev27966.app200789.broadcast.TRACK_CHANGED".equals(action)) {
            }
            else if ("com.mivorio.dev27966.app200789.broadcast.ERROR".equals(action)) {
                final String errorMessage = intent.getStringExtra("com.mivorio.dev27966.app200789.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    setNowPlaying(errorMessage);
                }
            }
        }
    }

// File cache service
    private AudioCacheService cacheService;
    /**
     * cacheBound is set by cacheConnection and cleared by onStop or a disconnect.
     */
    private boolean cacheBound;
    private CacheSyncTask cacheSyncTask;
    /**
     * The manager service receives this name as its FILENAME extra for every load, expand and
     * save.
     */
    private static final String FILE_NAME = "Audio19547_playlist.json";

    /**
     * Runs on a background thread and reconciles cache entries with the files on disk, the network
     * state and the player. activity must be set before execute. onPostExecute redraws the list
     * only when something changed.
     */
    final class CacheSyncTask extends AsyncTask {
        Audio19547 activity;

        @Override
        protected final Object doInBackground(final Object[] params) {
            boolean wasModified = false;
            if (activity.currentPlaylist != null && activity.cacheService != null) {
                // Both network flags are read once per run. With no network, every cached entry is
                // marked as not downloaded.
                final boolean hasNetwork = NetworkState.isConnected();
                final boolean allowDownloads = NetworkState.isDownloadAllowed();
                if (activity.audioService != null) {
                    final boolean active = activity.currentPlaylist.matches(activity.audioService.getPlaylist());
                    // When the player is on another playlist, a placeholder item stands in for the
                    // active track.
                    final AudioItem activeItem = active ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    final int count = activity.currentPlaylist.size();
                    // isCancelled is checked on each pass, so onStop's cancel ends the loop early.
                    for (int index = 0; index < count && !isCancelled(); index++) {
                        final AudioItem audioItem = activity.currentPlaylist.getItem(index);
                        if (audioItem != null) {
                            final String uri = audioItem.uri;
                            final boolean isActiveTrack = audioItem.sameTrack(activeItem);
                            if (activity.cacheService.hasEntry(uri)) {
                                final CacheItem item = activity.cacheService.getItem(uri);
                                if (item.cached) {
                                    // A cached entry with no file name or no file at the cache
                                    // path is marked not downloaded.
                                    if (!hasNetwork || activity.cacheService == null ||
                                            item.fileName == null || item.fileName.length() <= 0 ||
                                            !new File(activity.cacheService.getPath(uri)).exists()) {
                                        activity.cacheService.setDownloaded(uri, false);
                                        wasModified = true;
                                    }
                                } else if (item.status == CacheItem.Status.DOWNLOADED) {
                                    if (!hasNetwork || activity.cacheService == null ||
                                            item.fileName == null || item.fileName.length() <= 0 ||
                                            !new File(activity.cacheService.getPath(uri)).exists()) {
                                        activity.cacheService.setItemStatus(uri, CacheItem.Status.NONE);
                                    } else {
                                        activity.cacheService.setDownloaded(uri, true);
                                    }
                                    wasModified = true;
                                }
                                // Queued entries restart downloading only when downloads are
                                // allowed, and only for downloadable non-HTML tracks.
                                if (allowDownloads && item.status == CacheItem.Status.QUEUED) {
                                    if (audioItem.isDownloadable() && !audioItem.kind.isHtml()) {
                                        activity.cacheService.downloadQuiet(audioItem.uri);
                                    }
                                } else if (item.status == CacheItem.Status.PLAYING ||
                                        item.status == CacheItem.Status.STREAMING) {
                                    // A PLAYING or STREAMING status left on a track that is not
                                    // the player's current one becomes STOPPED.
                                    if (!active || !isActiveTrack) {
                                        activity.cacheService.setItemStatus(uri, CacheItem.Status.STOPPED);
                                        wasModified = true;
                                    }
                                }
                            }
                            // The active track's status is then set from the player, as STREAMING
                            // or PLAYING while playing and as PAUSED while paused.
                            if (active) {
                                if (isActiveTrack) {
                                    if (activity.audioService.isPlaying()) {
                                        if (activity.audioService.isStreaming()) {
                                            activity.cacheService.setItemStatus(uri, CacheItem.Status.STREAMING);
                                        } else {
                                            activity.cacheService.setItemStatus(uri, CacheItem.Status.PLAYING);
                                        }
                                        wasModified = true;
                                    } else if (activity.audioService.isPaused()) {
                                        activity.cacheService.setItemStatus(uri, CacheItem.Status.PAUSED);
                                        wasModified = true;
                                    }
                                }
                            }
                        }
                    }
                } else {
                    // Update cached status
                    final int count = activity.currentPlaylist.size();
                    for (int index = 0; index < count && !isCancelled(); index++) {
                        final AudioItem audioItem = activity.currentPlaylist.getItem(index);
                        if (audioItem != null) {
                            final String uri = audioItem.uri;
                            if (activity.cacheService.hasEntry(uri)) {
                                final CacheItem item = activity.cacheService.getItem(uri);
                                // Without the player only the file checks run. The continue
                                // statements skip entries that need no change, so they do not
                                // count as modified.
                                if (item.cached) {
                                    if (!hasNetwork || activity.cacheService == null ||
                                            item.fileName == null || item.fileName.length() <= 0 ||
                                            !new File(activity.cacheService.getPath(uri)).exists()) {
                                        activity.cacheService.setDownloaded(uri, false);
                                    }
                                    else {
                                        continue;
                                    }
                                } else if (item.status == CacheItem.Status.DOWNLOADED) {
                                    if (!hasNetwork || activity.cacheService == null ||
                                            item.fileName == null || item.fileName.length() <= 0 ||
                                            !new File(activity.cacheService.getPath(uri)).exists()) {
                                        activity.cacheService.setItemStatus(uri, CacheItem.Status.NONE);
                                    } else {
                                        activity.cacheService.setDownloaded(uri, true);
                                    }
                                }
                                else {
                                    continue;
                                }
                                wasModified = true;
                            }
                        }
                    }
                }
            } else if (activity.currentPlaylist != null) {
                final AudioCacheService service = activity.cacheService;
            }
            return new Boolean(wasModified);
        }

        @Override
        protected final void onPostExecute(final Object obj) {
            // A cancelled task leaves the list alone, even when it reported changes.
            Boolean wasModified = (Boolean) obj;
            if (!isCancelled() && wasModified && activity.recyclerView != null) {
                final RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }

        @Override
        protected final void onCancelled() {
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    private ServiceConnection cacheConnection = new ServiceConnection() {
        // On connect the shared "audio_cache.dat" becomes the current file, then mergeAndDelete is
        // called with this screen's file name, and a new sync task starts. Each connect starts its
        // own task, and onStop cancels the last one.
        public void onServiceConnected(ComponentName className, IBinder binder) {
            cacheService = (AudioCacheService) ((ServiceBinder) binder).service.get();
            cacheBound = true;
            cacheService.setCurrentFile("audio_cache.dat");
            cacheService.mergeAndDelete("Audio19547_cache.dat");
            cacheSyncTask = new CacheSyncTask();
            cacheSyncTask.activity = Audio19547.this;
            cacheSyncTask.execute();
        }

        public void onServiceDisconnected(final ComponentName className) {
            cacheBound = false;
            pendingTaskHandle = null;
        }
    };

// Ringtone
    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev27966.app200789.SetRingtoneService.RINGTONE_SET".equals(action)) {
            }
            else if ("com.mivorio.dev27966.app200789.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    /**
     * Stores the request, then requires WRITE_EXTERNAL_STORAGE. With the permission granted, the
     * menu type (1 to 3) is mapped to its RingtoneManager type at once. Otherwise the permission
     * is requested, after an explanation dialog when the system asks for one, with the menu type
     * as request code, and the pending fields stay set for onRequestPermissionsResult.
     */
    private void requestRingtone(final int type, final int index) {
        pendingRingtoneType = type;
        pendingTrackIndex = index;
        if (ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
                showConfirmDialog(getString(R.string.message_need_accept_write_sdcard), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                ActivityCompat.requestPermissions(Audio19547.this,
                                        new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, pendingRingtoneType);
                                return;
                            default:
                                pendingRingtoneType = -1;
                                pendingTrackIndex = -1;
                                return;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingRingtoneType = -1;
                        pendingTrackIndex = -1;
                    }
                });
                return;
            }
            ActivityCompat.requestPermissions(this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, type);
            return;
        }
        switch (type) {
            case 1:
                setRingtone(index, RingtoneManager.TYPE_RINGTONE);
                break;
            case 2:
                setRingtone(index, RingtoneManager.TYPE_NOTIFICATION);
                break;
            case 3:
                setRingtone(index, RingtoneManager.TYPE_ALARM);
                break;
            default:
                break;
        }
        pendingRingtoneType = -1;
        pendingTrackIndex = -1;
    }

    /**
     * Opens the system write-settings screen for this package with request code 50, which
     * onActivityResult continues. Declining or cancelling clears the stored request.
     */
    private void requestWriteSettings(final int type, final int index) {
        pendingRingtoneType = type;
        pendingTrackIndex = index;
        showConfirmDialog(getString(R.string.permissions_write_settings_prompt), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        final Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                        intent.setData(Uri.parse("package:com.mivorio.dev27966.app200789"));
                        startActivityForResult(intent, 50);
                        return;
                    default:
                        pendingRingtoneType = -1;
                        pendingTrackIndex = -1;
                        return;
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                pendingRingtoneType = -1;
                pendingTrackIndex = -1;
            }
        });
    }

    /**
     * Refuses when external storage is not mounted, when there is no playlist or valid item, for
     * HTML items, and for ringtones on devices without phone service. Otherwise SetRingtoneService
     * gets the item, the playlist folder and the type.
     */
    private void setRingtone(final int index, final int type) {
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            if (currentPlaylist != null) {
                final AudioItem audioItem = currentPlaylist.isValidIndex(index) ? currentPlaylist.getItem(index) : null;
                if (audioItem != null) {
                    if (audioItem.kind.isHtml()) {
                        Toast.makeText(this,
                                getString(R.string.com_mivorio_dev27966_app200789_Audio19547_error_not_file, getRingtoneTypeName(type)),
                                Toast.LENGTH_LONG).show();
                    }
                    else if (!hasPhoneService() && type == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.com_mivorio_dev27966_app200789_Audio19547_error_no_phone, Toast.LENGTH_LONG).show();
                    }
                    else {
                        final Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.mivorio.dev27966.app200789.SetRingtoneService.AUDIO_ITEM", audioItem);
                        intent.putExtra("com.mivorio.dev27966.app200789.SetRingtoneService.AUDIO_FOLDER", currentPlaylist.folder);
                        intent.putExtra("com.mivorio.dev27966.app200789.SetRingtoneService.RINGTONE_TYPE", type);
                        startService(intent);
                    }
                } else {
                    Toast.makeText(this, R.string.com_mivorio_dev27966_app200789_Audio19547_error_no_human,
                            Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.com_mivorio_dev27966_app200789_Audio19547_error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
        else {
            Toast.makeText(this,
                    getString(R.string.com_mivorio_dev27966_app200789_Audio19547_error_not_mounted, getRingtoneTypeName(type)),
                    Toast.LENGTH_LONG).show();
        }
    }

    /**
     * A missing telephony service counts as a phone. Only PHONE_TYPE_NONE returns false.
     */
    private boolean hasPhoneService() {
        TelephonyManager mTelephonyMgr = (TelephonyManager)
                getSystemService(Context.TELEPHONY_SERVICE);
        return mTelephonyMgr != null ? mTelephonyMgr.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE : true;
    }

// Playlist

    private void startProgress() {
        // Spins the refresh item now when it exists, or records a pending request for
        // onCreateOptionsMenu.
        final boolean deferred;
        if (refreshItem != null) {
            ProgressMenuHelper.showProgress(refreshItem);
            deferred = false;
        }
        else {
            deferred = true;
        }
        startProgressPending = deferred;
    }

    /**
     * Clears the pending flag even when there is no item to stop.
     */
    private void stopProgress() {
        if (refreshItem != null) {
            ProgressMenuHelper.hideProgress(refreshItem);
        }
        startProgressPending = false;
    }

    /**
     * Creates the adapter the first time, with this activity as both listener, and afterwards only
     * swaps its playlist. It then restores the scroll row and runs any auto-play request.
     */
    private void refreshList() {
        if (recyclerView == null) {
            return;
        }
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this,
                    currentPlaylist,
                    R.layout.com_mivorio_dev27966_app200789_audio_list_item));
        } else {
            final PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(currentPlaylist);
            }
        }
        final SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            final int index = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(index);
            }
        }
        if (currentPlaylist != null) {
            if (audioService != null) {
                // Auto-play starts only when the player is stopped, or paused on a different
                // playlist, so running playback is never interrupted. The request is cleared
                // either way; for example, a player paused on this playlist keeps its track and
                // autoPlayTrack returns to -1. Without a bound player, onServiceConnected handles
                // the request instead.
                if (autoPlayTrack >= 0) {
                    boolean samePlaylist = currentPlaylist.matches(audioService.getPlaylist());
                    if (audioService.isStopped() || (audioService.isPaused() && !samePlaylist)) {
                        playTrack(autoPlayTrack);
                    }
                    autoPlayTrack = -1;
                    refreshPending = false;
                }
                else {
                    if (refreshPending) {
                        boolean samePlaylist = currentPlaylist.matches(audioService.getPlaylist());
                        if (audioService.isStopped() || (audioService.isPaused() && !samePlaylist)) {
                            playTrack(0);
                        }
                        refreshPending = false;
                    }
                }
            }
        }
    }

    /**
     * Sets the local current index, then needs both the adapter's item and a bound player to
     * start. The player gets this playlist and a PLAY intent for the index. Nulling nowPlayingView
     * makes refreshPlayerUi replace the status text. When not bound, the same intent is used to
     * bind again.
     */
    private void playTrack(int index) {
        if (currentPlaylist != null) {
            currentPlaylist.setCurrentIndex(index);
        }
        final PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        final AudioItem item = adapter != null ? adapter.getItem(index) : null;
        if (item != null) {
            if (audioService != null) {
                audioService.setPlaylist(currentPlaylist);
                audioService.startOffset = 0;
                audioService.setAutoResume(false);
                final Intent intent = new Intent(audioService.getPlayAction(), null,
                        this, audioService.getClass());
                intent.putExtra("com.mivorio.dev27966.app200789.extra.TRACK_INDEX", index);
                startService(intent);
                nowPlayingView = null;
                if (!serviceBound) {
                    serviceBinding = true;
                    bindService(intent, playerConnection, BIND_AUTO_CREATE);
                }
                else {
                    refreshPlayerUi();
                }
            }
        }
    }

    @Override
    public void onItemSelected(final int index) {
        // Negative indexes from the adapter are ignored.
        if (index < 0) {
            return;
        }
        playTrack(index);
        eventName();
        getActivityTitleForAnalytics();
    }

    /**
     * With -1 the active colour comes from the default colour of the list behind the
     * actionModeStyle attribute. Otherwise the given accent is used. The inactive colour is that
     * list's disabled colour, or equals the active one when the attribute is missing. Shuffle and
     * repeat start inactive until their update methods tint them.
     */
    private void applyThemeColor(final int color) {
        if (color == -1) {
            final int attr = ThemeUtils.resolveAttribute(this, R.attr.actionModeStyle);
            if (attr != 0) {
                activeColor = ThemeUtils.getDefaultColor(ThemeUtils.loadColorStateList(this, attr));
            }
        } else {
            activeColor = color;
        }
        inactiveColor = activeColor;
        int attr = ThemeUtils.resolveAttribute(this, R.attr.actionModeStyle);
        if (attr != 0) {
            inactiveColor = ThemeUtils.getDisabledColor(ThemeUtils.loadColorStateList(this, attr), activeColor);
        }
        final ImageView playIcon = findViewById(R.id.com_mivorio_dev27966_app200789_action_audio_primary);
        if (playIcon != null) {
            playIcon.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        final ImageView pauseIcon = findViewById(R.id.com_mivorio_dev27966_app200789_action_audio_secondary);
        if (pauseIcon != null) {
            pauseIcon.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        final TextView nowPlaying = findViewById(R.id.com_mivorio_dev27966_app200789_Audio19547_now_playing);
        if (nowPlaying != null) {
            nowPlaying.setTextColor(activeColor);
        }
        final TextView position = findViewById(R.id.com_mivorio_dev27966_app200789_Audio19547_position);
        if (position != null) {
            position.setTextColor(activeColor);
        }
        final ImageView previousIcon = findViewById(R.id.com_mivorio_dev27966_app200789_action_audio_clear_playlist);
        if (previousIcon != null) {
            previousIcon.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        final ImageView nextIcon = findViewById(R.id.com_mivorio_dev27966_app200789_action_audio_rearrange);
        if (nextIcon != null) {
            nextIcon.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        final ImageView shuffleIcon = findViewById(R.id.com_mivorio_dev27966_app200789_action_audio_shuffle);
        if (shuffleIcon != null) {
            shuffleIcon.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        final ImageView repeatIcon = findViewById(R.id.com_mivorio_dev27966_app200789_action_audio_repeat);
        if (repeatIcon != null) {
            repeatIcon.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        final TextView duration = findViewById(R.id.com_mivorio_dev27966_app200789_Audio19547_duration);
        if (duration != null) {
            duration.setTextColor(activeColor);
        }
    }

    /**
     * A toolbar colour of -1 leaves the header as it is, while the accent is always applied.
     */
    @Override
    protected void onToolbarSwatchReady(final int toolbarColor, final int accentColor) {
        if (toolbarColor != -1) {
            this.toolbarColor = toolbarColor;
            final LinearLayout header = findViewById(R.id.com_mivorio_dev27966_app200789_Audio19547_top_bar);
            if (header != null) {
                header.setBackgroundColor(this.toolbarColor);
            }
        }
        applyThemeColor(accentColor);
    }

    // Hands the loaded playlist to the service, keeping the service's current track and state
    private void syncPlaylistWithService(final Playlist playlist) {
        // Nothing happens unless both the service and the loaded playlist exist. When the service
        // has no playlist yet, the loaded one is handed over as is. When it holds an unrelated
        // playlist (neither isSameAs nor matches), the early return below leaves the service alone.
        if (audioService != null && playlist != null) {
            // With no player playlist the loaded one is handed over directly, since this branch is
            // skipped.
            final Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.resetComparison();
                if (!servicePlaylist.isSameAs(currentPlaylist)) {
                    if (!servicePlaylist.matches(playlist)) {
                        return;
                    }
                    // The player's index is kept only when its item there is the same as the
                    // playing item. Otherwise the playing item is looked up in the loaded
                    // playlist, first as an item and then by URI. For example, with player index 3
                    // whose item differs from the playing item, a match at position 5 makes 5 the
                    // current index, and no match leaves the index unchanged.
                    int index = servicePlaylist.getCurrentIndex();
                    if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
                        final AudioItem item = audioService.getCurrentItem();
                        if (item != null) {
                            index = playlist.indexOf(item);
                            if (index == -1) {
                                index = playlist.indexOfUri(item.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    if (playlist.isValidIndex(index)) {
                        playlist.setCurrentIndex(index);
                    }
                }
                // The loaded playlist takes over the player's state, so the list shows the right
                // play or pause status.
                playlist.playerState = audioService.getState();
            }
            audioService.setPlaylist(playlist);
            audioService.startOffset = 0;
        }
    }

/**
 * Installs playlists the manager delivers. LOADED and EXPANDED both apply the saved modes, sync
 * with the player, redraw the list and reopen a waiting lookup. Only LOADED saves again and
 * restarts the blink, and only EXPANDED stops the spinner.
 */
public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, final Intent intent) {
            final String action = intent.getAction();
            if ("com.mivorio.dev27966.app200789.Audio19547.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // active is computed before currentPlaylist is replaced, so it tests the player
                // against the old playlist. When true, the player is given the new one even if the
                // sync left it alone.
                boolean active = audioService != null && (audioService.getPlaylist() == null ||
                        audioService.getPlaylist().matches(currentPlaylist));
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.PlaylistMode playlistMode = getPlaylistMode();
                Playlist playlist = Audio19547_PlaylistManager.getLoadedPlaylist();
                if (playlist != null) {
                    currentPlaylist = playlist;
                    currentPlaylist.repeatMode = repeatMode;
                    currentPlaylist.playlistMode = playlistMode;
                    syncPlaylistWithService(currentPlaylist);
                    refreshList();
                    updateShuffleButton(getPlaylistMode());
                    updateRepeatButton(getRepeatMode());
                    savePlaylist();
                    if (active) {
                        audioService.setPlaylist(currentPlaylist);
                        audioService.startOffset = 0;
                    }
                    // A lookup restored before the playlist had loaded runs in a new wait dialog.
                    if (pendingInfoItem != null && pendingTask == null) {
                        removeDialog(3);
                        showDialog(3);
                    }
                    refreshPlayerUi();
                    if (audioService != null) {
                        if (isServicePlayingPlaylist()) {
                            if (audioService.getState() == AudioService.State.Paused) {
                                if (blinkTimer != null) {
                                    blinkTimer.start();
                                }
                            }
                        }
                    }
                }
            }
            else if ("com.mivorio.dev27966.app200789.Audio19547.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // A failed load falls back to rebuilding the playlist from resources.
                expandPlaylist();
            }
            else if ("com.mivorio.dev27966.app200789.Audio19547.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean active = audioService != null && (audioService.getPlaylist() == null ||
                        audioService.getPlaylist().matches(currentPlaylist));
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.PlaylistMode playlistMode = getPlaylistMode();
                Playlist playlist = Audio19547_PlaylistManager.getLoadedPlaylist();
                if (playlist != null) {
                    currentPlaylist = playlist;
                    currentPlaylist.repeatMode = repeatMode;
                    currentPlaylist.playlistMode = playlistMode;
                    syncPlaylistWithService(currentPlaylist);
                    refreshList();
                    updateShuffleButton(getPlaylistMode());
                    updateRepeatButton(getRepeatMode());
                    if (active) {
                        audioService.setPlaylist(currentPlaylist);
                        audioService.startOffset = 0;
                    }
                    // A lookup restored before the playlist had loaded runs in a new wait dialog.
                    if (pendingInfoItem != null && pendingTask == null) {
                        removeDialog(3);
                        showDialog(3);
                    }
                }
                stopProgress();
            }
            else if ("com.mivorio.dev27966.app200789.Audio19547.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            }
            else if ("com.mivorio.dev27966.app200789.Audio19547.PlaylistManager.broadcast.ERROR".equals(action)) {
                final String statusString = intent.getStringExtra(
                        "com.mivorio.dev27966.app200789.PlaylistManager.extra.STATUS");
                if (statusString != null) {
                    // valueOf throws for an unknown status name. Only an expansion error needs the
                    // spinner stopped.
                    final PlaylistStatus status = PlaylistStatus.valueOf(statusString);
                    switch (status) {
                        case ERROR_SAVING:
                        case ERROR_LOADING:
                            break;
                        case ERROR_EXPANDING:
                            stopProgress();
                            break;
                    }
                }
            }
        }
    }

}
