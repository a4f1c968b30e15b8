/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread
 * and reports each outcome through local broadcasts. Each step records a PlaylistStatus in two
 * places: the instance field, which feeds broadcast extras, and private shared preferences, which
 * the static helpers read from other components. The loaded or expanded playlist is kept in a
 * static field so callers without a service reference can fetch it. A CANCEL intent is handled in
 * onStartCommand on the main thread by flagging the running loader or expander. The worker then
 * checks those flags after each step and reports a cancelled status.
 */
package com.mivorio.dev27966.app200789;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

import unnamed.PlaylistStatus;

public class Audio19211_PlaylistManager extends IntentService
{
	/**
	 * Matches the start of the action and broadcast names used here, but not the extra keys, which
	 * lack the Audio19211 segment.
	 */
	static public String getPrefix()
	{
		return "com.mivorio.dev27966.app200789.Audio19211.PlaylistManager.";
	}

	static PlaylistStatus getStatus(ContextWrapper context)
	{
		// Stays UNKNOWN until setStatus has written a value.
		PlaylistStatus result = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = context.getSharedPreferences("com.mivorio.dev27966.app200789.Audio19211.PlaylistManager",Context.MODE_PRIVATE);
		if (prefs != null && prefs.contains("STATUS"))
		{
			// valueOf needs the stored string to match a constant name exactly; setStatus writes
			// name(), so the two round-trip.
			result = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		}
		return result;
	}

