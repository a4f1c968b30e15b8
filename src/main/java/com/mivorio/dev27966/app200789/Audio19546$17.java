package com.mivorio.dev27966.app200789;

import unnamed.TrackInfo;
import unnamed.TrackInfoListener;

final class Audio19546$17 implements TrackInfoListener {

    final Audio19546 owner;
    final AudioItem item;

    Audio19546$17(Audio19546 audio19546, AudioItem audioitem) {
        owner = audio19546;
        item = audioitem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackinfo) {
        // Dialog 3 is removed before the details are filled in and dialog 2 is shown.
        owner.removeDialog(3);
        Audio19546.access$7000(owner);
        owner.detailsLocation = item.location;
        if (null != trackinfo) {
            owner.detailsTitle = trackinfo.title;
            owner.detailsArtist = trackinfo.artist;
            owner.detailsAlbum = trackinfo.album;
        } else {
            owner.detailsTitle = "";
            owner.detailsArtist = "";
            owner.detailsAlbum = "";
        }

        owner.detailsComment = "";
        owner.detailsArtwork = item.artwork;
        Audio19546.access$6800(owner);
        // detailsReady is set before showDialog(2) so the dialog finds complete details.
        owner.detailsReady = true;
        Audio19546.access$7300(owner);
        owner.showDialog(2);
    }
}
