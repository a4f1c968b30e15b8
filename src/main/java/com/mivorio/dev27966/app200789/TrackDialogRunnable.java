package com.mivorio.dev27966.app200789;

// TrackDialogRunnable shows the track dialog with empty track details
final class TrackDialogRunnable implements Runnable {
    final Audio19547 audio;
    final AudioItem item;

    TrackDialogRunnable(Audio19547 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    /**
     * Gives the same dialog as TrackInfoCallback with null track info: only the title and description
     * are filled in.
     */
    @Override
    public final void run() {
        // Cancel the dialog
        audio.removeDialog(3);
        audio.stopBlink();
        audio.invalidateOptionsMenu();
        // The title and description come from the item captured at construction.
        audio.trackTitle = item.title;
        audio.trackArtist = "";
        audio.trackAlbum = "";
        audio.trackYear = "";
        audio.trackShoutcast = "";
        audio.trackDescription = item.description;
        audio.showingTrackInfo = true;
        audio.showDialog(2);
    }
} // TrackDialogRunnable