	static Intent createLoadIntent(Context context, String filename)
	{	
		// Explicit intent aimed at this service class.
		Intent result = new Intent("com.mivorio.dev27966.app200789.Audio19211.PlaylistManager.action.LOAD",null,context,Audio19211_PlaylistManager.class);
		result.putExtra("com.mivorio.dev27966.app200789.PlaylistManager.extra.FILENAME",filename);
		// A max age of 0 turns off the staleness check in loadPlaylist; an intent without this
		// extra gets the one-day default in onHandleIntent.
		result.putExtra("com.mivorio.dev27966.app200789.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
		return result;
	}

	static Playlist getCurrentPlaylist()
	{
		// Static, so the playlist outlives one service instance and can be read by activities.
		return currentPlaylist;
	}
	
	static void setCurrentPlaylist(Playlist value)
	{
		currentPlaylist = value;
	}
	
	/**
	 * Both helpers read the persisted status, so they work from any component with a context;
	 * EXPANDING counts as true for each.
	 */
	static boolean isLoadingOrExpanding(ContextWrapper context)
	{
		PlaylistStatus status = getStatus(context);
		return ((status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING));
	}
	
	static boolean isSavingOrExpanding(ContextWrapper context)
	{
		PlaylistStatus status = getStatus(context);
		return ((status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING));
	}
	
	static boolean isExpanding(ContextWrapper context)
	{
		PlaylistStatus status = getStatus(context);
		return (status == PlaylistStatus.EXPANDING);
	}
	
	public Audio19211_PlaylistManager()
    {
        super("Audio19211_PlaylistManager");
    }

    @Override
	public void onCreate()
    {
        super.onCreate();
    	// Must be ready before onHandleIntent runs, since every branch there broadcasts through
    	// it.
    	broadcaster = LocalBroadcastManager.getInstance(this);
    }
    
    @Override
	public void onDestroy()
    {
		// A save in progress is left to finish; only a pending or running load and expansion are
		// flagged as cancelled.
		if (status != PlaylistStatus.SAVING && loader != null && (loader.isPending() || loader.isRunning()))
		{
			loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}
		if (expander != null && (expander.isPending() || expander.isRunning()))
		{
			expander.cancel();
		}
		super.onDestroy();
    }

    @Override
	public int onStartCommand(Intent intent, int flags, int startId)
    {
    	// This runs on the main thread before the intent is queued, so CANCEL takes effect while
    	// the worker is still busy with an earlier request.
    	if (intent != null)
    	{
    		final String action = intent.getAction();
    		if ("com.mivorio.dev27966.app200789.Audio19211.PlaylistManager.action.CANCEL".equals(action))
    		{
    			// Nothing in this class clears the flag, so it stays set for this instance and the
    			// LOAD and EXPAND branches treat any later request it handles as cancelled.
    			cancelled = true;
    			if (loader != null)
    			{
    				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
    			}
    			if (expander != null)
    			{
    				expander.cancel();
    			}
    			stopSelf();
    		}
    	}
    	// The CANCEL intent is still queued; onHandleIntent does nothing for it.
    	return super.onStartCommand(intent, flags, startId);
    }
    
    @Override
	protected void onHandleIntent(Intent intent)
    {
    	if (intent != null)
    	{
    		final String action = intent.getAction();
    		
    		if ("com.mivorio.dev27966.app200789.Audio19211.PlaylistManager.action.LOAD".equals(action))
    		{
    			// Set first so the static helpers report loading while the file is read.
    			setStatus(PlaylistStatus.LOADING);
    			Playlist playlist = null;
    			final String filename = intent.getStringExtra("com.mivorio.dev27966.app200789.PlaylistManager.extra.FILENAME");
    			final long maxAge = intent.getLongExtra("com.mivorio.dev27966.app200789.PlaylistManager.extra.MAX_AGE_MILLISECS",86400000L);
    			// A null or empty filename is an immediate error; the FILENAME extra is omitted
    			// when it is null.
    			if (filename != null && !"".equals(filename))
    			{
    				playlist = loadPlaylist(filename,maxAge);
    			}
    			else
    			{
    				setStatus(PlaylistStatus.ERROR_LOADING);
    				broadcastError(filename,null);
    				return;
    			}
    			// Cancellation is checked before the result, so a playlist that did load is
    			// discarded if a cancel arrived meanwhile. A cancelled expander left over from an
    			// earlier request also marks this load cancelled.
    			if (cancelled || ((loader != null && loader.isCancelled())) || ((expander != null && expander.isCancelled())))
    			{
    				setStatus(PlaylistStatus.CANCELLED_LOADING);
    				broadcastError(filename,null);
    			}
    			else if (playlist != null)
				{
    				if (playlist != null)
    				{
    					Intent broadcastIntent = new Intent();
    					broadcastIntent.setAction("com.mivorio.dev27966.app200789.Audio19211.PlaylistManager.broadcast.PLAYLIST_LOADED");
    					broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
    					// The static playlist is replaced before the broadcast goes out, so
    					// receivers calling getCurrentPlaylist see the new one.
    					currentPlaylist = playlist;
    					broadcastIntent.putExtra("com.mivorio.dev27966.app200789.PlaylistManager.extra.FILENAME", filename);
    					broadcastIntent.putExtra("com.mivorio.dev27966.app200789.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
    					broadcaster.sendBroadcast(broadcastIntent);
    				}
				}
    			else
    			{
    				Intent broadcastIntent = new Intent();
    				broadcastIntent.setAction("com.mivorio.dev27966.app200789.Audio19211.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
    				broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
    				// The status carries the reason loadPlaylist recorded, such as STALE,
    				// NOT_FOUND or ERROR_LOADING.
    				broadcastIntent.putExtra("com.mivorio.dev27966.app200789.PlaylistManager.extra.STATUS", status.name());
    				broadcastIntent.putExtra("com.mivorio.dev27966.app200789.PlaylistManager.extra.FILENAME", filename);
    				broadcaster.sendBroadcast(broadcastIntent);
    			}
    		}
    		else if ("com.mivorio.dev27966.app200789.Audio19211.PlaylistManager.action.EXPAND".equals(action))
    		{
    			setStatus(PlaylistStatus.EXPANDING);
    			// Snapshot of the static playlist, so later changes to the field do not affect
    			// this expansion.
    			final Playlist source = currentPlaylist;
    			if (source != null)
    			{
    				Playlist expandedPlaylist = null;
    				final String playlistId = source.id;
    				// The four array ids default to 0; callers must supply real string-array
    				// resources, because getStringArray throws Resources.NotFoundException for an
    				// id it cannot find.
    				final int filesArrayId = intent.getIntExtra("com.mivorio.dev27966.app200789.PlaylistManager.extra.FILES_RES_ID", 0);
    				final int titlesArrayId = intent.getIntExtra("com.mivorio.dev27966.app200789.PlaylistManager.extra.TITLES_RES_ID",0);
    				final int descriptionsArrayId = intent.getIntExtra("com.mivorio.dev27966.app200789.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
    				final int typesArrayId = intent.getIntExtra("com.mivorio.dev27966.app200789.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
    				final String filename = intent.getStringExtra("com.mivorio.dev27966.app200789.PlaylistManager.extra.FILENAME");
    				// Saving after expansion needs the flag set and a filename that is not empty.
    				final boolean saveAfterExpanding = (!"".equals(filename) && intent.getBooleanExtra("com.mivorio.dev27966.app200789.PlaylistManager.extra.SAVE_AFTER_EXPANDING",false));

    				if (cancelled)
    				{
    					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
    					broadcastError(null,source.id);
    					return;
    				}
    				else if (source != null)
    				{
    					Resources resources = this.getResources();
    					if (resources != null)
    					{
    						// Stored in the field before work starts so a CANCEL on the main
    						// thread can reach it.
    						expander = new Playlist.PlaylistExpander(source.id,source.name);
    						if (expander != null)
    						{
    							final String[] files = resources.getStringArray(filesArrayId);
    							final String[] titles = resources.getStringArray(titlesArrayId);
    							final String[] descriptions = resources.getStringArray(descriptionsArrayId);
    							final String[] types = resources.getStringArray(typesArrayId);
    							final Playlist.PlaylistExpander currentExpander = expander;
    							// Metadata is copied from the source playlist so the expanded one
    							// keeps it.
    							currentExpander.description = source.description;
    							currentExpander.artwork = source.artwork;
    							currentExpander.category = source.category;
    							currentExpander.extras = source.extras;
    							expandedPlaylist = currentExpander.addTracks(files,titles,descriptions,types).build();
    						}
    					}
    				}
    				// Checked after the build, so a cancelled expansion discards whatever was
    				// built.
    				if (expander != null && expander.isCancelled())
    				{
    					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
    					broadcastError(null,playlistId);
    				}
    				else if (expandedPlaylist != null)
    				{
    					setStatus(PlaylistStatus.EXPANDED);
    					// AudioService hears of the new playlist before the broadcast and before
    					// the static field is replaced.
    					AudioService.onPlaylistExpanded(expandedPlaylist);
    					if (expandedPlaylist != null)
    					{
        					Intent broadcastIntent = new Intent();
        					broadcastIntent.setAction("com.mivorio.dev27966.app200789.Audio19211.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
        					broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        					currentPlaylist = expandedPlaylist;
        					broadcastIntent.putExtra("com.mivorio.dev27966.app200789.PlaylistManager.extra.PLAYLIST_ID", expandedPlaylist.id);
        					broadcaster.sendBroadcast(broadcastIntent);
    					}
    					// The save runs on the same worker thread after the broadcast; its SAVING
    					// and then SAVED or ERROR_SAVING status overwrites EXPANDED.
    					if (saveAfterExpanding)
    					{
    						savePlaylist(expandedPlaylist,filename);
    					}
    				}
    				else
    				{
    					setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null,playlistId);
    				}
    			}
    			else
    			{
    				// There was no current playlist to expand.
    				setStatus(PlaylistStatus.ERROR_EXPANDING);
    				broadcastError(null,null);
    			}
    		}
    		else if ("com.mivorio.dev27966.app200789.Audio19211.PlaylistManager.action.SAVE".equals(action))
    		{
    			setStatus(PlaylistStatus.SAVING);
    			// Saves whatever the static field holds at this moment; a null playlist ends in
    			// ERROR_SAVING inside savePlaylist.
    			final Playlist playlist = currentPlaylist;
    			final String filename = intent.getStringExtra("com.mivorio.dev27966.app200789.PlaylistManager.extra.FILENAME");
    			savePlaylist(playlist,filename);
    		}
    		else if ("com.mivorio.dev27966.app200789.Audio19211.PlaylistManager.action.CANCEL".equals(action))
    		{
    			// cancelling is handled in onStartCommand
    		}
    	}
    }

    /**
     * Returns null unless the file loads fresh. Stale, missing, failed and IO failures set a
     * status; a cancelled loader leaves it unchanged.
     */
    private Playlist loadPlaylist(String filename, long maxAge)
    {
    	Playlist result = null;
    	// Kept in the field so a CANCEL from the main thread can flag it while load is running.
    	loader = new Playlist.PlaylistLoader();
		if (loader != null)
		{
			try
			{
				// The time is taken before loading, so the time spent reading the file does not
				// count toward the playlist's age.
				final long now = System.currentTimeMillis();
				loader.load(this,filename);
				if (!loader.isCancelled() && !loader.isFailed())
				{
					// a saved playlist older than the allowed age is not used
					long playlistAge = now - loader.timestamp;
					// Example: with maxAge 86400000, a timestamp 90000000 ms before now is stale.
					// A timestamp later than now gives a negative age and is stale too. A maxAge
					// of 0 accepts any age.
					if (maxAge > 0 && (playlistAge < 0 || playlistAge > maxAge))
					{
						setStatus(PlaylistStatus.STALE);
					}
					else
					{
						result = loader.getPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						AudioService.onPlaylistLoaded(result);
					}
				}
				else if (loader.isFailed())
				{
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			}
			catch (FileNotFoundException exception)
			{
				// This catch must stay ahead of the IOException catch, because
				// FileNotFoundException is its subclass.
				setStatus(PlaylistStatus.NOT_FOUND);
			}
			catch (IOException exception)
			{
				exception.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return result;
    }
    
    private void savePlaylist(Playlist playlist, String filename)
    {
    	// A null playlist, or a null or empty filename, skips straight to the error path below.
    	if (playlist != null && filename != null && !"".equals(filename))
    	{
			setStatus(PlaylistStatus.SAVING);
    		// Replaces the load loader; because status is SAVING, onDestroy will not cancel this
    		// one.
    		loader = new Playlist.PlaylistLoader(playlist);
			if (loader != null)
			{
				try
				{
					loader.save(this,filename);
					setStatus(PlaylistStatus.SAVED);
					Intent broadcastIntent = new Intent();
					broadcastIntent.setAction("com.mivorio.dev27966.app200789.Audio19211.PlaylistManager.broadcast.PLAYLIST_SAVED");
					broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
					broadcastIntent.putExtra("com.mivorio.dev27966.app200789.PlaylistManager.extra.FILENAME", filename);
					broadcaster.sendBroadcast(broadcastIntent);
					// Returning here keeps a successful save out of the error path below.
					return;
				}
				catch (IOException e)
				{
					e.printStackTrace();
				}
			}
    	}
    	// Reached on rejected input or when save threw an IOException.
    	setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename,null);
    }
    
    private void broadcastError(String filename, String playlistId)
    {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction("com.mivorio.dev27966.app200789.Audio19211.PlaylistManager.broadcast.ERROR");
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		// Uses the instance status, so callers must call setStatus before broadcasting an error.
		broadcastIntent.putExtra("com.mivorio.dev27966.app200789.PlaylistManager.extra.STATUS", status.name());
		if (filename != null)
		{
			broadcastIntent.putExtra("com.mivorio.dev27966.app200789.PlaylistManager.extra.FILENAME", filename);
		}
		if (playlistId != null)
		{
			broadcastIntent.putExtra("com.mivorio.dev27966.app200789.PlaylistManager.extra.PLAYLIST_ID", playlistId);
		}
		broadcaster.sendBroadcast(broadcastIntent);
    }
    
    /**
     * The field and the stored preference are updated together; commit writes synchronously, so
     * getStatus sees the new value as soon as this returns.
     */
    private void setStatus(PlaylistStatus status)
    {
    	this.status = status;
		SharedPreferences prefs = getSharedPreferences("com.mivorio.dev27966.app200789.Audio19211.PlaylistManager",Context.MODE_PRIVATE);
		if (prefs != null)
		{
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null)
			{
				editor.putString("STATUS", status.name());
				editor.commit();
			}
		}
    }
    
    /**
     * Volatile because the worker thread writes these while onStartCommand and onDestroy read or
     * change them on the main thread.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
    private volatile boolean cancelled;
    private LocalBroadcastManager broadcaster;
    /**
     * Starts as UNKNOWN, so broadcastError always has a name to send.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    private static Playlist currentPlaylist;
}
