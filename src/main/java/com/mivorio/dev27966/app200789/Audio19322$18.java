package com.mivorio.dev27966.app200789;

final class Audio19322$18 implements Runnable
{
	final Audio19322 audio;
	final AudioItem item;
	
	Audio19322$18(Audio19322 a, AudioItem i)
	{
		super();
		audio = a;
		item = i;
	}
	
	@Override
	public final void run()
	{
    	// Fallback that shows only the item's title and description, with every other field
    	// cleared.
    	audio.removeDialog(3);
		audio.stopBlinking();
		audio.updateRefreshAction();
		audio.trackInfoTitle = item.title;
		audio.trackInfoArtist = "";
		audio.trackInfoAlbum = "";
		audio.trackInfoYear = "";
		audio.trackInfoShoutcast = "";
		audio.trackInfoDescription = item.description;
		audio.updateTrackInfoViews();
		audio.showingTrackInfo = true;
		audio.showDialog(2);
	}
}
