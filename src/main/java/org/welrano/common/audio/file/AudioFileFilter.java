/*
 * Decides which file names count as readable or writable audio by matching lower-cased names
 * against extension lists from AudioFileTypes, for both Swing file choosers and java.io listings.
 * Two shared filters cover every supported extension, one for reading and one for writing.
 * individualInstances builds one filter per file type, each with its own label and main extension.
 */
package org.welrano.common.audio.file;

import java.io.File;
import java.io.FilenameFilter;
import java.util.ArrayList;
import java.util.Collection;

import javax.swing.filechooser.FileFilter;

public class AudioFileFilter extends FileFilter implements java.io.FileFilter, FilenameFilter {
	
	/**
	 * This is created on the first call to readInstance and reused afterwards; writeInstance works
	 * the same way.
	 */
	private static AudioFileFilter readInstance;

	private static AudioFileFilter writeInstance;

	private final Collection<String> extensions;
	private final String mainExtension;
	private final String label;

	public static AudioFileFilter readInstance() {
		if (readInstance == null) {
			readInstance = new AudioFileFilter(false);
		}
		return readInstance;
	}

	public static AudioFileFilter writeInstance() {
		if (writeInstance == null) {
			writeInstance = new AudioFileFilter(true);
		}
		return writeInstance;
	}

	public static Collection<AudioFileFilter> individualInstances(boolean writing) {
		Collection<AudioFileFilter> result = new ArrayList<AudioFileFilter>();
		AudioFileTypes fileTypes = AudioFileTypes.instance();
		Collection<String> types = writing ? fileTypes.getSupportedWriteTypes() : fileTypes.getSupportedReadTypes();
		for (String fileType : types) {
			Collection<String> extensions = fileTypes.getExtensionsForType(fileType);
			// A type with no registered extension falls back to one made from its name, so type
			// WAVE gives .wave. The first extension then becomes the main one.
			if (extensions.isEmpty()) {
				extensions.add("." + fileType.toLowerCase());
			}
			String mainExtension = extensions.iterator().next();
			AudioFileFilter filter = new AudioFileFilter(label(fileType, extensions), extensions, mainExtension);
			result.add(filter);
		}
		return result;
	}

	protected AudioFileFilter(boolean writing) {
		AudioFileTypes fileTypes = AudioFileTypes.instance();
		extensions = writing ? fileTypes.getSupportedWriteExtensions() : fileTypes.getSupportedReadExtensions();
		// The combined filter spans many types, so it has no single main extension and
		// getMainExtension returns null for it.
		mainExtension = null;
		label = "All Supported Audio Files";
	}

	private AudioFileFilter(String label, Collection<String> extensions, String mainExtension) {
		this.extensions = extensions;
		this.mainExtension = mainExtension;
		this.label = label;
	}

	@Override
	public boolean accept(File f) {
		// Directories are accepted so a file chooser can still navigate into them.
		if (f.isDirectory()) {
			return true;
		}
		String name = f.getName();
		for (String ext : extensions) {
			// Only the file name is lower-cased, so extensions must be stored in lower case, dot
			// included, to match.
			if (name.toLowerCase().endsWith(ext)) {
				return true;
			}
		}
		return false;
	}

	@Override
	public boolean accept(File dir, String name) {
		// Unlike the File variant, this treats directory names like any other name.
		for (String ext : extensions) {
			if (name.toLowerCase().endsWith(ext)) {
				return true;
			}
		}
		return false;
	}
	

	@Override
	public String getDescription() {
		return label;
	}

	public Collection<String> getExtensions() {
		return extensions;
	}

	public String getMainExtension() {
		return mainExtension;
	}

	public String getLabel() {
		return label;
	}

	/**
	 * Builds a chooser label such as WAVE files (*.wav,*.wave) from type WAVE with extensions .wav
	 * and .wave.
	 */
	private static String label(String fileType, Collection<String> extensions) {
		StringBuilder extList = new StringBuilder();
		for (String ext : extensions) {
			if (extList.length() > 0) {
				extList.append(",");
			}
			extList.append("*").append(ext);
		}
		return fileType + " files (" + extList + ")";
	}
	
	@Override
	public String toString() {
		return label;
	}
}
