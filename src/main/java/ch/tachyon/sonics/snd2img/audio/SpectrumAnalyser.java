package ch.tachyon.sonics.snd2img.audio;

import ch.tachyon.sonics.snd2img.dsp.Cmplx;

public abstract class SpectrumAnalyser { 
    public abstract void analyse(Cmplx[] spectrum);
}
