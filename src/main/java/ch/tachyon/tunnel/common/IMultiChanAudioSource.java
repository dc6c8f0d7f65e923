package ch.tachyon.tunnel.common;

/**
 * A count below the buffer's frame count means end of stream; callers stop reading then.
 */
public interface IMultiChanAudioSource {

   /**
    * @return audio format
    */
   AudioStreamFormat getAudioFormat();

   /**
    * Reads decoded frames (samples) - count may be less than buffer size when end of stream is reached.
    *
    * @param sampleBuffer decoded frames (samples) buffer
    * @return number of decoded frames (samples) - count may be less than buffer frame count when end of stream is reached
    */
   int readSamples(float[][] sampleBuffer);

   /**
    * Closes the source.
    */
   void close();

}
