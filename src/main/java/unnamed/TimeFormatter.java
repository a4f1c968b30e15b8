package unnamed;

import java.util.Locale;

public final class TimeFormatter
{
	private TimeFormatter()
	{
	}

	/**
	 * Formats milliseconds as "m:ss", for example 83000 as "1:23". An unknown (negative) time
	 * gives "0:00".
	 */
	public static String format(int ms)
	{
		final int seconds = Math.max(ms, 0) / 1000;
		return String.format(Locale.US, "%d:%02d", seconds / 60, seconds % 60);
	}
}
