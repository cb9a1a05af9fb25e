package com.mivorio.dev413647.app993486;

import android.os.Handler;
import android.os.Looper;

/**
 * Runs a runnable on the main thread every half second, from start() until stop(); the runnable
 * flips what blinks once each time.
 */
public class BlinkTimer {
	private static final long INTERVAL_MILLIS = 500;

	private final Handler handler = new Handler(Looper.getMainLooper());
	private final Runnable tick;

	public BlinkTimer(final Runnable blink) {
		tick = new Runnable() {
			@Override
			public void run() {
				blink.run();
				// The task reposts itself after each blink, so the 500 ms count from the end of
				// one blink.
				handler.postDelayed(this, INTERVAL_MILLIS);
			}
		};
	}

	/** Starts blinking, or starts it anew when it runs already. */
	public void start() {
		// Removing first keeps a second start() from running two chains of ticks.
		handler.removeCallbacks(tick);
		handler.post(tick);
	}

	public void stop() {
		handler.removeCallbacks(tick);
	}
}
