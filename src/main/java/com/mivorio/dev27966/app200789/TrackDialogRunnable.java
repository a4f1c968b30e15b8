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
     * Gives the same dialog as TrackInfoCallback with null track info: only the title and location
     * are filled in.
     */
    @Override
    public final void run() {
        // Cancel the dialog
        audio.removeDialog(3);
        audio.clearTrackInfo();
        audio.refreshMenu();
        // The title and location come from the item captured at construction.
        audio.infoTitle = item.title;
        audio.infoArtist = "";
        audio.infoAlbum = "";
        audio.infoYear = "";
        audio.infoComment = "";
        audio.infoLocation = item.location;
        audio.updateTrackInfo();
        audio.trackInfoShown = true;
        audio.showDialog(2);
    }
} // TrackDialogRunnable
