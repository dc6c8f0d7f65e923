/*
 * Rewinds state; sinc sources forward reset to resetable inputs.
 */
package org.welrano.common.dsp.resample;

public interface IResetable {

	void reset();

}
