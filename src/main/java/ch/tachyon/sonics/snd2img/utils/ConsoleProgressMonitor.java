/*
 * Draws a text progress bar on standard output: the constructor prints a 75-column ruler and opens
 * the bar, then each setProgress call appends one "=" per newly reached step and closes the bar on
 * the 75th.
 */
package ch.tachyon.sonics.snd2img.utils;

import ch.tachyon.tunnel.audio.utils.IProgressMonitor;
import ch.tachyon.tunnel.audio.utils.OperationAbortedException;

public class ConsoleProgressMonitor implements IProgressMonitor {

	private static final int LENGTH = 75;
	
	private int lastPercent = 0;

	public ConsoleProgressMonitor() {
		System.out.print("< 0% ");
		for (int j=0; j<LENGTH-8; j++) {
			System.out.print("-");
		}
		System.out.println(" 100% >");
		System.out.print("< ");
	}
	
	@Override
	public void setProgress(double position, double max) throws OperationAbortedException {
		// Rounds to the nearest of 75 steps; for example position 50 of max 200 gives (int)(18.75
		// + .5) = 19, so nineteen "=" have been printed once the loop ends.
		int percent = (int)(position * LENGTH / max + .5);
		while (lastPercent < percent) {
			System.out.print("=");
			++lastPercent;
			if (lastPercent == LENGTH) {
				System.out.println(" >");
			}
		}
	}
	
}
