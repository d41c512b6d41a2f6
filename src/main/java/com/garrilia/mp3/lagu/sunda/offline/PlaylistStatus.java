package com.garrilia.mp3.lagu.sunda.offline;

/**
 * What a PlaylistManager is doing or last did; each manager keeps it in its shared preferences.
 */
public enum PlaylistStatus {
	UNKNOWN,
	LOADING,
	/** Loaded from a file younger than the max age. */
	FRESH,
	/** The file is older than the max age (or dated in the future), so it was not loaded. */
	STALE,
	NOT_FOUND,
	ERROR_LOADING,
	CANCELLED_LOADING,
	EXPANDING,
	EXPANDED,
	ERROR_EXPANDING,
	CANCELLED_EXPANDING,
	SAVING,
	SAVED,
	ERROR_SAVING
}
