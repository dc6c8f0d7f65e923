package ch.tachyon.tunnel.audio.utils;

import ch.tachyon.tunnel.common.AudioStreamFormat;

import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioFormat.Encoding;
import javax.sound.sampled.AudioSystem;

public class FormatUtils {

   /**
    * Converts a Java {@link AudioFormat} to an {@link AudioStreamFormat}
    *
    * @param format Java {@link AudioFormat} to convert
    * @return {@link AudioStreamFormat}
    */
   public static AudioStreamFormat toStreamFormat(AudioFormat format) {
      int precision = format.getSampleSizeInBits();
      // NOT_SPECIFIED is replaced by 32 bits.
      if (precision == AudioSystem.NOT_SPECIFIED) {
         precision = 32;
      }
      AudioStreamFormat sFormat = new AudioStreamFormat(format.getSampleRate(), format.getChannels(), precision);
      // Kept so fromStreamFormat returns the very same AudioFormat.
      sFormat.setAudioFormat(format);
      return sFormat;
   }

   /**
    * Converts an {@link AudioStreamFormat} into a PCM Java {@link AudioFormat}
    *
    * @param sFormat {@link AudioStreamFormat} to convert
    * @return Java {@link AudioFormat}
    */
   public static AudioFormat fromStreamFormat(AudioStreamFormat sFormat) {
      if (sFormat.getAudioFormat() instanceof AudioFormat) {
         return (AudioFormat) sFormat.getAudioFormat();
      }
      // Frame size rounds bits up to whole bytes per channel, e.g. 24-bit stereo gives 3 * 2 = 6
      // bytes. Frame rate equals sample rate, little-endian.
      return new AudioFormat(Encoding.PCM_FLOAT, (float) sFormat.getSampleRate(),
            sFormat.getQuantization(), sFormat.getChannels(), ((sFormat.getQuantization() + 7) / 8) * sFormat.getChannels(),
            (float) sFormat.getSampleRate(), false);
   }

}
