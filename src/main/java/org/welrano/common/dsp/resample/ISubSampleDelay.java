/*
 * Shifts a resampler's read position by a fractional output-sample delay.
 */
package org.welrano.common.dsp.resample;

public interface ISubSampleDelay {

	void setSubSampleDelay(double delay);
}
