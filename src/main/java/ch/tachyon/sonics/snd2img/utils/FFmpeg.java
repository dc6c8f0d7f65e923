/*
 * Launches an ffmpeg process that reads image frames from its standard input and combines them
 * with an audio file into a video, then waits for it and reports failures. createFfmpegCommand
 * must run first: it starts the process and stores it, a printable command line and a temporary
 * file that captures ffmpeg's combined output, then returns the pipe the caller writes frames
 * into. waitFor relies on that stored state to wait for the process, print the log on a nonzero
 * exit and delete the temporary file.
 */
package ch.tachyon.sonics.snd2img.utils;

import ch.tachyon.sonics.snd2img.SoundToImageConverter;
import ch.tachyon.sonics.snd2img.VideoResolutionType;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.file.Files;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.welrano.common.utils.Platform;

public class FFmpeg {

	private File commandOutputFile;
	private String commandLine;
	private Process process;

	public OutputStream createFfmpegCommand(String ffmpeg, File inputAudioFile, File outputVideoFile, VideoResolutionType resolution)
			throws IOException {
		List<String> command = new ArrayList<>();
		
		command.add(ffmpeg);
		command.add("-f");
		command.add("image2pipe");
		command.add("-framerate");
		command.add(String.valueOf(SoundToImageConverter.FPS));
		command.add("-s");
		command.add(resolution.getWidth() + "x" + resolution.getHeight());
		command.add("-i");
		// "-" makes the first input standard input, read as piped images at the FPS frame rate and
		// the given frame size.
		command.add("-");
		command.add("-i");
		command.add(inputAudioFile.getAbsolutePath());
		command.add("-pix_fmt");
		command.add("yuv420p");
		command.add("-vb");
		// The resolution's kilobit rate becomes megabits with up to two decimals, for example 2500
		// gives "2.5M".
		double mBps = resolution.getkBps() / 1000.0;
		DecimalFormat format = new DecimalFormat("#0.##");
		command.add(format.format(mBps) + "M");
		command.add("-c:a");
		command.add("libopus");
		command.add("-vbr");
		command.add("on");
		command.add("-compression_level");
		command.add("10");
		command.add("-b:a");
		command.add("160000");
		command.add("-strict");
		command.add("-2");
		// Ends the output when the shorter of the video and audio streams ends.
		command.add("-shortest");
		command.add(outputVideoFile.getAbsolutePath());

		commandOutputFile = File.createTempFile("ffmpeg", ".out");
		commandLine = command2string(command);
		ProcessBuilder builder = new ProcessBuilder(command);
		// Standard error is merged into standard output and both go to the temporary file, so the
		// whole log is there for the error report.
		builder.redirectErrorStream(true);
		builder.redirectOutput(commandOutputFile);
		builder.redirectInput(ProcessBuilder.Redirect.PIPE);
		process = builder.start();
		return process.getOutputStream();
	}

	public void waitFor()
			throws InterruptedException, IOException {
		// Waits at most one minute, then kills the process and waits again so exitValue does not
		// throw.
		if (!process.waitFor(1, TimeUnit.MINUTES)) {
			process.destroyForcibly().waitFor();
		}
		int exitValue = process.exitValue();
		if (exitValue != 0) {
			System.err.println("There was an error creating the video stream.");
			System.err.println("Command line: " + commandLine);
			System.err.println("Output:");
			String out = Files.readString(commandOutputFile.toPath());
			System.err.println(out);
		}
		Files.delete(commandOutputFile.toPath());
	}

	/**
	 * Quotes arguments that contain spaces; the string is only printed, while ProcessBuilder
	 * receives the list itself.
	 */
	private static String command2string(List<String> command) {
		StringBuilder sb = new StringBuilder();
		for (String s: command) {
			if (sb.length() > 0) {
				sb.append(" ");
			}
			if (s.contains(" ")) {
				sb.append("\"");
				sb.append(s);
				sb.append("\"");
			} else {
				sb.append(s);
			}
		}
		return sb.toString();
	}

	public static String getFfmpegPath() {
		// Prefers a binary under "app" relative to the working directory, otherwise the bare name
		// "ffmpeg" is looked up on the PATH.
		File file = new File("app" + File.separator + "ffmpeg" + (Platform.isWindows() ? ".exe" : ""));
		return file.isFile() ? file.getAbsolutePath() : "ffmpeg";
	}
	
}
