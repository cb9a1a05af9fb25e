package com.mivorio.dev413647.app993486;

/**
 * The player the user prefers; STREAM plays tracks through AudioService.
 */
public enum PlayerType {
	/**
	 * This is the default when no PlayerType preference is stored.
	 */
	STREAM
}
