/*
 * Runs when no track info is available for an item. It closes the progress dialog and shows the
 * track info dialog with only the item's title and description, leaving every other field empty.
 */
package com.mivorio.dev27966.app200789;

final class Audio19332$18 implements Runnable
{
    final AudioItem item;
    final Audio19545 activity;
    
    Audio19332$18(final Audio19545 activity, final AudioItem item) {
        this.activity = activity;
        this.item = item;
    }
    
    @Override
    public final void run() {
        this.activity.removeDialog(Audio19545.DIALOG_PROGRESS);
        this.activity.stopBlink();
        // Unlike the TrackInfoListener path, blinking restarts here before the fields are filled.
        this.activity.startBlink();
        this.activity.trackInfoTitle = this.item.title;
        this.activity.trackInfoArtist = "";
        this.activity.trackInfoAlbum = "";
        this.activity.trackInfoYear = "";
        this.activity.trackInfoShoutcast = "";
        this.activity.trackInfoDescription = this.item.description;
        this.activity.showingTrackInfo = true;
        this.activity.showDialog(Audio19545.DIALOG_TRACK_INFO);
    }
}
