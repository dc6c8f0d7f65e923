/*
 * Entry point. With no arguments it opens the window on the Swing event dispatch thread; with
 * arguments it converts an audio file to a video file from the command line. The first argument is
 * the input file and the last is the output file. A size option is read only when it comes second
 * and there are at least four arguments. Otherwise the default 480 resolution is used.
 */
package ch.tachyon.sonics.snd2img;

import ch.tachyon.sonics.snd2img.gui.SoundToImageFrame;
import ch.tachyon.sonics.snd2img.utils.ConsoleProgressMonitor;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;

import javax.swing.SwingUtilities;

import org.welrano.common.gui.AwtTools;

public class SoundToImage {

	public static void main(String[] args) throws Exception {
		if (args.length == 0) {
			SwingUtilities.invokeLater(SoundToImage::processGui);
		} else {
			processCommandLine(args);
		}
	}

	private static void processCommandLine(String[] args) throws Exception {
		if (args.length < 2) {
			// dumpUsageAndExit ends the process, so the code below always has at least two
			// arguments.
			dumpUsageAndExit();
		}
		File inputAudioFile = new File(args[0]);
		if (!inputAudioFile.isFile()) {
			System.out.println("File not found: " + args[0]);
			System.exit(1);
		}
		VideoResolutionType resolution = VideoResolutionType.P_480;
		// With exactly three arguments, the middle one is not read.
		if (args.length >= 4 && args[1].equals("-s")) {
			String resStr = args[2];
			resolution = VideoResolutionType.fromString(resStr);
			if (resolution == null) {
				System.err.println("Unsupported resolution: " + resStr);
				System.err.println("Possible values: " + getSizeValues());
				System.exit(1);
			}
		}
		File outputVideoFile = new File(args[args.length - 1]);
		if (outputVideoFile.isDirectory()) {
			System.out.println("Output file is a directory: " + args[args.length - 1]);
			System.exit(1);
		}
		if (outputVideoFile.isFile()) {
			System.out.print("Output file \"" + args[args.length - 1] + "\" already exists. Replace it [y/n]? ");
			System.out.flush();
			BufferedReader reader = new BufferedReader(new InputStreamReader(System.in));
			String response = reader.readLine();
			// Only a reply that starts with y or Y continues; any other reply, or end of input,
			// ends the process with status 0.
			if (response == null || !response.toLowerCase().startsWith("y")) {
				System.exit(0);
			}
		}
		System.out.println("Input audio file: " + inputAudioFile);
		System.out.println("Output video file: " + outputVideoFile);
		System.out.println("Video resolution: " + resolution.toString());
		SoundToImageConverter converter = new SoundToImageConverter(inputAudioFile, resolution, outputVideoFile);
		try {
			converter.process(new ConsoleProgressMonitor());
		} finally {
			converter.close();
		}
	}

	private static void dumpUsageAndExit() {
		// supported audio formats: .wav, .aiff, .au, .flac, .ogg, .mp3, .m4a, .opus
		System.out.println("Usage: snd2img <input audio file> [options] <output video file>");
		System.out.println("  <input audio file>: supported formats .wav, .aiff, .au, .flac, .ogg, .mp3, .m4a, .opus");
		System.out.println("  <output video file>: only .mkv format is supported");
		System.out.println("Options:");
		System.out.println("  -s <size>: specify video size");
		String sizes = getSizeValues();
		System.out.println("  Possible values for <size>: " + sizes);
		System.exit(1);
	}

	/**
	 * Builds a comma-separated list of the command-line names of all resolutions, used in the
	 * usage text and in error messages.
	 */
	private static String getSizeValues() {
		StringBuilder sizes = new StringBuilder();
		for (VideoResolutionType resolution : VideoResolutionType.values()) {
			if (sizes.length() > 0) {
				sizes.append(", ");
			}
			sizes.append(resolution.toCommandLineString());
		}
		return sizes.toString();
	}

	private static void processGui() {
		AwtTools.switchToNativeLookAndFeel();
		SoundToImageFrame frame = new SoundToImageFrame();
		frame.setVisible(true);
	}

}
