/*
 * Drives AudioService and its SoundboardService subclass under Robolectric by sending start
 * intents through a ServiceController and then idling the main looper, so each command and any
 * work it posts finish before the assertions run. A LocalBroadcastManager receiver adds every
 * state, text, position, track and error broadcast to one shared list, which the extras and states
 * helpers filter by action. ShadowMediaPlayer is given a provider that reports 3000 ms media info
 * for any source, so runToEnd can move the clock past a track's end. setUp must register the
 * recorder and start the service before any helper reads the controller or service fields.
 */
package com.mivorio.dev27966.app200789;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAudioManager;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.io.File;
import java.net.InetSocketAddress;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;

import unnamed.ServiceBinder;

/** AudioService and SoundboardService driven by their intents. */
@RunWith(RobolectricTestRunner.class)
public class AudioServiceTest {

    private static final String FOLDER = "Audio19547/playlist_200789_27966_19547";
    /**
     * Length each fake track reports. getDuration is expected to equal it, and runToEnd idles for
     * LENGTH + 10 ms so the clock passes the end.
     */
    private static final int LENGTH = 3000;
    /**
     * Prefix of the soundboard's action strings; tests append PLAY, SKIP, REWIND and the rest to
     * it.
     */
    private static final String SB = "com.mivorio.dev27966.app200789.soundboard.action.";

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Every recorded broadcast in arrival order; tests clear it so that an empty list shows a
     * later command sent nothing.
     */
    private final List<Intent> sent = new ArrayList<>();
    private final BroadcastReceiver recorder = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            sent.add(intent);
        }
    };
    /**
     * Wildcard type so the soundboard tests can swap in SoundboardService through start().
     */
    private ServiceController<? extends AudioService> controller;
    private AudioService service;
    private HttpServer server;

    @Before
    public void setUp() {
        // Registered before the service starts so that every player it creates sees the 3000 ms
        // length.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(LENGTH, 0));
        // The filter names exactly the five broadcast actions the assertions read, so recorder
        // collects nothing else.
        IntentFilter filter = new IntentFilter(AudioService.BROADCAST_STATE_CHANGED);
        filter.addAction(AudioService.BROADCAST_NOW_PLAYING_TEXT_CHANGED);
        filter.addAction(AudioService.BROADCAST_POSITION_CHANGED);
        filter.addAction(AudioService.BROADCAST_TRACK_CHANGED);
        filter.addAction(AudioService.BROADCAST_ERROR);
        LocalBroadcastManager.getInstance(app).registerReceiver(recorder, filter);
        start(AudioService.class);
    }

    @After
    public void tearDown() {
        LocalBroadcastManager.getInstance(app).unregisterReceiver(recorder);
        // Tests that call start() again destroy the first controller themselves; this destroys
        // whichever one is current.
        controller.destroy();
        // Only the streaming test sets server, so the other tests leave it null.
        if (server != null) {
            server.stop(0);
        }
    }

    private void start(Class<? extends AudioService> type) {
        // create() runs onCreate only; no onStartCommand happens until send() delivers an intent.
        controller = Robolectric.buildService(type).create();
        service = controller.get();
    }

    /**
     * Titles are the upper-cased file names, so "tone_b.mp3" is expected as now-playing text
     * "TONE_B.MP3". Names starting with http get type "stream" and the others "asset";
     * descriptions are null.
     */
    private static Playlist playlist(String id, String... files) {
        String[] titles = new String[files.length];
        String[] types = new String[files.length];
        for (int i = 0; i < files.length; i++) {
            titles[i] = files[i].toUpperCase();
            types[i] = files[i].startsWith("http") ? "stream" : "asset";
        }
        return new Playlist(id, id, FOLDER, files, titles, null, types);
    }

    /**
     * Builds the three-track "tones" list; the shuffle happens before setPlaylist so the service
     * receives the shuffled order.
     */
    private Playlist give(Playlist.RepeatMode repeat, Playlist.PlaylistMode mode) {
        Playlist list = playlist("tones", "tone_a.mp3", "tone_b.mp3", "tone_c.mp3");
        list.repeatMode = repeat;
        list.playlistMode = mode;
        if (mode == Playlist.PlaylistMode.SHUFFLE) {
            list.shuffle();
        }
        service.setPlaylist(list);
        return list;
    }

    private Intent intent(String action) {
        // Explicit intent for the running service's own class, so soundboard actions reach
        // SoundboardService and not its parent.
        return new Intent(action, null, app, service.getClass());
    }

    private void send(Intent intent) {
        // Start id 1 with no flags; the idle afterwards runs whatever the command posted to the
        // main looper.
        controller.withIntent(intent).startCommand(0, 1);
        idle();
    }

    private void send(String action) {
        send(intent(action));
    }

    /**
     * getPlayAction is taken from the service itself because the action string differs between
     * AudioService and SoundboardService.
     */
    private void play(int index) {
        send(intent(service.getPlayAction()).putExtra(AudioService.EXTRA_TRACK_INDEX, index));
    }

    private void seek(int ms) {
        // Calls seekTo directly instead of sending an intent, then idles so the position broadcast
        // is delivered.
        service.seekTo(ms);
        idle();
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Lets the playing track run to its end, and the next one (if any) get ready. */
    private static void runToEnd() {
        // Advances the clock by 3010 ms, 10 ms past the end of any track; the second idle runs the
        // completion handling and the preparation of any next track.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(LENGTH + 10));
        idle();
    }

    /** Other tests' leftover threads may move the shared clock on a little. */
    private static void assertAt(int expected, int actual) {
        // Accepts any value in the range [expected, expected + 250); for example an expected 1500
        // passes for 1500 to 1749.
        assertTrue(expected + " ms expected, was " + actual, actual >= expected && actual < expected + 250);
    }

    private List<String> extras(String action, String extra) {
        List<String> values = new ArrayList<>();
        for (Intent intent : sent) {
            if (action.equals(intent.getAction())) {
                // String.valueOf turns int extras into text, so a track index of 1 is compared as
                // "1".
                values.add(String.valueOf(intent.getExtras().get(extra)));
            }
        }
        return values;
    }

    private List<String> states() {
        return extras(AudioService.BROADCAST_STATE_CHANGED, AudioService.EXTRA_STATE);
    }

    /**
     * Reads the index from whatever playlist the service now holds, which a reload can replace.
     */
    private int current() {
        return service.getPlaylist().getCurrentIndex();
    }

    @Test
    public void playBindsPreparesAndPlaysAnAssetTrack() {
        // onBind is expected to return a ServiceBinder whose service reference points back at this
        // service instance.
        ServiceBinder<?> binder = (ServiceBinder<?>) service.onBind(new Intent("com.mivorio.dev27966.app200789.audio.action.START"));
        assertSame(service, binder.service.get());
        give(Playlist.RepeatMode.OFF, Playlist.PlaylistMode.SEQUENTIAL);

        // A single PLAY is expected to give Preparing then Playing, one track-change broadcast for
        // index 1, foreground notification id 1 and an audio focus request.
        play(1);

        assertEquals(Arrays.asList("Preparing", "Playing"), states());
        assertEquals(Arrays.asList("1"), extras(AudioService.BROADCAST_TRACK_CHANGED, AudioService.EXTRA_TRACK_INDEX));
        assertEquals(Arrays.asList("TONE_B.MP3"), extras(AudioService.BROADCAST_NOW_PLAYING_TEXT_CHANGED, AudioService.EXTRA_NOW_PLAYING_TEXT));
        assertTrue(service.isPlaying() && service.isPrepared() && !service.isStreaming());
        assertEquals("tone_b.mp3", service.getCurrentItem().uri);
        assertEquals(AudioService.State.Playing, service.getPlaylist().playerState);
        assertEquals(LENGTH, service.getDuration());
        assertAt(0, service.getPosition());
        assertEquals("TONE_B.MP3", service.getNowPlayingText());
        assertEquals(1, shadowOf(service).getLastForegroundNotificationId());
        assertNotNull(shadowOf((AudioManager) app.getSystemService(Context.AUDIO_SERVICE)).getLastAudioFocusRequest());
    }

    @Test
    public void pauseSeekAndStopFollowTheTrack() {
        give(Playlist.RepeatMode.OFF, Playlist.PlaylistMode.SEQUENTIAL);
        play(0);

        // One seek gives exactly one position broadcast that carries the requested 1500.
        seek(1500);
        assertEquals(Arrays.asList("1500"), extras(AudioService.BROADCAST_POSITION_CHANGED, AudioService.EXTRA_SEEK_POSITION));
        assertAt(1500, service.getPosition());
        send(service.getPauseAction());
        assertTrue(service.isPaused() && service.isPrepared());
        // After STOP the service is expected to report -1 for duration and position, empty text,
        // and to have left the foreground.
        send(service.getStopAction());

        assertEquals(Arrays.asList("Preparing", "Playing", "Paused", "Stopped"), states());
        assertTrue(service.isStopped());
        assertEquals(-1, service.getDuration());
        assertEquals(-1, service.getPosition());
        assertEquals("", service.getNowPlayingText());
        assertTrue(shadowOf(service).isForegroundStopped());
    }

    @Test
    public void skipAndPreviousMoveThroughTheList() {
        give(Playlist.RepeatMode.OFF, Playlist.PlaylistMode.SEQUENTIAL);
        play(0);

        // SKIP moves from index 0 to 1 and keeps playing; PREVIOUS then returns to 0.
        send(service.getSkipAction());
        assertEquals(1, current());
        assertEquals("tone_b.mp3", service.getCurrentItem().uri);
        assertTrue(service.isPlaying());
        send(service.getPreviousAction());
        assertEquals(0, current());
        sent.clear();
        // Before the first track nothing precedes under repeat OFF: the track plays on.
        send(service.getPreviousAction());
        assertEquals(0, current());
        // No state broadcast means the first track was neither restarted nor stopped.
        assertTrue(states().isEmpty());
    }

    @Test
    public void whatFollowsATrackUnderEachRepeatAndShuffleMode() {
        // OFF: the next track, and after the last one the service stops.
        give(Playlist.RepeatMode.OFF, Playlist.PlaylistMode.SEQUENTIAL);
        play(1);
        // Track 1 ends and track 2 plays; the second end, after the last track, stops the service
        // and clears the text.
        runToEnd();
        assertEquals(2, current());
        assertTrue(service.isPlaying());
        runToEnd();
        assertTrue(service.isStopped());
        assertEquals("", service.getNowPlayingText());

        // ONE_TRACK: the same track again, while a manual skip still moves on.
        give(Playlist.RepeatMode.ONE_TRACK, Playlist.PlaylistMode.SEQUENTIAL);
        play(1);
        // Under ONE_TRACK the end of track 1 replays index 1.
        runToEnd();
        assertEquals(1, current());
        assertTrue(service.isPlaying());
        send(service.getSkipAction());
        assertEquals(2, current());

        // ALL_TRACKS: after the last track the first.
        give(Playlist.RepeatMode.ALL_TRACKS, Playlist.PlaylistMode.SEQUENTIAL);
        play(2);
        // Under ALL_TRACKS the end of track 2 wraps round to index 0.
        runToEnd();
        assertEquals(0, current());
        assertTrue(service.isPlaying());

        // SHUFFLE: every track once in the shuffled order, then the end.
        Playlist shuffled = give(Playlist.RepeatMode.OFF, Playlist.PlaylistMode.SHUFFLE);
        // Stops first, then resets the index to -1 so that next(MANUAL) selects the first track of
        // the shuffled order, which play() then starts.
        send(service.getStopAction());
        shuffled.setCurrentIndex(-1);
        assertTrue(shuffled.next(Playlist.ChangeSource.MANUAL));
        HashSet<Integer> played = new HashSet<>();
        play(current());
        // Three ends of three tracks; the set proves that each index played once, and the service
        // is stopped after the third end.
        for (int i = 0; i < 3; i++) {
            played.add(current());
            runToEnd();
        }
        assertEquals(new HashSet<>(Arrays.asList(0, 1, 2)), played);
        assertTrue(service.isStopped());
    }

    @Test
    public void whatEachActionDoesInEachState() {
        give(Playlist.RepeatMode.OFF, Playlist.PlaylistMode.SEQUENTIAL);

        // PAUSE while stopped says Stopped again, unless told to ignore it.
        send(service.getPauseAction());
        assertEquals(Arrays.asList("Stopped"), states());
        sent.clear();
        send(intent(service.getPauseAction()).putExtra(AudioService.EXTRA_IGNORE_PAUSE_IF_STOPPED, true));
        assertTrue(states().isEmpty());

        // PLAY of the playing track goes on; of the paused track resumes where it was.
        play(0);
        seek(1000);
        sent.clear();
        // A second PLAY of the track already playing sends no state broadcast and keeps the 1000
        // ms position.
        play(0);
        assertTrue(states().isEmpty());
        assertAt(1000, service.getPosition());
        send(service.getPauseAction());
        // PLAY after PAUSE gives Paused then Playing and resumes at 1000 ms.
        play(0);
        assertEquals(Arrays.asList("Paused", "Playing"), states());
        assertAt(1000, service.getPosition());

        // PLAY of another track starts it from 0.
        play(2);
        assertEquals(2, current());
        assertAt(0, service.getPosition());

        // STOP keeps the position for the next PLAY of that track, unless auto-resume is off.
        seek(1200);
        send(service.getStopAction());
        // STOP stores the position in startOffset, and the next PLAY of track 2 resumes from it.
        assertAt(1200, service.startOffset);
        play(2);
        assertAt(1200, service.getPosition());
        // startOffset is reset by hand before auto-resume is turned off, so the 0 ms start below
        // depends on auto-resume being off and not on the offset left over from before.
        service.startOffset = 0;
        service.setAutoResume(false);
        send(service.getStopAction());
        play(2);
        assertAt(0, service.getPosition());

        // STOP and REWIND while stopped do nothing.
        send(service.getStopAction());
        sent.clear();
        // A second STOP and a REWIND, both while already stopped, are expected to broadcast
        // nothing.
        send(service.getStopAction());
        send(service.getRewindAction());
        assertTrue(sent.isEmpty());
    }

    @Test
    public void aTrackThatCannotBeOpenedStopsWithAnError() {
        // A one-track list whose only file is not present.
        service.setPlaylist(playlist("broken", "missing.mp3"));

        play(0);

        assertEquals(Arrays.asList("Stopped"), states());
        assertEquals(Arrays.asList(app.getString(R.string.message_cannot_play_item)),
                extras(AudioService.BROADCAST_ERROR, AudioService.EXTRA_ERROR_MESSAGE));
        assertTrue(service.isStopped());
    }

    @Test
    public void aRemoteTrackIsStreamed() throws Exception {
        // Port 0 lets the system pick a free port; the URL is built from the port it actually
        // bound.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.start();
        String url = "http://127.0.0.1:" + server.getAddress().getPort() + "/live.mp3";
        service.setPlaylist(playlist("remote", url));

        play(0);

        assertTrue(service.isPlaying() && service.isStreaming());
        assertEquals(url, service.getCurrentItem().uri);

        // Once the shared cache index holds its download, the file plays instead.
        AudioCacheMap cache = new AudioCacheMap(null);
        AudioCacheMap.setDirectory(app.getCacheDir().getPath());
        assertTrue(new File(app.getCacheDir(), "live.mp3").createNewFile());
        cache.setFilename(url, "live.mp3");
        cache.setDownloaded(url, true);
        AudioCacheService.registerCache(AudioService.CACHE_FILE, cache);
        try {
            send(service.getStopAction());
            play(0);
            assertTrue(service.isPlaying() && !service.isStreaming());
        } finally {
            // The cache registry is static, so the index is removed again even when an assertion
            // fails, and later tests do not see it.
            AudioCacheService.registerCache(AudioService.CACHE_FILE, null);
        }
    }

    @Test
    public void aPlayForAnotherPlaylistLoadsItThroughItsManager() {
        give(Playlist.RepeatMode.OFF, Playlist.PlaylistMode.SEQUENTIAL);
        // Explicit intent for the manager service, wrapped below in an immutable PendingIntent
        // with request code 7.
        Intent load = new Intent("load", null, app, Audio19547_PlaylistManager.class);
        Intent autoPlay = intent(service.getPlayAction())
                .putExtra(AudioService.EXTRA_TRACK_INDEX, 5)
                .putExtra(AudioService.EXTRA_PLAYLIST_ID, "saved")
                .putExtra(AudioService.EXTRA_TITLE, "TONE_C.MP3")
                .putExtra(AudioService.EXTRA_PLAYLIST_LOAD_INTENT,
                        PendingIntent.getService(app, 7, load, PendingIntent.FLAG_IMMUTABLE));

        send(autoPlay);
        // The id "saved" differs from the held "tones" list, so the service starts the load intent
        // and stays stopped.
        assertEquals("load", shadowOf(app).getNextStartedService().getAction());
        assertTrue(service.isStopped());

        // The manager's hook hands the loaded list over; the titled track plays.
        Playlist saved = playlist("saved", "tone_a.mp3", "tone_c.mp3");
        AudioService.onPlaylistLoaded(saved);
        // The idle lets the service take over the loaded list and start playing it.
        idle();
        assertSame(saved, service.getPlaylist());
        assertEquals(1, current());
        assertTrue(service.isPlaying());

        // A reload of the held playlist is taken, with the playing track kept current.
        Playlist reloaded = playlist("saved", "tone_b.mp3", "tone_a.mp3", "tone_c.mp3");
        // In the reloaded list "tone_c.mp3" sits at index 2, so the playing track is expected to
        // stay current at its new index, still in the Playing state.
        AudioService.onPlaylistExpanded(reloaded);
        idle();
        assertSame(reloaded, service.getPlaylist());
        assertEquals(2, current());
        assertEquals(AudioService.State.Playing, reloaded.playerState);
    }

    @Test
    public void audioFocusLossPausesAndItsReturnResumes() {
        give(Playlist.RepeatMode.OFF, Playlist.PlaylistMode.SEQUENTIAL);
        play(0);
        ShadowAudioManager audio = shadowOf((AudioManager) app.getSystemService(Context.AUDIO_SERVICE));
        // The listener registered with the last focus request, called directly to simulate focus
        // changes.
        AudioManager.OnAudioFocusChangeListener listener = audio.getLastAudioFocusRequest().listener;

        listener.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS_TRANSIENT);
        assertTrue(service.isPaused());
        listener.onAudioFocusChange(AudioManager.AUDIOFOCUS_GAIN);
        assertTrue(service.isPlaying());
        // After a permanent loss a later gain leaves playback paused, unlike after the transient
        // loss above.
        listener.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS);
        listener.onAudioFocusChange(AudioManager.AUDIOFOCUS_GAIN);
        assertTrue(service.isPaused());
        send(service.getStopAction());
        // STOP is expected to give up audio focus.
        assertNotNull(audio.getLastAbandonedAudioFocusRequest());
    }

    @Test
    public void soundboardActionsInEachState() {
        // The AudioService started in setUp is destroyed before start() replaces the controller,
        // because tearDown destroys only the current one.
        controller.destroy();
        start(SoundboardService.class);
        give(Playlist.RepeatMode.ALL_TRACKS, Playlist.PlaylistMode.SEQUENTIAL);

        // PLAY restarts a playing sound from 0.
        send(intent(SB + "PLAY").putExtra(AudioService.EXTRA_TRACK_INDEX, 0));
        assertTrue(service.isPlaying());
        seek(1000);
        // Unlike AudioService, a PLAY of the sound already playing restarts it from 0.
        send(intent(SB + "PLAY").putExtra(AudioService.EXTRA_TRACK_INDEX, 0));
        assertTrue(service.isPlaying());
        assertAt(0, service.getPosition());
        // Request code 2 of the notification's content intent is read through the shadow of that
        // PendingIntent.
        assertEquals(2, shadowOf(shadowOf(service).getLastForegroundNotification().contentIntent).getRequestCode());

        // PLAY_IF_PAUSED and PAUSE_IF_PLAYING act only in their state.
        send(SB + "PLAY_IF_PAUSED");
        send(SB + "PAUSE_IF_PLAYING");
        assertTrue(service.isPaused());
        send(SB + "PAUSE_IF_PLAYING");
        assertTrue(service.isPaused());
        send(SB + "PLAY_IF_PAUSED");
        assertTrue(service.isPlaying());

        // SKIP plays the next sound, REWIND goes back to 0, PAUSE and STOP.
        send(SB + "SKIP");
        assertEquals(1, current());
        seek(2000);
        send(SB + "REWIND");
        assertAt(0, service.getPosition());
        send(SB + "PAUSE");
        assertTrue(service.isPaused());
        send(SB + "STOP");
        assertTrue(service.isStopped());

        // A sound's end stops the soundboard, whatever the repeat mode.
        send(intent(SB + "PLAY").putExtra(AudioService.EXTRA_TRACK_INDEX, 2));
        // Under ALL_TRACKS the end of sound 2 still stops the service, and the index stays at 2.
        runToEnd();
        assertTrue(service.isStopped());
        assertEquals(2, current());

        // URL plays the data uri under its title.
        send(intent(SB + "URL").setData(Uri.parse("file:///sdcard/sound.mp3")).putExtra(AudioService.EXTRA_TITLE, "Horn"));
        assertTrue(service.isPlaying() && !service.isStreaming());
        assertEquals("Horn", service.getNowPlayingText());
    }

    @Test
    public void soundboardPausesWhenAudioBecomesNoisy() {
        controller.destroy();
        start(SoundboardService.class);
        give(Playlist.RepeatMode.OFF, Playlist.PlaylistMode.SEQUENTIAL);
        Intent noisy = new Intent(AudioManager.ACTION_AUDIO_BECOMING_NOISY);

        // While nothing plays, the noisy broadcast causes no state broadcast; while playing, it
        // pauses.
        app.sendBroadcast(noisy);
        idle();
        assertTrue(states().isEmpty());

        send(intent(SB + "PLAY").putExtra(AudioService.EXTRA_TRACK_INDEX, 0));
        app.sendBroadcast(noisy);
        idle();
        assertTrue(service.isPaused());
    }
}
