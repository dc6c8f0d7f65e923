/*
 * Stand-in for the tritonus variant this code is written against: its file
 * writers hand on to Java Sound's own writers.
 */
package org.tritonus.share.sampled.file;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;

import javax.sound.sampled.AudioFileFormat.Type;
import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;

/**
 * Unlike tritonus, where this is a Java Sound AudioFileWriter, it passes any file type on to
 * AudioSystem.
 */
public abstract class TAudioFileWriter {

    public int write(AudioInputStream stream, Type fileType, OutputStream out) throws IOException {
        return AudioSystem.write(stream, fileType, out);
    }

    public int write(AudioInputStream stream, Type fileType, File file) throws IOException {
        return AudioSystem.write(stream, fileType, file);
    }
}
