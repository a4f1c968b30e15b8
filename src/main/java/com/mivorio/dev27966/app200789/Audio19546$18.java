package com.mivorio.dev27966.app200789;

final class Audio19546$18 implements Runnable {

    final Audio19545 owner;
    final AudioItem item;

    Audio19546$18(Audio19545 activity, AudioItem audioitem) {
        owner = activity;
        item = audioitem;
    }

    /**
     * Shows dialog 2 with the item's description and empty text fields, matching the
     * null-track-info path of Audio19546$17.
     */
    public final void run() {
        owner.removeDialog(Audio19545.DIALOG_PROGRESS);
        owner.stopBlink();
        owner.invalidateOptionsMenu();
        owner.trackInfoTitle = "";
        owner.trackInfoArtist = "";
        owner.trackInfoAlbum = "";
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        owner.showingTrackInfo = true;
        owner.showDialog(Audio19545.DIALOG_TRACK_INFO);
    }
}
