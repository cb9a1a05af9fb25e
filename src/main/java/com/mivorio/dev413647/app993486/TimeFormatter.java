package com.mivorio.dev413647.app993486;

/**
 * Formats a time in milliseconds as the player shows it ("0:00", "1:05", "1:02:03").
 */
public final class TimeFormatter {
	private TimeFormatter() {
	}

	public static String format(int millis) {
		// Negative times show as "0:00"; 65000 gives "1:05" and 3723000 gives "1:02:03".
		int seconds = Math.max(millis, 0) / 1000;
		int hours = seconds / 3600;
		if (hours > 0) {
			return String.format("%d:%02d:%02d", hours, (seconds / 60) % 60, seconds % 60);
		}
		return String.format("%d:%02d", seconds / 60, seconds % 60);
	}
}
