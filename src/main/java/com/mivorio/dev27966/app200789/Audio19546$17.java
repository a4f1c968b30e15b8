/*
 * Finishes a track-info lookup for one item. It dismisses the progress dialog, stops the blink and
 * copies title, artist and album onto the owning activity, then refreshes the options menu and
 * opens the track-info dialog.
 */
package com.mivorio.dev27966.app200789;

import unnamed.TrackInfo;
import unnamed.TrackInfoListener;

final class Audio19546$17 implements TrackInfoListener {

    final Audio19545 owner;
    final AudioItem item;

    Audio19546$17(Audio19545 activity, AudioItem audioitem) {
        owner = activity;
        item = audioitem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackinfo) {
        owner.removeDialog(Audio19545.DIALOG_PROGRESS);
        owner.stopBlink();
        if (null != trackinfo) {
            owner.trackInfoTitle = trackinfo.title;
            owner.trackInfoArtist = trackinfo.artist;
            owner.trackInfoAlbum = trackinfo.album;
        } else {
            owner.trackInfoTitle = "";
            owner.trackInfoArtist = "";
            owner.trackInfoAlbum = "";
        }

        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        // showingTrackInfo is set before showDialog(DIALOG_TRACK_INFO) so the dialog finds complete details.
        owner.showingTrackInfo = true;
        owner.invalidateOptionsMenu();
        owner.showDialog(Audio19545.DIALOG_TRACK_INFO);
    }
}
