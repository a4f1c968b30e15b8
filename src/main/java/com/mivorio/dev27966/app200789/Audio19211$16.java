/*
 * Artwork lookup callback bound to one activity and item: a result is passed to showTrackInfo, and
 * some errors keep the returned HTML.
 */
package com.mivorio.dev27966.app200789;

import unnamed.AudioResult;
import unnamed.ArtworkTask.AudioListener;

final class Audio19211$16 implements AudioListener
{	
	final Audio19545 audio;
	final AudioItem item;
	
	Audio19211$16(Audio19545 a, AudioItem i)
	{
		super();
		audio = a;
		item = i;
	}
	
    @Override
	public final void onError(String html, int errorCode)
    {
		switch (errorCode)
		{
		// Only codes -3 and -1 store the HTML; every other code is ignored.
		case -3:
		case -1:
			audio.lastBadHtml = html;
			break;
		}
    }
    
    @Override
	public final void onResult(AudioResult result)
    {
		audio.showTrackInfo(item,result);
    }
}
