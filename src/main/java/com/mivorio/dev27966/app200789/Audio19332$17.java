/*
 * Handles a track info lookup for one item. It closes the progress dialog, stops blinking, fills
 * the activity's track info fields from the item and the lookup result, then restarts blinking and
 * opens the track info dialog.
 */
package com.mivorio.dev27966.app200789;

import unnamed.TrackInfo;
import unnamed.TrackInfoListener;

final class Audio19332$17 implements TrackInfoListener
{
    final AudioItem item;
    final Audio19545 activity;
    
    Audio19332$17(final Audio19545 activity, final AudioItem item) {
        this.activity = activity;
        this.item = item;
    }
    
    @Override
    public final void onTrackInfo(final TrackInfo info) {
        this.activity.removeDialog(Audio19545.DIALOG_PROGRESS);
        this.activity.stopBlink();
        this.activity.trackInfoTitle = this.item.title;
        if (info != null) {
            this.activity.trackInfoArtist = info.artist;
            this.activity.trackInfoAlbum = info.album;
            this.activity.trackInfoYear = info.year;
        }
        else {
            this.activity.trackInfoArtist = "";
            this.activity.trackInfoAlbum = "";
            this.activity.trackInfoYear = "";
        }
        this.activity.trackInfoShoutcast = "";
        this.activity.trackInfoDescription = this.item.description;
        this.activity.showingTrackInfo = true;
        this.activity.startBlink();
        this.activity.showDialog(Audio19545.DIALOG_TRACK_INFO);
    }
}
