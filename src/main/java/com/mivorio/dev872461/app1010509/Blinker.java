/*
 * Repeats a tick through one self-reposting Runnable on a main-looper Handler: each run calls the
 * tick and then posts itself again INTERVAL later, so the chain keeps going until stop() removes
 * the pending post.
 */
package com.mivorio.dev872461.app1010509;

import android.os.Handler;
import android.os.Looper;

/**
 * Runs a tick on the main thread every half second, from start() until stop().
 */
public class Blinker
{
	private static final long INTERVAL = 500L;

	private final Handler handler = new Handler(Looper.getMainLooper());
	private final Runnable tick;
	private final Runnable repeater = new Runnable()
	{
		@Override
		public void run()
		{
			tick.run();
			handler.postDelayed(this, INTERVAL);
		}
	};

	public Blinker(Runnable tick)
	{
		this.tick = tick;
	}

	/** Starts ticking, or starts again if it already ticks. */
	public void start()
	{
		// Removing first leaves at most one post pending, so a second start() doesn't double the
		// rate; the first tick comes 500 ms after start(), not at once.
		handler.removeCallbacks(repeater);
		handler.postDelayed(repeater, INTERVAL);
	}

	public void stop()
	{
		handler.removeCallbacks(repeater);
	}
}
