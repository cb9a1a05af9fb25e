package com.mivorio.dev413647.app993486;

/**
 * Where a playlist manager's load, expand or save stands; stored by name in preferences and sent
 * as the STATUS extra.
 */
public enum PlaylistStatus {
	/**
	 * Values are stored by name, so a renamed constant no longer matches values stored before.
	 */
	UNKNOWN, LOADING, FRESH, STALE, NOT_FOUND, ERROR_LOADING, CANCELLED_LOADING,
	EXPANDING, EXPANDED, ERROR_EXPANDING, CANCELLED_EXPANDING,
	SAVING, SAVED, ERROR_SAVING
}
