package com.mivorio.dev27966.app200789;

import android.content.Context;
import android.preference.PreferenceManager;

import unnamed.PlayerType;

final class PodcastPreferences
{
	private PodcastPreferences()
	{
	}

	/**
	 * The player type stored under "player_type" in the default preferences; STREAM when none
	 * or an unknown name is stored.
	 */
	static PlayerType getPlayerType(Context context)
	{
		final String name = PreferenceManager.getDefaultSharedPreferences(context).getString("player_type", PlayerType.STREAM.name());
		for (PlayerType type : PlayerType.values()) {
			if (type.name().equals(name))
				return type;
		}
		return PlayerType.STREAM;
	}
}
