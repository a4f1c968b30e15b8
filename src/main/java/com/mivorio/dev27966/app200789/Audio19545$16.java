/*
 * Forwards an artwork task's outcome for one audio item to the Audio19545 instance that created
 * this listener.
 */
package com.mivorio.dev27966.app200789;

import unnamed.ArtworkTask;
import unnamed.AudioResult;

final class Audio19545$16 implements ArtworkTask.AudioListener {

    final Audio19545 activity;
    final AudioItem item;

    Audio19545$16(Audio19545 activity, AudioItem audioitem)
    {
        this.activity = activity;
        item = audioitem;
    }

    @Override
    public final void onError(String html, int code)
    {
        // Only error codes -3 and -1 keep the HTML in lastBadHtml; any other code is ignored.
        if (code == -3 || code == -1)
            activity.lastBadHtml = html;
    }

    @Override
    public final void onResult(AudioResult audioresult)
    {
        activity.showTrackInfo(item, audioresult);
    }
}
