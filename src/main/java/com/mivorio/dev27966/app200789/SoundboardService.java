/*
 * Plays soundboard clips as a service built on AudioService. Intent action strings are dispatched
 * by onStartCommand to the inherited process* methods. A receiver registered in onCreate and
 * unregistered in onDestroy pauses playback when audio becomes noisy. A PLAY request restarts a
 * clip that is already playing. Audio focus is requested and abandoned through audioFocusHelper,
 * and the audioFocus field records the outcome so each call happens only on a change of state.
 */
package com.mivorio.dev27966.app200789;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioFocusRequest;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.IBinder;

import unnamed.ServiceBinder;
import unnamed.PlayerInterface;

public class SoundboardService extends AudioService
{

	protected AudioFocusRequest audioFocusRequest = null;

	/**
	 * The noisy event is turned into a PAUSE intent and run directly through this service's own
	 * onStartCommand, without going through startService.
	 */
	private BroadcastReceiver noisyReceiver = new BroadcastReceiver()
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			// Pause the playback
			if(intent.getAction().equals(AudioManager.ACTION_AUDIO_BECOMING_NOISY)) {
				intent = new Intent("com.mivorio.dev27966.app200789.soundboard.action.PAUSE", null, context, AudioService.class);
				intent.putExtra("com.mivorio.dev27966.app200789.extra.IGNORE_PAUSE_IF_STOPPED", true);
				onStartCommand(intent, 0, 0);
			}
		}
	};

	@Override
	public IBinder onBind(Intent intent)
	{
		return new ServiceBinder<SoundboardService>(this);
	}

	@Override
	public void onCreate()
	{
		super.onCreate();
		try
		{
			// Registered on the application context so that the unregister call in onDestroy
			// matches it; any exception is swallowed so that service creation still completes.
			getApplicationContext().registerReceiver(noisyReceiver, new IntentFilter(AudioManager.ACTION_AUDIO_BECOMING_NOISY));
		}
		catch(Exception e) {}

	}

	@Override
	public void onDestroy()
	{
		super.onDestroy();
		try
		{
			// A failure here, such as the receiver never having been registered, is ignored so
			// that destruction carries on.
			getApplicationContext().unregisterReceiver(noisyReceiver);
		}
		catch(Exception e) {}

	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		// A null intent, or an action matching none of the strings below, does nothing.
		if(intent != null) {
			final String action = intent.getAction();
			if("com.mivorio.dev27966.app200789.soundboard.action.PLAY".equals(action)) {
				processPlayRequest(intent);
			}
			else if("com.mivorio.dev27966.app200789.soundboard.action.PAUSE".equals(action)) {
				processPauseRequest(true);
			}
			else if("com.mivorio.dev27966.app200789.soundboard.action.SKIP".equals(action)) {
				processSkipRequest();
			}
			else if("com.mivorio.dev27966.app200789.soundboard.action.STOP".equals(action)) {
				processStopRequest();
			}
			else if("com.mivorio.dev27966.app200789.soundboard.action.REWIND".equals(action)) {
				processRewindRequest();
			}
			else if("com.mivorio.dev27966.app200789.soundboard.action.URL".equals(action)) {
				processUrlRequest(intent);
			}
			else if("com.mivorio.dev27966.app200789.soundboard.action.PAUSE_IF_PLAYING".equals(action)) {
				processPauseIfPlayingRequest();
			}
			else if("com.mivorio.dev27966.app200789.soundboard.action.PLAY_IF_PAUSED".equals(action)) {
				processPlayIfPausedRequest(intent);
			}
		}

		// START_NOT_STICKY: if the process is killed, the system does not recreate the service
		// until a new start request arrives.
		return START_NOT_STICKY;
	}

	@Override
	public void onPrepared(MediaPlayer mediaPlayer)
	{
		// Runs when asynchronous preparation finishes: the state becomes Playing, the notification
		// shows the title plus the playing label, and then the base class starts the player.
		setState(State.Playing);
		updateNotification(getSongTitle() + " (" + getString(R.string.pl_playing) + ")");
		configAndStartPlayer();
	}

	@Override
	protected final void loadTrackInfo(String songId, long albumId)
	{
		//  NOT NEEDED
	}

	@Override
	final void processPlayRequest(Intent intent)
	{
		// Restart the sound from the beginning if it is already playing
		if(state == State.Playing && player != null && player.isSupported(PlayerInterface.Feature.SEEK_TO))
			player.seekTo(0);
		super.processPlayRequest(intent);
	}

	@Override
	protected final void showMessage(String msg)
	{
		//  NOT NEEDED
	}

	@Override
	final int getNotificationId()
	{
		// A fixed id, so every update replaces the same notification.
		return 1;
	}

	@Override
	final int getRequestCode()
	{
		return 2;
	}

	@Override
	protected final void onPlaybackStarted()
	{
		//  NOT NEEDED
	}

	@Override
	protected final void onPlaybackCompleted()
	{
		//  NOT NEEDED
	}

	@Override
	protected final void onPlaybackPaused()
	{
		//  NOT NEEDED
	}

	@Override
	protected final void onPlaybackStopped()
	{
		//  NOT NEEDED
	}

	@Override
	public final String getPlayAction()
	{
		// These action getters return the same strings that onStartCommand dispatches on, so
		// intents built from them come back to this service.
		return "com.mivorio.dev27966.app200789.soundboard.action.PLAY";
	}

	@Override
	public final String getPauseAction()
	{
		return "com.mivorio.dev27966.app200789.soundboard.action.PAUSE";
	}

	@Override
	public final String getStopAction()
	{
		return "com.mivorio.dev27966.app200789.soundboard.action.STOP";
	}

	@Override
	public final String getSkipAction()
	{
		return "com.mivorio.dev27966.app200789.soundboard.action.SKIP";
	}

	@Override
	public final String getRewindAction()
	{
		return "com.mivorio.dev27966.app200789.soundboard.action.REWIND";
	}

	@Override
	final AudioFocusRequest getAudioFocusRequest()
	{
		// The request is built once and cached, so the same object is passed when focus is
		// requested and when it is abandoned. Transient focus allows ducking, but this service
		// pauses instead of lowering its volume.
		if(audioFocusRequest == null) {
			audioFocusRequest = new AudioFocusRequest.Builder(AudioManager.AUDIOFOCUS_GAIN_TRANSIENT_MAY_DUCK)
					.setAudioAttributes(getAudioAttributes())
					.setAcceptsDelayedFocusGain(true)
					.setWillPauseWhenDucked(true)
					.setOnAudioFocusChangeListener(audioFocusHelper)
					.build();
		}
		return audioFocusRequest;
	}

	@Override
	final void giveUpAudioFocus()
	{
		// On Android O and later, the cached AudioFocusRequest is used. The state changes to
		// NO_FOCUS only if focus was held and abandoning it succeeded.
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			if(audioFocus == AudioService.AudioFocus.FOCUSED &&
					audioFocusHelper != null && audioFocusHelper.abandonFocus(getAudioFocusRequest())) {
				audioFocus = AudioService.AudioFocus.NO_FOCUS;
			}
		}
		else {
			if(audioFocus == AudioService.AudioFocus.FOCUSED && audioFocusHelper != null && audioFocusHelper.abandonFocus()) {
				audioFocus = AudioService.AudioFocus.NO_FOCUS;
			}
		}
	}

	@Override
	final void tryToGetAudioFocus()
	{
		// Focus is requested only when it is not already held, and the state is marked FOCUSED
		// only if the request succeeds. Before O, the legacy request on STREAM_MUSIC is used.
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			if(audioFocus != AudioService.AudioFocus.FOCUSED &&
					audioFocusHelper != null && audioFocusHelper.requestFocus(getAudioFocusRequest())) {
				audioFocus = AudioService.AudioFocus.FOCUSED;
			}
		}
		else if(audioFocus != AudioService.AudioFocus.FOCUSED && audioFocusHelper != null && audioFocusHelper.requestFocus(AudioManager.STREAM_MUSIC)) {
			audioFocus = AudioService.AudioFocus.FOCUSED;
		}
	}
}
