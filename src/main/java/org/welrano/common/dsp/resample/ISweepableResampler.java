/*
 * Resampler whose ratio can change between calls, like sample-and-hold.
 */
package org.welrano.common.dsp.resample;

public interface ISweepableResampler extends IResampler {
	public void setRatio(double ratio);
}
