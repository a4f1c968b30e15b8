package com.mivorio.dev27966.app200789;

final class Audio19546$18 implements Runnable {

    final Audio19546 owner;
    final AudioItem item;

    Audio19546$18(Audio19546 audio19546, AudioItem audioitem) {
        owner = audio19546;
        item = audioitem;
    }

    /**
     * Shows dialog 2 with the item's location and artwork and empty text fields, matching the
     * null-track-info path of Audio19546$17.
     */
    public final void run() {
        owner.removeDialog(3);
        Audio19546.access$7000(owner);
        Audio19546.access$7300(owner);
        owner.detailsLocation = item.location;
        owner.detailsTitle = "";
        owner.detailsArtist = "";
        owner.detailsAlbum = "";
        owner.detailsComment = "";
        owner.detailsArtwork = item.artwork;
        Audio19546.access$6800(owner);
        owner.detailsReady = true;
        owner.showDialog(2);
    }
}
