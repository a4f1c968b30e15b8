/*
 * Fallback task that shows the track info dialog with only the item's title and description,
 * clearing the other fields first so stale values from an earlier track are not shown.
 */
package com.mivorio.dev27966.app200789;

final class Audio19211$18 implements Runnable
{
	final Audio19545 audio;
	final AudioItem item;
	
	Audio19211$18(Audio19545 a, AudioItem i)
	{
		super();
		audio = a;
		item = i;
	}
	
	@Override
	public final void run()
	{
    	audio.removeDialog(Audio19545.DIALOG_PROGRESS);
		audio.stopBlink();
		audio.invalidateOptionsMenu();
		audio.trackInfoTitle = item.title;
		audio.trackInfoArtist = "";
		audio.trackInfoAlbum = "";
		audio.trackInfoYear = "";
		audio.trackInfoShoutcast = "";
		audio.trackInfoDescription = item.description;
		audio.showingTrackInfo = true;
		audio.showDialog(Audio19545.DIALOG_TRACK_INFO);
	}
}
