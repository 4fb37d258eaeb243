package com.e1c.mobile;

import android.view.ViewConfiguration;

/**
 * Velocity of a drag from the finger's own movements (time and delta per move), in pixels per
 * second, with the sign of the finger's movement. Only the moves of the last HORIZON_MS count;
 * a result below the minimum fling velocity is 0, one above the maximum is clamped to it.
 */
public class FlingVelocityTracker {

	public static final int HISTORY = 20;
	public static final long HORIZON_MS = 100;

	public final int minVelocity;
	public final int maxVelocity;
	public final long[] times = new long[HISTORY];
	public final float[] deltasX = new float[HISTORY];
	public final float[] deltasY = new float[HISTORY];
	public int count;
	public int next;
	// time the movement counted by the oldest kept sample began
	public long baseTime;

	public FlingVelocityTracker(ViewConfiguration cfg) {
		minVelocity = cfg.getScaledMinimumFlingVelocity();
		maxVelocity = cfg.getScaledMaximumFlingVelocity();
	}

	public void reset(long time) {
		count = 0;
		next = 0;
		baseTime = time;
	}

	public void addMovement(long time, float dx, float dy) {
		if (count == HISTORY) {
			baseTime = times[next];
		} else {
			count++;
		}
		times[next] = time;
		deltasX[next] = dx;
		deltasY[next] = dy;
		next = (next + 1) % HISTORY;
	}

	public void clear() {
		count = 0;
		next = 0;
	}

	public float getXVelocity() {
		return velocity(deltasX);
	}

	public float getYVelocity() {
		return velocity(deltasY);
	}

	public float velocity(float[] deltas) {
		if (count == 0) {
			return 0;
		}
		int newest = (next + HISTORY - 1) % HISTORY;
		long last = times[newest];
		long from = baseTime;
		float sum = 0;
		for (int k = 0; k < count; k++) {
			int i = (newest + HISTORY - k) % HISTORY;
			if (last - times[i] >= HORIZON_MS) {
				from = times[i];
				break;
			}
			sum += deltas[i];
		}
		long dt = last - from;
		if (dt <= 0) {
			return 0;
		}
		float v = sum * 1000f / dt;
		if (Math.abs(v) < minVelocity) {
			return 0;
		}
		return Math.max(-maxVelocity, Math.min(maxVelocity, v));
	}
}
