/*
 * Track-info callback that closes the progress dialog, fills the activity's trackInfo fields from
 * the lookup and the item, and opens the track-info dialog.
 */
package com.mivorio.dev27966.app200789;

import unnamed.TrackInfo;
import unnamed.TrackInfoListener;

final class Audio19544$17 implements TrackInfoListener { 
	final Audio19545 audio;
	final AudioItem item;

	Audio19544$17(Audio19545 audio, AudioItem item) {
		this.audio = audio;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackInfo) {
		audio.removeDialog(Audio19545.DIALOG_PROGRESS);
		audio.stopBlink();
		audio.trackInfoTitle = item.title;
		// A null TrackInfo leaves artist, album and year blank, but the title and description from
		// the item are still shown.
		if (trackInfo != null) {
			audio.trackInfoArtist = trackInfo.artist;
			audio.trackInfoAlbum = trackInfo.album;
			audio.trackInfoYear = trackInfo.year;
		} else {
			audio.trackInfoArtist = "";
			audio.trackInfoAlbum = "";
			audio.trackInfoYear = "";
		}
		audio.trackInfoShoutcast = "";
		audio.trackInfoDescription = item.description;
		audio.showingTrackInfo = true;
		// The options menu is rebuilt only after showingTrackInfo is set to true, so the rebuilt
		// menu sees the new value.
		audio.invalidateOptionsMenu();
		audio.showDialog(Audio19545.DIALOG_TRACK_INFO);
	}
}
