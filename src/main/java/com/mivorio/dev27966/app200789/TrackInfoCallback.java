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
        audio.clearTrackInfo();
        audio.infoTitle = item.title;
        // With no track info, the artist, album and year are shown as empty strings.
        if (trackInfo != null) {
            audio.infoArtist = trackInfo.artist;
            audio.infoAlbum = trackInfo.album;
            audio.infoYear = trackInfo.year;
        } else {
            audio.infoArtist = "";
            audio.infoAlbum = "";
            audio.infoYear = "";
        }
        // The comment is always cleared, even when track info is available.
        audio.infoComment = "";
        audio.infoLocation = item.location;
        audio.updateTrackInfo();
        audio.trackInfoShown = true;
        audio.refreshMenu();
        // The dialog is shown last, after the fields are updated and trackInfoShown is set.
        audio.showDialog(2);
    }
} // TrackInfoCallback
