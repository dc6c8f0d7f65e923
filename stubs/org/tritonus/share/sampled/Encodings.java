/*
 * Stand-in for the tritonus variant this code is written against: only the
 * members the code calls. The float encoding is the JDK's own float PCM.
 */
package org.tritonus.share.sampled;

import javax.sound.sampled.AudioFormat;

public class Encodings {

    public static final AudioFormat.Encoding PCM_IEEE_FLOAT = AudioFormat.Encoding.PCM_FLOAT;
}
