package com.mivorio.dev27966.app200789;

import unnamed.TrackInfo;
import unnamed.TrackInfoListener;

final class Audio19545$17 implements TrackInfoListener {

    final Audio19545 activity;
    final AudioItem item;

    Audio19545$17(Audio19545 uiproxy, AudioItem audioitem)
    {
        activity = uiproxy;
        item = audioitem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackinfo)
    {
        activity.removeDialog(3);
        Audio19545.access$7000(activity);
        activity.xTrackInfoTitle = item.title;
        // Without track info the artist, album and year become empty strings, never null. Title
        // and description always come from the item.
        if (trackinfo != null)
        {
            activity.xTrackInfoArtist = trackinfo.artist;
            activity.xTrackInfoAlbum = trackinfo.album;
            activity.xTrackInfoYear = trackinfo.year;
        } else
        {
            activity.xTrackInfoArtist = "";
            activity.xTrackInfoAlbum = "";
            activity.xTrackInfoYear = "";
        }
        // Always cleared, whether or not track info arrived.
        activity.xTrackInfoShoutcast = "";
        activity.xTrackInfoDescription = item.description;
        Audio19545.access$6800(activity);
        activity.xShowingTrackInfo = true;
        Audio19545.access$7300(activity);
        activity.showDialog(2);
    }
}
