/*
 * Common contract for sliding-window filters that take one value per push.
 */
package org.welrano.common.dsp;

public interface IMovingFilter
{
	public void push(float value);
	public float getFiltered();
	public int getSize();
	public float getLatency();
	public void decSize();
	public void resetTo(float value);
}
