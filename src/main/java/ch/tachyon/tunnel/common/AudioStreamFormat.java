package ch.tachyon.tunnel.common;

/**
 * Immutable apart from audioFormat, an optional format object such as the javax AudioFormat set by
 * FormatUtils.
 */
public class AudioStreamFormat {

   private final double sampleRate;
   private final int channels;
   /**
    * FormatUtils sets 32 when the source format leaves the sample size unspecified.
    */
   private final int quantization;
   /**
    * Typed Object. FormatUtils.fromStreamFormat returns it only when it is an AudioFormat,
    * otherwise it builds a PCM float format.
    */
   private Object audioFormat;

   /**
    * Creates an audio format describing a sequence of frames
    *
    * @param sampleRate sample rate = number of samples per second per channel
    * @param nbChans number of channels
    * @param quantization number of bits per sample at the source
    */
   public AudioStreamFormat(double sampleRate, int nbChans, int quantization) {
      this.sampleRate = sampleRate;
      this.channels = nbChans;
      this.quantization = quantization;
   }

   /**
    * @return sample rate = number of samples per second per channel
    */
   public double getSampleRate() {
      return sampleRate;
   }

   /**
    * @return number of channels
    */
   public int getChannels() {
      return channels;
   }

   /**
    * @return number of bits per sample at the source
    */
   public int getQuantization() {
      return quantization;
   }

   /**
    * @return optional extended format
    */
   public Object getAudioFormat() {
      return audioFormat;
   }

   /**
    * @param audioFormat optional extended format
    */
   public void setAudioFormat(Object audioFormat) {
      this.audioFormat = audioFormat;
   }

}
