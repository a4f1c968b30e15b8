package com.mivorio.dev27966.app200789;

import unnamed.TrackInfo;
import unnamed.TrackInfoListener;

// TrackInfoListener receives track info and displays it on the screen
final class TrackInfoCallback implements TrackInfoListener {
    final Audio19547 audio;
    final AudioItem item;

    TrackInfoCallback(Audio19547 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        // Cancel the dialog
        audio.removeDialog(3);
        audio.stopBlink();
        audio.trackTitle = item.title;
        // With no track info, the artist, album and year are shown as empty strings.
        if (trackInfo != null) {
            audio.trackArtist = trackInfo.artist;
            audio.trackAlbum = trackInfo.album;
            audio.trackYear = trackInfo.year;
        } else {
            audio.trackArtist = "";
            audio.trackAlbum = "";
            audio.trackYear = "";
        }
        // trackShoutcast is always cleared, even when track info is available.
        audio.trackShoutcast = "";
        audio.trackDescription = item.description;
        audio.showingTrackInfo = true;
        audio.invalidateOptionsMenu();
        // The dialog is shown last, after the fields are updated and showingTrackInfo is set.
        audio.showDialog(2);
    }
} // TrackInfoCallback
