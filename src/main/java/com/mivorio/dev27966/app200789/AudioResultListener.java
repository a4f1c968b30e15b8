package com.mivorio.dev27966.app200789;

import unnamed.AudioResult;
import unnamed.ArtworkTask;

// Receives status messages and the lookup result for an audio item
final class AudioResultListener implements ArtworkTask.AudioListener {
    final Audio19547 audio;
    final AudioItem item;

    /**
     * The item is captured at construction, so results stay tied to the item this listener was
     * created for.
     */
    AudioResultListener(Audio19547 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void onError(String status, int code) { // Only codes -3 and -1 keep the message
        if (code == -3)
            audio.lastBadHtml = status;
        else if (code == -1)
            audio.lastBadHtml = status;
        else
            return;
    }

    @Override
    public final void onResult(final AudioResult result) {
        // Forwards the captured item with the result, not whichever item is current.
        audio.showTrackInfo(item, result);
    }
}
