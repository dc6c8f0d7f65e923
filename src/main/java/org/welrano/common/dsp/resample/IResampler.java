/*
 * Common resampler contract: reset, fill output returning valid count, report latency.
 */
package org.welrano.common.dsp.resample;

public interface IResampler {

	void reset();

	int resample(float[] output);

	double getLatency();
}
