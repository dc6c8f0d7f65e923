/*
 * Stand-in for the tritonus variant this code is written against: only the
 * members the code and the MP3 and Ogg Vorbis readers call. The float encoding
 * is the JDK's own float PCM.
 */
package org.tritonus.share.sampled;

import java.util.HashMap;
import java.util.Map;

import javax.sound.sampled.AudioFormat;

public class Encodings {

    public static final AudioFormat.Encoding PCM_IEEE_FLOAT = AudioFormat.Encoding.PCM_FLOAT;

    private static final Map<String, AudioFormat.Encoding> encodings = new HashMap<>();

    /** @return the encoding of that name, the same object each time */
    public static synchronized AudioFormat.Encoding getEncoding(String name) {
        return encodings.computeIfAbsent(name, AudioFormat.Encoding::new);
    }
}
