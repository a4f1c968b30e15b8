/*
 * Receives the outcome of an artwork request for one item on behalf of the owning activity. A
 * result goes to showTrackInfo, while error codes -1 and -3 store the returned HTML in
 * lastBadHtml.
 */
package com.mivorio.dev27966.app200789;

import unnamed.ArtworkTask;
import unnamed.AudioResult;

final class Audio19546$16 implements ArtworkTask.AudioListener {

    final Audio19545 owner;
    final AudioItem item;

    Audio19546$16(Audio19545 activity, AudioItem audioitem) {
        super();
        owner = activity;
        item = audioitem;
    }

    @Override
    public final void onResult(AudioResult audioresult) {
        owner.showTrackInfo(item, audioresult);
    }

    @Override
    public final void onError(String html, int code) {
        switch (code) {
            case -1:
            case -3:
                owner.lastBadHtml = html;
                break;
            default:
                break;
        }
    }
}
