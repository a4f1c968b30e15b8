/*
 * Fills the track-info fields of Audio19545 from a fetched TrackInfo and the item, then swaps the
 * progress dialog for the track-info dialog.
 */
package com.mivorio.dev27966.app200789;

import unnamed.TrackInfo;
import unnamed.TrackInfoListener;

final class Audio19545$17 implements TrackInfoListener {

    final Audio19545 activity;
    final AudioItem item;

    Audio19545$17(Audio19545 activity, AudioItem audioitem)
    {
        this.activity = activity;
        item = audioitem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackinfo)
    {
        activity.removeDialog(Audio19545.DIALOG_PROGRESS);
        activity.stopBlink();
        activity.trackInfoTitle = item.title;
        // A null TrackInfo still opens the dialog: artist, album and year become empty strings,
        // while title and description always come from the item.
        if (trackinfo != null)
        {
            activity.trackInfoArtist = trackinfo.artist;
            activity.trackInfoAlbum = trackinfo.album;
            activity.trackInfoYear = trackinfo.year;
        } else
        {
            activity.trackInfoArtist = "";
            activity.trackInfoAlbum = "";
            activity.trackInfoYear = "";
        }
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = item.description;
        activity.showingTrackInfo = true;
        activity.invalidateOptionsMenu();
        activity.showDialog(Audio19545.DIALOG_TRACK_INFO);
    }
}
