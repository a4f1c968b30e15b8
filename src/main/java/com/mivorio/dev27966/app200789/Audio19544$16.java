/*
 * Listener for an artwork lookup about an AudioItem: a result is passed with the item to
 * showTrackInfo, and failing URLs are recorded only for two status codes.
 */
package com.mivorio.dev27966.app200789;

import unnamed.ArtworkTask;
import unnamed.AudioResult;

final class Audio19544$16 implements ArtworkTask.AudioListener {
	final Audio19545 audio;
	final AudioItem item;

	Audio19544$16(Audio19545 audio, AudioItem item) {
		this.audio = audio;
		this.item = item;
	}

	@Override
	public final void onError(String artUrl, int status) {
		// Only statuses -3 and -1 store the URL in lastBadHtml; every other status is ignored.
		if (status != -3 && status != -1) {
			return;
		}
		audio.lastBadHtml = artUrl;
	}

	@Override
	public final void onResult(AudioResult result) {
		audio.showTrackInfo(item, result);
	}
}
