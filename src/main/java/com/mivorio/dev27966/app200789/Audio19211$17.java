/*
 * Track info callback that closes the progress dialog, fills the activity's track info fields from
 * the item and the lookup result, and opens the track info dialog.
 */
package com.mivorio.dev27966.app200789;

import unnamed.TrackInfo;
import unnamed.TrackInfoListener;

final class Audio19211$17 implements TrackInfoListener
{
    final Audio19545 audio;
    final AudioItem item;

	Audio19211$17(Audio19545 a, AudioItem i)
	{
		super();
		audio = a;
		item = i;
	}
	
    @Override
	public final void onTrackInfo(TrackInfo track)
    {
    	audio.removeDialog(Audio19545.DIALOG_PROGRESS);
		audio.stopBlink();
		// Title and description always come from the item; only artist, album and year come from
		// the lookup.
		audio.trackInfoTitle = item.title;
		if (track != null)
		{
			audio.trackInfoArtist = track.artist;
			audio.trackInfoAlbum = track.album;
			audio.trackInfoYear = track.year;
		}
		else
		{
			// A null result leaves those three fields empty rather than keeping values from an
			// earlier track.
			audio.trackInfoArtist = "";
			audio.trackInfoAlbum = "";
			audio.trackInfoYear = "";
		}
		audio.trackInfoShoutcast = "";
		audio.trackInfoDescription = item.description;
		audio.showingTrackInfo = true;
		audio.invalidateOptionsMenu();
		audio.showDialog(Audio19545.DIALOG_TRACK_INFO);
    }
}
