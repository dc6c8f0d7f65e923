/*
 * Reads audio files into multi-channel audio sources and writes such sources out in a chosen file
 * format. AudioFileTypes handles format detection and writing. Stream adapters bridge between the
 * sources and AudioInputStream in each direction.
 */
package org.welrano.common.audio.file;

import ch.tachyon.tunnel.common.IMultiChanAudioSource;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import javax.sound.sampled.AudioFileFormat;
import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.UnsupportedAudioFileException;

import org.welrano.common.io.RandomFileInputStream;
import org.welrano.common.utils.IProgressMonitor;

public class AudioFileIO {

	public static IMultiChanAudioSource readAudioFile(File file) throws IOException, UnsupportedAudioFileException {
		InputStream input = new RandomFileInputStream(file);
		try {
			return readAudioFile(file.getName(), input);
		} catch (IOException | UnsupportedAudioFileException | RuntimeException ex) {
			input.close(); // the audio source owns it only once created
			throw ex;
		}
	}

	public static IMultiChanAudioSource readAudioFile(String fileName, InputStream stream) throws IOException, UnsupportedAudioFileException {
		AudioFileTypes fileTypes = AudioFileTypes.instance();
		// The file name is passed along with the stream, and AudioFileTypes picks the reader that
		// yields the AudioInputStream.
		AudioInputStream audioInput = fileTypes.getAudioInputStream(fileName, stream);		
		return new AudioInputStreamSource(audioInput);
	}

	public static void saveAudioFile(IMultiChanAudioSource audioSource, long length, OutputStream target,
			AudioFileFormat saveFormat, IProgressMonitor progress) throws IOException {
		// length and progress go to the adapter, which pulls samples from audioSource and presents
		// them in the save format's AudioFormat.
		AudioInputStream input = AudioSourceInputStream.createAudioInputStream(audioSource, saveFormat.getFormat(), progress, length);
		try {
			AudioFileTypes.write(input, saveFormat.getType(), target);
		}
		finally {
			// Only the adapter stream is closed here; target is not closed and stays with the
			// caller.
			input.close();
		}
	}
}
