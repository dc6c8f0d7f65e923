/*
 * Callback that receives each spectrum of complex bins for inspection.
 */
package ch.tachyon.sonics.snd2img.audio;

import org.welrano.common.math.Cmplx;

public abstract class SpectrumAnalyser { 
    public abstract void analyse(Cmplx[] spectrum);
}
