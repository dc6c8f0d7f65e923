/*
 * Declares detectors that, given a file and the format or file format read so far, return a
 * detected AudioFormat or a detected length.
 */
package ch.tachyon.tunnel.audio.file;

import java.io.File;
import java.io.IOException;

import javax.sound.sampled.AudioFileFormat;
import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.UnsupportedAudioFileException;

public interface IFileFormatDetector
{
    public AudioFormat detectFormat(File file, AudioFormat orig) throws IOException, UnsupportedAudioFileException;
    public long detectLength(File file, AudioFileFormat orig) throws IOException, UnsupportedAudioFileException;
}
