package ch.tachyon.sonics.snd2img.install;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Comparator;
import java.util.stream.Stream;

public class FileUtils
{
	/**
	 * Deletes a folder with everything in it. Does nothing if it does not exist.
	 */
	public static void deleteDirectory(Path directory) throws IOException
	{
		if (!Files.exists(directory))
			return;
		try (Stream<Path> paths = Files.walk(directory))
		{
			for (Path path : (Iterable<Path>) paths.sorted(Comparator.reverseOrder())::iterator)
				Files.delete(path);
		}
	}
}
