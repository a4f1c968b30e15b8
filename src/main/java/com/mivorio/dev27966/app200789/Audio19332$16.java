/*
 * Receives the result of one lookup for a given item and passes it back to the activity. A result
 * shows the item's track info, and error codes -3 and -1 store the error message in the activity's
 * lastBadHtml.
 */
package com.mivorio.dev27966.app200789;

import unnamed.ArtworkTask;
import unnamed.AudioResult;

final class Audio19332$16 implements ArtworkTask.AudioListener
{
    final AudioItem item;
    final Audio19545 activity;
    
    Audio19332$16(final Audio19545 activity, final AudioItem item) {
        this.activity = activity;
        this.item = item;
    }
    
    @Override
    public final void onError(final String errorMessage, final int errorCode) {
        switch (errorCode) {
            // -3 falls through to -1. The block also falls into the empty default, so every other
            // code is ignored.
            case -3:
            case -1: {
                this.activity.lastBadHtml = errorMessage;
            }
            default:
        }
    }
    
    @Override
    public final void onResult(final AudioResult audioResult) {
        this.activity.showTrackInfo(this.item, audioResult);
    }
}
