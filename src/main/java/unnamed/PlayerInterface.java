package unnamed;

import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.net.Uri;

import java.io.IOException;

/**
 * The calls the player service makes on its media player.
 */
public interface PlayerInterface
{
	enum Feature
	{
		SEEK_TO
	}

	/** SEEK_TO: the prepared media has a known length, so it can be sought. */
	boolean isSupported(Feature feature);

	void setDataSource(AssetFileDescriptor descriptor) throws IOException;

	void setDataSource(Context context, Uri uri) throws IOException;

	void prepareAsync();

	void start();

	void pause();

	void seekTo(int ms);

	/** In milliseconds, -1 when unknown. */
	int getDuration();

	int getCurrentPosition();

	boolean isPlaying();

	void release();
}
