package com.mivorio.dev27966.app200789;

final class Audio19544$18 implements Runnable {
	final Audio19544 audio;
	final AudioItem item;

	Audio19544$18(Audio19544 audio, AudioItem item) {
		this.audio = audio;
		this.item = item;
	}

	@Override
	public final void run() {
		audio.removeDialog(3);
		Audio19544.access$7000(audio);
		Audio19544.access$7300(audio);
		audio.nowPlayingTitle = item.title;
		audio.nowPlayingArtist = "";
		audio.nowPlayingAlbum = "";
		audio.nowPlayingYear = "";
		audio.nowPlayingGenre = "";
		audio.nowPlayingDescription = item.description;
		Audio19544.access$6800(audio);
		audio.nowPlayingInfoReady = true;
		audio.showDialog(2);
	}
}
