/*
 * Clears every fetched track-info field on Audio19545, keeps only the item's title and
 * description, then swaps the progress dialog for the track-info dialog.
 */
package com.mivorio.dev27966.app200789;

final class Audio19545$18 implements Runnable {

    final Audio19545 activity;
    final AudioItem item;

    Audio19545$18(Audio19545 activity, AudioItem audioitem)
    {
        this.activity = activity;
        item = audioitem;
    }

    @Override
    public final void run()
    {
        activity.removeDialog(Audio19545.DIALOG_PROGRESS);
        activity.stopBlink();
        activity.invalidateOptionsMenu();
        // Gives the same fields as Audio19545$17 does for a null TrackInfo.
        activity.trackInfoTitle = item.title;
        activity.trackInfoArtist = "";
        activity.trackInfoAlbum = "";
        activity.trackInfoYear = "";
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = item.description;
        activity.showingTrackInfo = true;
        activity.showDialog(Audio19545.DIALOG_TRACK_INFO);
    }
}
