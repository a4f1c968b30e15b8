package com.mivorio.dev27966.app200789;

import unnamed.TrackInfo;
import unnamed.TrackInfoListener;

final class Audio19544$17 implements TrackInfoListener { 
	final Audio19544 audio;
	final AudioItem item;

	Audio19544$17(Audio19544 audio, AudioItem item) {
		this.audio = audio;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackInfo) {
		audio.removeDialog(3);
		Audio19544.access$7000(audio);
		audio.nowPlayingTitle = item.title;
		if (trackInfo != null) {
			audio.nowPlayingArtist = trackInfo.artist;
			audio.nowPlayingAlbum = trackInfo.album;
			audio.nowPlayingYear = trackInfo.year;
		} else {
			audio.nowPlayingArtist = "";
			audio.nowPlayingAlbum = "";
			audio.nowPlayingYear = "";
		}
		audio.nowPlayingGenre = "";
		audio.nowPlayingDescription = item.description;
		Audio19544.access$6800(audio);
		audio.nowPlayingInfoReady = true;
		Audio19544.access$7300(audio);
		audio.showDialog(2);
	}
}
