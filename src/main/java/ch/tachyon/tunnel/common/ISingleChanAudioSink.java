package ch.tachyon.tunnel.common;

import java.io.Closeable;

public interface ISingleChanAudioSink extends Closeable {

   /**
    * Writes samples into the sink.
    *
    * @param samples an array of frame values ranging from -1.0 to +1.0
    */
   void writeSamples(float[] samples);

   /**
    * Redeclared without IOException so callers need no checked handling.
    */
   @Override
   void close();

}
