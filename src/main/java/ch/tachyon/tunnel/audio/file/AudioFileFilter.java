/*
 * Filters files by name suffix for both Swing file choosers and java.io listings, always accepting
 * directories. Shared instances, created on first use, cover every readable or writable extension
 * that AudioFileTypes reports; readInstance with extra types builds a fresh combined filter on
 * each call. individualInstances builds one filter per supported type, labelled with its
 * extensions and keeping the first one as main extension. Matching lowercases only the file name,
 * so stored extensions must be lowercase to match.
 */
package ch.tachyon.tunnel.audio.file;

import java.io.File;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;

import javax.swing.filechooser.FileFilter;

/**
 * The filter that describes the supported audio files and<br>
 * only selects supported audio files.
 */
public class AudioFileFilter
extends FileFilter implements java.io.FileFilter {

    private static AudioFileFilter readInstance;

    private static AudioFileFilter writeInstance;

    public static AudioFileFilter readInstance() {
        // Created on the first call and returned unchanged afterwards.
        if (readInstance == null) {
            readInstance = new AudioFileFilter(false);
        }
        return readInstance;
    }

    public static AudioFileFilter readInstance(Collection<String> additionalTypes) {
        // Not cached; the additional entries join the extension set and are matched as raw
        // suffixes, so they need their leading dot.
        return new AudioFileFilter(false, additionalTypes);
    }

    public static AudioFileFilter writeInstance() {
        if (writeInstance == null) {
            writeInstance = new AudioFileFilter(true);
        }
        return writeInstance;
    }

    public static Collection<AudioFileFilter> individualInstances(boolean write) {
        Collection<AudioFileFilter> result = new ArrayList<>();
        AudioFileTypes fileTypes = AudioFileTypes.instance();
        Collection<String> supportedTypes = write ? fileTypes.getSupportedWriteTypes() : fileTypes.getSupportedReadTypes();
        for (String type: supportedTypes) {
            Collection<String> extensions = fileTypes.getExtensionsForType(type);
            if (extensions.isEmpty()) {
                // A type without registered extensions falls back to its own name, for example WAV
                // gives ".wav".
                extensions.add("." + type.toLowerCase());
            }
            // The main extension is whichever element the collection yields first.
            String mainExtension = extensions.iterator().next();
            AudioFileFilter filter = new AudioFileFilter(label(type, extensions), extensions, mainExtension);
            result.add(filter);
        }
        return result;
    }

    protected AudioFileFilter(boolean write) {
        AudioFileTypes fileTypes = AudioFileTypes.instance();
        this.extensions = write ? fileTypes.getSupportedWriteExtensions() : fileTypes.getSupportedReadExtensions();
        // Combined filters have no main extension, so getMainExtension returns null for them.
        this.mainExtension = null;
        this.label = "All Supported Audio Files";
    }

    protected AudioFileFilter(boolean write, Collection<String> additionalTypes) {
        AudioFileTypes fileTypes = AudioFileTypes.instance();
        // A new set owned by this filter, so extensions found in both sources collapse into one
        // entry.
        this.extensions = new HashSet<>();
        this.extensions.addAll(write ? fileTypes.getSupportedWriteExtensions() : fileTypes.getSupportedReadExtensions());
        this.extensions.addAll(additionalTypes);
        this.mainExtension = null;
        this.label = "All Supported Audio Files";
    }

    private AudioFileFilter(String label, Collection<String> extensions, String mainExtension) {
        this.extensions = extensions;
        this.mainExtension = mainExtension;
        this.label = label;
    }

    @Override
    public boolean accept(File f) {
        if (f.isDirectory()) {
            // Directories pass so a chooser can still navigate into them.
            return true;
        }
        String name = f.getName();
        for (String e: this.extensions) {
            if (name.toLowerCase().endsWith(e)) {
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
        // Returns the filter's own collection, not a copy.
        return this.extensions;
    }

    public String getMainExtension() {
        return this.mainExtension;
    }

    public String getLabel() {
        return this.label;
    }

    private static String label(String type, Collection<String> extensions) {
        StringBuilder types = new StringBuilder();
        for (String extension: extensions) {
            if (types.length() > 0) {
                types.append(",");
            }
            types.append("*");
            types.append(extension);
        }
        // For example type WAV with ".wav" and ".wave" gives "WAV files (*.wav,*.wave)".
        return type + " files (" + types.toString() + ")";
    }


    @Override
    public String toString() {
        return this.label;
    }

    private final Collection<String> extensions;
    private final String mainExtension;
    private final String label;

}
