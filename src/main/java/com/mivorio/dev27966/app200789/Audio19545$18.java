package com.mivorio.dev27966.app200789;

final class Audio19545$18 implements Runnable {

    final Audio19545 activity;
    final AudioItem item;

    Audio19545$18(Audio19545 uiproxy, AudioItem audioitem)
    {
        activity = uiproxy;
        item = audioitem;
    }

    @Override
    public final void run()
    {
        // Gives the same result as a null TrackInfo: only the title and description come from the
        // item, and the other fields are cleared.
        activity.removeDialog(3);
        Audio19545.access$7000(activity);
        Audio19545.access$7300(activity);
        activity.xTrackInfoTitle = item.title;
        activity.xTrackInfoArtist = "";
        activity.xTrackInfoAlbum = "";
        activity.xTrackInfoYear = "";
        activity.xTrackInfoShoutcast = "";
        activity.xTrackInfoDescription = item.description;
        Audio19545.access$6800(activity);
        activity.xShowingTrackInfo = true;
        activity.showDialog(2);
    }
}
