package unnamed;

/**
 * The kind of player the screens ask for; its ordinal travels as the PLAYER_TYPE extra.
 */
public enum PlayerType
{
	STREAM
}
