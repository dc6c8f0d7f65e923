/*
 * Stand-in for the tritonus variant this code is written against (see TAudioFileWriter).
 */
package org.tritonus.sampled.file;

import org.tritonus.share.sampled.file.TAudioFileWriter;

public class AuAudioFileWriter extends TAudioFileWriter {
}
