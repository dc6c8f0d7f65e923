package ch.tachyon.tunnel.common;

/**
 * Samples are channel-major, samples[channel][frame].
 */
public interface IMultiChanAudioSink {

   /**
    * Writes samples into the sink.
    *
    * @param samples float[channel][index] with values from -1.0 to +1.0; all sub-arrays must have the same length
    */
   void writeSamples(float[][] samples);

   /**
    * Closes the sink.
    */
   void close();

}
