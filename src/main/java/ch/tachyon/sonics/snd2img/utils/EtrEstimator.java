/*
 * Builds a status string from a message plus an estimated time remaining, extrapolated from the
 * time elapsed since construction and the completed percentage. Each call keeps its time and its
 * estimate, so the next call can smooth the figure into a steady countdown instead of letting it
 * jump.
 */
package ch.tachyon.sonics.snd2img.utils;

public class EtrEstimator {

	private final long startTime = System.currentTimeMillis();
	private long lastRemaining;
	private long lastRefreshTime = startTime;

	public String getEtr(String message, double fraction) {
		StringBuilder sb = new StringBuilder();
		sb.append(message);

		long now = System.currentTimeMillis();
		long lastWait = now - lastRefreshTime;
		// The refresh time advances on every call, even when no estimate is appended.
		lastRefreshTime = now;

		int percent = (int)fraction;
		// The fraction is a percentage, so nothing is appended until it reaches 1.
		if (percent > 0 && fraction > 0.0) {
			if (sb.length() > 0) {
				sb.append(" - ");
			}
			long elapsed = now - startTime;
			// For example 30 s elapsed at 25 gives a total of 120 s and 90 s remaining.
			long total = (long)(elapsed * 100.0 / fraction);
			long remaining = total - elapsed;
			// The previous estimate counted down by the time since the previous call.
			long calculatedRemaining = lastRemaining - lastWait;
			if (remaining > 0) {
				if (calculatedRemaining > 0) {
					// Within one second of the plain countdown, the countdown wins so the display
					// ticks evenly.
					if (Math.abs(remaining - calculatedRemaining) < 1000) {
						remaining = calculatedRemaining;
					}
				}
				// On the first estimate lastRemaining is 0, the ratio is 0 and the raw value
				// stands; within 0.8 to 1.25 the estimate is not allowed to rise.
				double remainingChangeRatio = lastRemaining / (double)remaining;
				if (remainingChangeRatio >= 0.8 && remainingChangeRatio < 1.25) {
					remaining = Math.min(remaining, lastRemaining);
				}
			}
			if (remaining < 0) {
				remaining = 0;
			}
			lastRemaining = remaining;
			// Rounds milliseconds up, so 1 ms left still shows 00:01.
			long seconds = (remaining + 999) / 1000;

			int s = (int)(seconds % 60);
			int m = (int)((seconds / 60) % 60);
			int h = (int)((seconds / 3600) % 24);
			long d = (seconds / 86400);

			if (d > 0) {
				sb.append(d);
				sb.append("d");
			}
			if (d > 0 || h > 0) {
				sb.append(h);
				sb.append(":");
			}
			// Minutes and seconds always have two digits; 3725 s shows "1:02:05" and 90061 s shows
			// "1d1:01:01".
			sb.append(m/10).append(m%10).append(":").append(s/10).append(s%10);
		}
		return sb.toString();
	}

}
