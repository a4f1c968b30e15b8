package com.mivorio.dev27966.app200789;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.AssetFileDescriptor;
import android.media.AudioAttributes;
import android.media.AudioFocusRequest;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Set;
import java.util.WeakHashMap;

import unnamed.PlayerInterface;
import unnamed.ServiceBinder;

/**
 * The app's player. The screens bind it (action START), hand it their playlist with setPlaylist
 * and start it with the PLAY, PAUSE, STOP, SKIP (next) and PREVIOUS actions; it tells them what it
 * does through the STATE_CHANGED, NOW_PLAYING_TEXT_CHANGED, POSITION_CHANGED, TRACK_CHANGED and
 * ERROR broadcasts. SoundboardService extends it with its own actions and hooks.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener,
		MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener
{
	public enum State
	{
		Preparing, Playing, Paused, Stopped
	}

	enum AudioFocus
	{
		NO_FOCUS, FOCUSED
	}

	static final String EXTRA_TRACK_INDEX = "com.mivorio.dev27966.app200789.extra.TRACK_INDEX";
	static final String EXTRA_PLAYER_TYPE = "com.mivorio.dev27966.app200789.extra.PLAYER_TYPE";
	static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev27966.app200789.extra.PLAYLIST_ID";
	static final String EXTRA_TITLE = "com.mivorio.dev27966.app200789.extra.TITLE";
	static final String EXTRA_PLAYLIST_LOAD_INTENT = "com.mivorio.dev27966.app200789.extra.PLAYLIST_LOAD_INTENT";
	static final String EXTRA_IGNORE_PAUSE_IF_STOPPED = "com.mivorio.dev27966.app200789.extra.IGNORE_PAUSE_IF_STOPPED";
	static final String EXTRA_STATE = "com.mivorio.dev27966.app200789.extra.STATE";
	static final String EXTRA_NOW_PLAYING_TEXT = "com.mivorio.dev27966.app200789.extra.NOW_PLAYING_TEXT";
	static final String EXTRA_SEEK_POSITION = "com.mivorio.dev27966.app200789.extra.SEEK_POSITION";
	static final String EXTRA_ERROR_MESSAGE = "com.mivorio.dev27966.app200789.extra.ERROR_MESSAGE";
	static final String BROADCAST_STATE_CHANGED = "com.mivorio.dev27966.app200789.broadcast.STATE_CHANGED";
	static final String BROADCAST_NOW_PLAYING_TEXT_CHANGED = "com.mivorio.dev27966.app200789.broadcast.NOW_PLAYING_TEXT_CHANGED";
	static final String BROADCAST_POSITION_CHANGED = "com.mivorio.dev27966.app200789.broadcast.POSITION_CHANGED";
	static final String BROADCAST_TRACK_CHANGED = "com.mivorio.dev27966.app200789.broadcast.TRACK_CHANGED";
	static final String BROADCAST_ERROR = "com.mivorio.dev27966.app200789.broadcast.ERROR";

	/** The cache index both screens make current (AudioCacheService.setCurrentFile). */
	static final String CACHE_FILE = "audio_cache.dat";
	private static final String CHANNEL_ID = "audio_player";

	/** The live services, told by the playlist managers' static hooks. Main thread only. */
	private static final Set<AudioService> services = Collections.newSetFromMap(new WeakHashMap<AudioService, Boolean>());

	State state = State.Stopped;
	PlayerInterface player;
	AudioFocus audioFocus = AudioFocus.NO_FOCUS;
	AudioFocusHelper audioFocusHelper;

	/** Where, in ms, the current track starts when it is next started. */
	int startOffset;
	/** Whether STOP keeps the position in startOffset; set again each time playback starts. */
	private boolean autoResume = true;

	private Playlist playlist;
	private AudioItem currentItem;
	private String songTitle = "";
	private String nowPlayingText = "";
	private boolean streaming;
	private boolean pausedByFocusLoss;
	private int playerType;
	private AudioFocusRequest focusRequest;

	/** A PLAY for a playlist that this service does not hold waits here until its manager loads it. */
	private String pendingPlaylistId;
	private int pendingIndex;
	private String pendingTitle;

	private LocalBroadcastManager broadcaster;
	private boolean noisyRegistered;
	private final BroadcastReceiver becomingNoisyReceiver = new BroadcastReceiver()
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			if (AudioManager.ACTION_AUDIO_BECOMING_NOISY.equals(intent.getAction()))
				processPauseRequest(true);
		}
	};

	@Override
	public void onCreate()
	{
		super.onCreate();
		broadcaster = LocalBroadcastManager.getInstance(this);
		audioFocusHelper = new AudioFocusHelper(getApplicationContext());
		services.add(this);
	}

	@Override
	public IBinder onBind(Intent intent)
	{
		return new ServiceBinder<AudioService>(this);
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		if (intent != null) {
			final String action = intent.getAction();
			playerType = intent.getIntExtra(EXTRA_PLAYER_TYPE, playerType);
			if (getPlayAction().equals(action))
				processPlayRequest(intent);
			else if (getPauseAction().equals(action))
				processPauseRequest(intent.getBooleanExtra(EXTRA_IGNORE_PAUSE_IF_STOPPED, false));
			else if (getStopAction().equals(action))
				processStopRequest();
			else if (getSkipAction().equals(action))
				processSkipRequest();
			else if (getPreviousAction().equals(action))
				processPreviousRequest();
			else if (getRewindAction().equals(action))
				processRewindRequest();
		}
		return START_NOT_STICKY;
	}

	@Override
	public void onDestroy()
	{
		services.remove(this);
		releasePlayer();
		unregisterNoisyReceiver();
		giveUpAudioFocus();
		stopForeground(true);
		super.onDestroy();
	}

	//-------------- actions -----------------

	public String getPlayAction()
	{
		return "com.mivorio.dev27966.app200789.audio.action.PLAY";
	}

	public String getPauseAction()
	{
		return "com.mivorio.dev27966.app200789.audio.action.PAUSE";
	}

	public String getStopAction()
	{
		return "com.mivorio.dev27966.app200789.audio.action.STOP";
	}

	/** Goes on to the next track. */
	public String getSkipAction()
	{
		return "com.mivorio.dev27966.app200789.audio.action.SKIP";
	}

	public String getPreviousAction()
	{
		return "com.mivorio.dev27966.app200789.audio.action.PREVIOUS";
	}

	/** Goes back to the start of the track. */
	public String getRewindAction()
	{
		return "com.mivorio.dev27966.app200789.audio.action.REWIND";
	}

	/**
	 * Plays the track TRACK_INDEX (default: the current one, else the first in play order) of the
	 * playlist. The same track resumes when paused and goes on when playing or preparing. A
	 * PLAYLIST_ID that this service does not hold (the cache's auto-play after a download) has the
	 * playlist loaded through PLAYLIST_LOAD_INTENT first; onPlaylistLoaded plays the track then.
	 */
	void processPlayRequest(Intent intent)
	{
		tryToGetAudioFocus();
		final int index = intent.getIntExtra(EXTRA_TRACK_INDEX, -1);
		final String title = intent.getStringExtra(EXTRA_TITLE);
		final String playlistId = intent.getStringExtra(EXTRA_PLAYLIST_ID);
		if (playlistId != null && (playlist == null || !playlistId.equals(playlist.id))) {
			final PendingIntent loadIntent = intent.getParcelableExtra(EXTRA_PLAYLIST_LOAD_INTENT);
			if (loadIntent != null) {
				pendingPlaylistId = playlistId;
				pendingIndex = index;
				pendingTitle = title;
				try {
					loadIntent.send();
				}
				catch (PendingIntent.CanceledException e) {
					pendingPlaylistId = null;
				}
			}
			return;
		}
		playTrack(index, title);
	}

	private void playTrack(int index, String title)
	{
		AudioItem item = null;
		if (playlist != null) {
			if (!playlist.isValidIndex(index))
				index = playlist.getCurrentIndex();
			// A list with no current track starts at its first track in play order.
			if (!playlist.isValidIndex(index) && playlist.next(Playlist.ChangeSource.MANUAL))
				index = playlist.getCurrentIndex();
			item = playlist.getItem(index);
			// The list may have changed since the request was made: the title finds the track.
			if (title != null && (item == null || !title.equals(item.title))) {
				for (int i = 0; i < playlist.size(); i++) {
					if (title.equals(playlist.getItem(i).title)) {
						index = i;
						item = playlist.getItem(i);
						break;
					}
				}
			}
		}
		final boolean sameTrack = item == null || isCurrentTrack(item);
		if (sameTrack && state == State.Paused) {
			resumePlayback();
		}
		else if (item != null && !(sameTrack && (state == State.Playing || state == State.Preparing))) {
			playlist.setCurrentIndex(index);
			// A picked track starts a new shuffle order, so every track plays once from it.
			if (!sameTrack && playlist.playlistMode == Playlist.PlaylistMode.SHUFFLE)
				playlist.shuffle();
			playCurrentItem();
		}
	}

	/**
	 * Pauses a playing track. A PAUSE while stopped announces the Stopped state again, so the
	 * sender's controls show it, unless ignoreIfStopped (a pause that no user asked for).
	 */
	void processPauseRequest(boolean ignoreIfStopped)
	{
		if (state == State.Playing) {
			pausedByFocusLoss = false;
			player.pause();
			setState(State.Paused);
			updateNotification(getSongTitle() + " (" + getString(R.string.pl_paused) + ")");
			onPlaybackPaused();
		}
		else if (state == State.Stopped && !ignoreIfStopped) {
			setState(State.Stopped);
		}
	}

	/** Stops; the position is kept in startOffset unless setAutoResume(false) was called. */
	void processStopRequest()
	{
		if (state == State.Stopped)
			return;
		startOffset = autoResume && isPrepared() && player.isSupported(PlayerInterface.Feature.SEEK_TO) ? player.getCurrentPosition() : startOffset;
		stopPlayback();
	}

	void processSkipRequest()
	{
		if (playlist != null && playlist.next(Playlist.ChangeSource.MANUAL))
			playCurrentItem();
	}

	void processPreviousRequest()
	{
		if (playlist != null && playlist.previous(Playlist.ChangeSource.MANUAL))
			playCurrentItem();
	}

	void processRewindRequest()
	{
		if (state == State.Playing || state == State.Paused)
			seekTo(0);
	}

	/** Plays the intent's data uri, outside the playlist, titled by the TITLE extra. */
	void processUrlRequest(Intent intent)
	{
		final Uri uri = intent.getData();
		if (uri == null)
			return;
		tryToGetAudioFocus();
		final String title = intent.getStringExtra(EXTRA_TITLE);
		currentItem = null;
		startOffset = 0;
		songTitle = title != null ? title : uri.toString();
		try {
			newPlayer().setDataSource(this, uri);
		}
		catch (IOException | RuntimeException e) {
			playbackFailed();
			return;
		}
		streaming = !"file".equals(uri.getScheme()) && !"content".equals(uri.getScheme());
		preparePlayer();
	}

	void processPauseIfPlayingRequest()
	{
		if (state == State.Playing)
			processPauseRequest(true);
	}

	void processPlayIfPausedRequest(Intent intent)
	{
		if (state == State.Paused)
			processPlayRequest(intent);
	}

	//-------------- playback -----------------

	private boolean isCurrentTrack(AudioItem item)
	{
		return currentItem != null && currentItem.uri != null && currentItem.uri.equals(item.uri);
	}

	/** Starts the playlist's current track from startOffset (from 0 when it is another track). */
	private void playCurrentItem()
	{
		final AudioItem item = playlist.getCurrentItem();
		if (item == null) {
			stopPlayback();
			return;
		}
		if (!isCurrentTrack(item))
			startOffset = 0;
		currentItem = item;
		songTitle = item.title != null && item.title.length() > 0 ? item.title : item.uri;
		streaming = false;
		try {
			final PlayerInterface newPlayer = newPlayer();
			if (item.isAsset()) {
				final String folder = playlist.folder;
				final AssetFileDescriptor descriptor = getAssets().openFd(folder != null && !"".equals(folder) ? folder + "/" + item.uri : item.uri);
				newPlayer.setDataSource(descriptor);
				descriptor.close();
			}
			else {
				final String cached = getCachedPath(item.uri);
				streaming = cached == null && item.kind == AudioItem.Kind.STREAM;
				newPlayer.setDataSource(this, cached != null ? Uri.fromFile(new File(cached)) : Uri.parse(item.uri));
			}
		}
		catch (IOException | RuntimeException e) {
			playbackFailed();
			return;
		}
		loadTrackInfo(item.uri, -1);
		final Intent trackChanged = new Intent(BROADCAST_TRACK_CHANGED);
		trackChanged.putExtra(EXTRA_TRACK_INDEX, playlist.getCurrentIndex());
		broadcaster.sendBroadcast(trackChanged);
		preparePlayer();
	}

	/** The downloaded file of this uri in the shared cache index, or null. */
	private static String getCachedPath(String uri)
	{
		final AudioCacheMap cache = AudioCacheService.getCache(CACHE_FILE);
		if (cache != null && cache.isDownloaded(uri)) {
			final String path = cache.getPath(uri);
			if (path != null && path.length() > 0 && new File(path).exists())
				return path;
		}
		return null;
	}

	private PlayerInterface newPlayer()
	{
		releasePlayer();
		player = new MediaPlayerAdapter(this, getAudioAttributes());
		return player;
	}

	private void preparePlayer()
	{
		setNowPlayingText(songTitle);
		setState(State.Preparing);
		updateNotification(songTitle);
		player.prepareAsync();
	}

	@Override
	public void onPrepared(MediaPlayer mediaPlayer)
	{
		setState(State.Playing);
		updateNotification(getSongTitle() + " (" + getString(R.string.pl_playing) + ")");
		configAndStartPlayer();
		onPlaybackStarted();
	}

	/** Starts the prepared player, at startOffset when that is set. */
	void configAndStartPlayer()
	{
		if (player == null)
			return;
		if (startOffset > 0 && player.isSupported(PlayerInterface.Feature.SEEK_TO))
			player.seekTo(startOffset);
		startOffset = 0;
		autoResume = true;
		if (!player.isPlaying())
			player.start();
	}

	private void resumePlayback()
	{
		pausedByFocusLoss = false;
		setState(State.Playing);
		updateNotification(getSongTitle() + " (" + getString(R.string.pl_playing) + ")");
		configAndStartPlayer();
		onPlaybackStarted();
	}

	@Override
	public void onCompletion(MediaPlayer mediaPlayer)
	{
		onPlaybackCompleted();
		// Nothing follows the track.
		if (state == State.Playing)
			stopPlayback();
	}

	@Override
	public boolean onError(MediaPlayer mediaPlayer, int what, int extra)
	{
		playbackFailed();
		return true;
	}

	private void playbackFailed()
	{
		final String message = getString(R.string.message_cannot_play_item);
		stopPlayback();
		final Intent intent = new Intent(BROADCAST_ERROR);
		intent.putExtra(EXTRA_ERROR_MESSAGE, message);
		broadcaster.sendBroadcast(intent);
		showMessage(message);
	}

	private void stopPlayback()
	{
		pausedByFocusLoss = false;
		releasePlayer();
		giveUpAudioFocus();
		stopForeground(true);
		setNowPlayingText("");
		setState(State.Stopped);
		onPlaybackStopped();
	}

	private void releasePlayer()
	{
		if (player != null) {
			player.release();
			player = null;
		}
	}

	//-------------- hooks -----------------

	/** Pauses while the sound would move from headphones to the speaker. */
	protected void onPlaybackStarted()
	{
		if (!noisyRegistered) {
			registerReceiver(becomingNoisyReceiver, new IntentFilter(AudioManager.ACTION_AUDIO_BECOMING_NOISY));
			noisyRegistered = true;
		}
	}

	protected void onPlaybackPaused()
	{
		unregisterNoisyReceiver();
	}

	protected void onPlaybackStopped()
	{
		unregisterNoisyReceiver();
	}

	/** At a track's end the playlist's repeat and shuffle modes choose the next one. */
	protected void onPlaybackCompleted()
	{
		if (currentItem != null && playlist != null && playlist.next(Playlist.ChangeSource.AUTOMATIC))
			playCurrentItem();
	}

	private void unregisterNoisyReceiver()
	{
		if (noisyRegistered) {
			unregisterReceiver(becomingNoisyReceiver);
			noisyRegistered = false;
		}
	}

	/**
	 * Called when a track starts loading, with its uri; the playlist item already carries the
	 * title that is shown, so nothing more is looked up here.
	 */
	protected void loadTrackInfo(String songId, long albumId)
	{
	}

	protected void showMessage(String msg)
	{
		Toast.makeText(this, msg, Toast.LENGTH_LONG).show();
	}

	int getNotificationId()
	{
		return 1;
	}

	int getRequestCode()
	{
		return 1;
	}

	/** Shows the ongoing notification with this text; a tap opens the app. */
	void updateNotification(String text)
	{
		final NotificationManager manager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && manager.getNotificationChannel(CHANNEL_ID) == null) {
			manager.createNotificationChannel(new NotificationChannel(CHANNEL_ID,
					getString(R.string.notification_channel_media_service), NotificationManager.IMPORTANCE_LOW));
		}
		final Intent launch = getPackageManager().getLaunchIntentForPackage(getPackageName());
		final NotificationCompat.Builder builder = new NotificationCompat.Builder(this, CHANNEL_ID)
				.setSmallIcon(android.R.drawable.ic_media_play)
				.setContentTitle(getApplicationInfo().loadLabel(getPackageManager()))
				.setContentText(text)
				.setOngoing(true)
				.setOnlyAlertOnce(true);
		if (launch != null) {
			builder.setContentIntent(PendingIntent.getActivity(this, getRequestCode(), launch,
					PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE));
		}
		startForeground(getNotificationId(), builder.build());
	}

	//-------------- state -----------------

	void setState(State newState)
	{
		state = newState;
		if (playlist != null)
			playlist.playerState = newState;
		final Intent intent = new Intent(BROADCAST_STATE_CHANGED);
		intent.putExtra(EXTRA_STATE, newState.name());
		intent.putExtra(EXTRA_PLAYER_TYPE, playerType);
		broadcaster.sendBroadcast(intent);
	}

	private void setNowPlayingText(String text)
	{
		if (!text.equals(nowPlayingText)) {
			nowPlayingText = text;
			final Intent intent = new Intent(BROADCAST_NOW_PLAYING_TEXT_CHANGED);
			intent.putExtra(EXTRA_NOW_PLAYING_TEXT, text);
			broadcaster.sendBroadcast(intent);
		}
	}

	public State getState()
	{
		return state;
	}

	public boolean isPrepared()
	{
		return state == State.Playing || state == State.Paused;
	}

	public boolean isPlaying()
	{
		return state == State.Playing;
	}

	public boolean isPaused()
	{
		return state == State.Paused;
	}

	public boolean isStopped()
	{
		return state == State.Stopped;
	}

	/** Playing or paused from the network, not from an asset, a file or the cache. */
	public boolean isStreaming()
	{
		return streaming && state != State.Stopped;
	}

	public Playlist getPlaylist()
	{
		return playlist;
	}

	public void setPlaylist(Playlist playlist)
	{
		this.playlist = playlist;
	}

	/** The track being played; null before any, or while a URL plays. */
	public AudioItem getCurrentItem()
	{
		return currentItem;
	}

	public String getNowPlayingText()
	{
		return nowPlayingText;
	}

	String getSongTitle()
	{
		return songTitle;
	}

	public void setAutoResume(boolean autoResume)
	{
		this.autoResume = autoResume;
	}

	public Playlist.RepeatMode getRepeatMode()
	{
		return playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
	}

	public void setRepeatMode(Playlist.RepeatMode repeatMode)
	{
		if (playlist != null)
			playlist.repeatMode = repeatMode;
	}

	public Playlist.PlaylistMode getPlaylistMode()
	{
		return playlist != null ? playlist.playlistMode : Playlist.PlaylistMode.SEQUENTIAL;
	}

	/** In ms; -1 when unknown. */
	public int getDuration()
	{
		return isPrepared() ? player.getDuration() : -1;
	}

	/** In ms; -1 when unknown. */
	public int getPosition()
	{
		return isPrepared() ? player.getCurrentPosition() : -1;
	}

	public void seekTo(int ms)
	{
		if (isPrepared() && player.isSupported(PlayerInterface.Feature.SEEK_TO)) {
			player.seekTo(ms);
			final Intent intent = new Intent(BROADCAST_POSITION_CHANGED);
			intent.putExtra(EXTRA_SEEK_POSITION, ms);
			broadcaster.sendBroadcast(intent);
		}
	}

	//-------------- playlist managers -----------------

	/** A playlist manager has loaded a playlist. */
	static void onPlaylistLoaded(Playlist loaded)
	{
		offerPlaylist(loaded);
	}

	/** A playlist manager has expanded a playlist. */
	static void onPlaylistExpanded(Playlist expanded)
	{
		offerPlaylist(expanded);
	}

	/**
	 * A service that waits for a playlist of this id, or holds one, takes it; the managers call
	 * from their worker thread, so the services are told on the main thread.
	 */
	private static void offerPlaylist(final Playlist offered)
	{
		if (offered == null || offered.id == null)
			return;
		new Handler(Looper.getMainLooper()).post(new Runnable()
		{
			@Override
			public void run()
			{
				for (AudioService service : new ArrayList<AudioService>(services))
					service.takePlaylist(offered);
			}
		});
	}

	private void takePlaylist(Playlist offered)
	{
		if (offered.id.equals(pendingPlaylistId)) {
			pendingPlaylistId = null;
			playlist = offered;
			playTrack(pendingIndex, pendingTitle);
		}
		else if (playlist != null && playlist != offered && offered.id.equals(playlist.id)) {
			// The playing track stays current in the new list.
			final int index = currentItem != null ? offered.indexOfUri(currentItem.uri) : -1;
			if (offered.isValidIndex(index))
				offered.setCurrentIndex(index);
			offered.playerState = state;
			playlist = offered;
		}
	}

	//-------------- audio focus -----------------

	AudioAttributes getAudioAttributes()
	{
		return new AudioAttributes.Builder()
				.setUsage(AudioAttributes.USAGE_MEDIA)
				.setContentType(AudioAttributes.CONTENT_TYPE_MUSIC)
				.build();
	}

	AudioFocusRequest getAudioFocusRequest()
	{
		if (focusRequest == null) {
			focusRequest = new AudioFocusRequest.Builder(AudioManager.AUDIOFOCUS_GAIN)
					.setAudioAttributes(getAudioAttributes())
					.setOnAudioFocusChangeListener(audioFocusHelper)
					.build();
		}
		return focusRequest;
	}

	void tryToGetAudioFocus()
	{
		if (audioFocus != AudioFocus.FOCUSED && audioFocusHelper != null && (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
				? audioFocusHelper.requestFocus(getAudioFocusRequest()) : audioFocusHelper.requestFocus(AudioManager.STREAM_MUSIC)))
			audioFocus = AudioFocus.FOCUSED;
	}

	void giveUpAudioFocus()
	{
		if (audioFocus == AudioFocus.FOCUSED && audioFocusHelper != null && (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
				? audioFocusHelper.abandonFocus(getAudioFocusRequest()) : audioFocusHelper.abandonFocus()))
			audioFocus = AudioFocus.NO_FOCUS;
	}

	/** A lost focus pauses; focus regained after a transient loss resumes. */
	private void onAudioFocusChange(int change)
	{
		if (change == AudioManager.AUDIOFOCUS_GAIN) {
			audioFocus = AudioFocus.FOCUSED;
			if (pausedByFocusLoss && state == State.Paused)
				resumePlayback();
		}
		else if (change < 0) {
			audioFocus = AudioFocus.NO_FOCUS;
			if (state == State.Playing) {
				processPauseRequest(true);
				pausedByFocusLoss = change != AudioManager.AUDIOFOCUS_LOSS;
			}
		}
	}

	/** Requests and abandons audio focus, and hands focus changes to the service. */
	final class AudioFocusHelper implements AudioManager.OnAudioFocusChangeListener
	{
		private final AudioManager audioManager;

		AudioFocusHelper(Context context)
		{
			audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
		}

		boolean requestFocus(AudioFocusRequest request)
		{
			return audioManager.requestAudioFocus(request) == AudioManager.AUDIOFOCUS_REQUEST_GRANTED;
		}

		boolean requestFocus(int streamType)
		{
			return audioManager.requestAudioFocus(this, streamType, AudioManager.AUDIOFOCUS_GAIN) == AudioManager.AUDIOFOCUS_REQUEST_GRANTED;
		}

		boolean abandonFocus(AudioFocusRequest request)
		{
			return audioManager.abandonAudioFocusRequest(request) == AudioManager.AUDIOFOCUS_REQUEST_GRANTED;
		}

		boolean abandonFocus()
		{
			return audioManager.abandonAudioFocus(this) == AudioManager.AUDIOFOCUS_REQUEST_GRANTED;
		}

		@Override
		public void onAudioFocusChange(int focusChange)
		{
			AudioService.this.onAudioFocusChange(focusChange);
		}
	}

	/** PlayerInterface on android.media.MediaPlayer; its events go to the service. */
	static final class MediaPlayerAdapter implements PlayerInterface
	{
		private final MediaPlayer mediaPlayer = new MediaPlayer();
		private boolean prepared;

		MediaPlayerAdapter(final AudioService service, AudioAttributes attributes)
		{
			mediaPlayer.setAudioAttributes(attributes);
			mediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener()
			{
				@Override
				public void onPrepared(MediaPlayer mp)
				{
					prepared = true;
					service.onPrepared(mp);
				}
			});
			mediaPlayer.setOnCompletionListener(service);
			mediaPlayer.setOnErrorListener(service);
		}

		@Override
		public boolean isSupported(Feature feature)
		{
			return feature == Feature.SEEK_TO && prepared && mediaPlayer.getDuration() > 0;
		}

		@Override
		public void setDataSource(AssetFileDescriptor descriptor) throws IOException
		{
			mediaPlayer.setDataSource(descriptor.getFileDescriptor(), descriptor.getStartOffset(), descriptor.getLength());
		}

		@Override
		public void setDataSource(Context context, Uri uri) throws IOException
		{
			mediaPlayer.setDataSource(context, uri);
		}

		@Override
		public void prepareAsync()
		{
			mediaPlayer.prepareAsync();
		}

		@Override
		public void start()
		{
			mediaPlayer.start();
		}

		@Override
		public void pause()
		{
			mediaPlayer.pause();
		}

		@Override
		public void seekTo(int ms)
		{
			mediaPlayer.seekTo(ms);
		}

		@Override
		public int getDuration()
		{
			return mediaPlayer.getDuration();
		}

		@Override
		public int getCurrentPosition()
		{
			return mediaPlayer.getCurrentPosition();
		}

		@Override
		public boolean isPlaying()
		{
			return mediaPlayer.isPlaying();
		}

		@Override
		public void release()
		{
			mediaPlayer.release();
		}
	}
}
