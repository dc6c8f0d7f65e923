/*
 * Keeps, for each thread, a registry that maps lower-case file extensions (with the leading dot)
 * to audio file reader class names, type names and JavaSound write types. init fills it once per
 * thread from every service property file found by the context class loader, then adds default
 * mappings for AIFF, WAVE and AU. Lookups take the text from the last dot of a file name. Reading
 * tries the registered reader classes in order and falls back to AudioSystem, under one lock
 * shared by all threads. Writing uses Tritonus writers for the four standard types and
 * AudioSystem, under a second lock, for any other type.
 */
package org.welrano.common.audio.file;

import ch.tachyon.tunnel.audio.utils.IOUtils;
import ch.tachyon.tunnel.common.utils.Debug;
import ch.tachyon.tunnel.common.utils.Monitor;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Properties;
import java.util.TreeSet;

import javax.sound.sampled.AudioFileFormat;
import javax.sound.sampled.AudioFileFormat.Type;
import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.UnsupportedAudioFileException;
import javax.sound.sampled.spi.AudioFileReader;

import org.welrano.common.io.RandomFileInputStream;
import org.welrano.common.utils.StringUtils;
import org.tritonus.sampled.file.AiffAudioFileWriter;
import org.tritonus.sampled.file.AuAudioFileWriter;
import org.tritonus.sampled.file.WaveAudioFileWriter;
import org.tritonus.share.sampled.Encodings;

public class AudioFileTypes {
    private static final String SERVICE_RESOURCE = "META-INF/services/tachyon.tunnel.audio.file.FileReader";
    /**
     * Each thread gets its own registry, so the maps are filled and read by one thread only and
     * need no locking of their own.
     */
    private static final ThreadLocal<AudioFileTypes> instances = new ThreadLocal<AudioFileTypes>();
    /**
     * Static, so every read through getAudioInputStream or getAudioFileFormat is serialized across
     * all threads and instances.
     */
    private static final Monitor readLock = new Monitor("JavaSound Reader SPI Lock");
    private static final Monitor writeLock = new Monitor("JavaSound Writer SPI Lock");

    /**
     * Keys look like ".wav". Values keep the order the class names were read in, which sets which
     * reader getAudioFileReader tries first; the same name can appear twice if two resources list
     * it.
     */
    private Map<String/*ext*/, Collection<String/*className*/>> ext2fileReader = new HashMap<>();
    /**
     * After init this holds only extensions that have a reader class, plus the five default
     * extensions, which stay even without one.
     */
    private Map<String/*ext*/, String/*type*/> ext2Type = new LinkedHashMap<>();
    private Map<String/*ext*/, Type/*write type*/> ext2writeType = new LinkedHashMap<>();

    private AudioFileTypes() {
    }

    /**
     * The instance is stored in the thread local before init runs, so if init throws, later calls
     * on that thread get the partly filled registry.
     */
    public static synchronized AudioFileTypes instance() {
        AudioFileTypes result = instances.get();
        if (result == null) {
            result = new AudioFileTypes();
            instances.set(result);
            result.init();
        }
        return result;
    }

    protected void init() {
        // read file readers
        ClassLoader cl = Thread.currentThread().getContextClassLoader();
        try {
            // getResources returns every copy of the resource on the class path, so several jars
            // can each add readers and types.
            for (Enumeration<URL> metaInfs = cl.getResources(SERVICE_RESOURCE); metaInfs.hasMoreElements(); ) {
                final URL metaInf = metaInfs.nextElement();

                // Properties is a hash table and loses key order, so this overridden put also
                // copies each entry into a linked map that keeps the file's order.
                final Map<Object, Object> props = new LinkedHashMap<Object, Object>();
                Properties propParser = new Properties() {

                    @Override
                    public synchronized Object put(Object key, Object value) {
                        props.put(key, value);
                        return super.put(key, value);
                    }

                };

                try {
                    IOUtils.loadUtf8Properties(metaInf.openStream(), propParser);
                    for (Object key0 : props.keySet()) {
                        String key = (String) key0;
                        if (key.startsWith("loader.")) {
                            // For example "loader.FLAC" gives ".FLAC" and then ".flac"; the dot is
                            // kept so keys match what getAudioFileType cuts from file names.
                            String ext = key.substring("loader".length()).toLowerCase();
                            String className = (String) props.get(key);
                            // substring(1) tests the part after the dot, so a bare "loader." key,
                            // which leaves only ".", is skipped.
                            if (StringUtils.isNotBlank(className) && StringUtils.isNotBlank(ext.substring(1))) {
                                try {
                                    // initialize=false only checks that the class can be found,
                                    // without running its static code. Catching Throwable also
                                    // covers NoClassDefFoundError, so one broken reader only logs
                                    // a warning and is not registered.
                                    Class.forName(className, false, cl);
                                    // FileReader worked, register
                                    Collection<String> classNames = ext2fileReader.get(ext);
                                    if (classNames == null) {
                                        classNames = new ArrayList<String>();
                                        ext2fileReader.put(ext, classNames);
                                    }
                                    classNames.add(className);
                                } catch (Throwable ex) {
                                    Debug.warn("Cannot load JavaSound FileReader {0} for extension {1}", className, ext);
                                    Debug.warn(ex);
                                    // cannot load FileReader
                                }
                            }

                        } else if (key.startsWith("type.")) {
                            // For example "type.mp3" gives ".mp3". A later resource that names the
                            // same extension overwrites the type name.
                            String ext = key.substring("type".length()).toLowerCase();
                            String type = (String) props.get(key);
                            if (StringUtils.isNotBlank(type) && StringUtils.isNotBlank(ext.substring(1))) {
                                ext2Type.put(ext, type);
                            }
                        }
                    }
                } catch (IOException ex) {
                    Debug.warn(ex);
                } catch (Exception ex) {
                    Debug.error(ex);
                }
            }
        } catch (IOException ex) {
            Debug.warn(ex);
        }
        // fill type names for all extensions with unknown types
        for (String ext : ext2fileReader.keySet()) {
            String type = ext2Type.get(ext);
            if (type == null) {
                type = ext.substring(1).toUpperCase();
                ext2Type.put(ext, type);
            }
        }
        // clear all types which have no file reader
        for (Iterator<String> iter = ext2Type.keySet().iterator(); iter.hasNext(); ) {
            String ext = iter.next();
            if (!ext2fileReader.containsKey(ext)) {
                iter.remove();
            }
        }
        // ensure some default mappings
        if (!ext2Type.containsKey(".aiff")) {
            ext2Type.put(".aiff", "AIFF/AIFC");
        }
        if (!ext2Type.containsKey(".aifc")) {
            ext2Type.put(".aifc", "AIFF/AIFC");
        }
        if (!ext2Type.containsKey(".aif")) {
            ext2Type.put(".aif", "AIFF/AIFC");
        }
        if (!ext2Type.containsKey(".wav")) {
            ext2Type.put(".wav", "WAVE");
        }
        if (!ext2Type.containsKey(".au")) {
            ext2Type.put(".au", "AU");
        }

        // read file writers
        Type[] writeTypes = AudioSystem.getAudioFileTypes();
        if (writeTypes != null) {
            for (Type type : writeTypes) {
                String extension = type.getExtension();
                if (extension != null) {
                    // A bare extension such as "wav" becomes ".wav". It is not lower-cased, unlike
                    // the keys read from property files.
                    if (!extension.startsWith(".")) {
                        extension = "." + extension;
                    }
                    ext2writeType.put(extension, type);
                }
            }
        }
        // ensure file write mappings
        if (!ext2writeType.containsKey(".aiff")) {
            ext2writeType.put(".aiff", Type.AIFF);
        }
        if (!ext2writeType.containsKey(".aifc")) {
            ext2writeType.put(".aifc", Type.AIFC);
        }
        if (!ext2writeType.containsKey(".aif")) {
            ext2writeType.put(".aif", Type.AIFF);
        }
        if (!ext2writeType.containsKey(".wav")) {
            ext2writeType.put(".wav", Type.WAVE);
        }
        if (!ext2writeType.containsKey(".au")) {
            ext2writeType.put(".au", Type.AU);
        }
    }

    public Collection<String> getSupportedReadTypes() {
        // The tree set drops duplicates and sorts, so ".aif", ".aiff" and ".aifc" yield one
        // "AIFF/AIFC" entry.
        return new TreeSet<String>(ext2Type.values());
    }

    /**
     * An extension with no read type gets a name made from the extension, e.g. ".snd" gives "SND".
     */
    public Collection<String> getSupportedWriteTypes() {
        Collection<String> result = new TreeSet<String>();
        for (String ext : ext2writeType.keySet()) {
            String type = ext2Type.get(ext);
            if (type == null) {
                type = ext.substring(1).toUpperCase();
            }
            result.add(type);
        }
        return result;
    }

    /**
     * Matching is exact and case-sensitive, and extensions come back in the map's insertion order.
     */
    public Collection<String> getExtensionsForType(String type) {
        Collection<String> result = new ArrayList<String>();
        for (String ext : ext2Type.keySet()) {
            String extType = ext2Type.get(ext);
            if (extType.equals(type)) {
                result.add(ext);
            }
        }
        return result;
    }

    /**
     * These are read-only views of the live key sets, not copies.
     */
    public Collection<String> getSupportedReadExtensions() {
        return Collections.unmodifiableSet(ext2Type.keySet());
    }

    public Collection<String> getSupportedWriteExtensions() {
        return Collections.unmodifiableSet(ext2writeType.keySet());
    }

    /**
     * The requested encoding is kept when it fits the bit depth; otherwise the depth decides.
     * PCM_UNSIGNED at 16 bits gives PCM_SIGNED, PCM_SIGNED at 64 bits gives IEEE float, and 12
     * bits gives null whatever the encoding.
     */
    public AudioFormat.Encoding getEncodingFor(AudioFormat.Encoding encoding, int bitDepth) {
        if (encoding != null) {
            if (encoding.equals(AudioFormat.Encoding.PCM_SIGNED)
                    && (bitDepth == 8 || bitDepth == 16 || bitDepth == 24 || bitDepth == 32)) {
                return AudioFormat.Encoding.PCM_SIGNED;
            }
            if (encoding.equals(AudioFormat.Encoding.PCM_UNSIGNED) && bitDepth == 8) {
                return AudioFormat.Encoding.PCM_UNSIGNED;
            }
            if (encoding.equals(Encodings.PCM_IEEE_FLOAT) && (bitDepth == 32 || bitDepth == 64)) {
                return Encodings.PCM_IEEE_FLOAT;
            }
        }
        // signed or float for bit depth
        if (bitDepth == 8) {
            return AudioFormat.Encoding.PCM_UNSIGNED;
        }
        if (bitDepth == 16 || bitDepth == 24) {
            return AudioFormat.Encoding.PCM_SIGNED;
        }
        if (bitDepth == 32 || bitDepth == 64) {
            return Encodings.PCM_IEEE_FLOAT;
        }
        return null;
    }

    /**
     * @return The name of the audio file type for the file's extension.
     */
    public String getAudioFileType(String fileName) {
        // search file extension and follow back type
        int lastDot = fileName.lastIndexOf('.');
        // A name with no dot has no extension and so no type.
        if (lastDot < 0) {
            return null;
        }
        // "Song.WAV" gives ".wav", then "WAVE" from the defaults.
        String ext = fileName.substring(lastDot).toLowerCase();
        return ext2Type.get(ext);
    }

    /**
     * @return The name of the audio file type for the given write type.
     */
    public String getAudioFileType(Type fileType) {
        // check for all registered file types (from system)
        for (Entry<String, Type> entry : ext2writeType.entrySet()) {
            if (entry.getValue().equals(fileType)) {
                String ext = entry.getKey();
                return ext2Type.get(ext);
            }
        }
        return null;
    }

    /**
     * @param type The name of the audio file type.
     * @return The type to write files
     */
    public Type getWritableType(String type) {
        // use extensions to find writable type
        for (String ext : getExtensionsForType(type)) {
            // Extensions are tried in ext2Type order, and the first one that has a write type
            // wins.
            Type result = ext2writeType.get(ext);
            if (result != null) {
                return result;
            }
        }
        return null;
    }

    /**
     * Uses the same last-dot rule as getAudioFileType(String) but looks up the write map directly,
     * with no type name involved.
     */
    public Type getWritableType4ext(String fileName) {
        int lastDot = fileName.lastIndexOf('.');
        if (lastDot < 0) {
            return null;
        }
        String extension = fileName.substring(lastDot).toLowerCase();
        return ext2writeType.get(extension);
    }

    /**
     * @return The preferred type for the current operating system.
     */
    public Type getPlatformDefaultType() {
        // Adding "" turns a missing property into the string "null", so toLowerCase cannot throw.
        String osName = System.getProperty("os.name") + "";
        osName = osName.toLowerCase();
        if (osName.contains("windows")) {
            return Type.WAVE;
        }
        if (osName.contains("mac")) {
            return Type.AIFF;
        }
        // Assume unix
        return Type.AU;
    }

    /**
     * Each registered class is loaded with initialization and built through its no-argument
     * constructor. A failure is logged and the next name is tried. The result is null when there
     * is no dot, no registration, or no class that can be built.
     */
    protected AudioFileReader getAudioFileReader(String fileName) throws IOException {
        ClassLoader classLoader = Thread.currentThread().getContextClassLoader();

        int lastDot = fileName.lastIndexOf('.');
        if (lastDot >= 0) {
            String extension = fileName.substring(lastDot).toLowerCase();
            Collection<String> fileReaderClassNames = ext2fileReader.get(extension);

            if (fileReaderClassNames != null) {
                for (String fileReaderClassName : fileReaderClassNames) {
                    try {
                        Class<?> clazz = Class.forName(fileReaderClassName, true, classLoader);

                        AudioFileReader reader = (AudioFileReader) clazz.newInstance();
                        return reader;
                    } catch (Exception ex) {
                        Debug.error(ex);
                    }
                }
                return null;
            }
        }
        return null;
    }

    public AudioInputStream getAudioInputStream(String fileName, InputStream fileInput)
            throws IOException, UnsupportedAudioFileException {
        // The reader is created and used inside the lock, so readers run one at a time across
        // threads.
        synchronized (readLock) {
            AudioFileReader reader = getAudioFileReader(fileName);
            if (reader != null)
                try {
                    // IOException and UnsupportedAudioFileException from the chosen reader are
                    // only logged, and control falls through to AudioSystem.
                    return reader.getAudioInputStream(fileInput);
                } catch (IOException ex) {
                    Debug.warn(ex);
                } catch (UnsupportedAudioFileException ex) {
                    Debug.warn(ex);
                }
            Debug.warn("Using JavaSound''s AudioSystem to open file {0}", fileName);
            // Reached when no reader was found or the reader failed, with the same input stream.
            return AudioSystem.getAudioInputStream(fileInput);
        }
    }

    /**
     * Static, so no registry is needed. The standard types are written through new Tritonus
     * writers without a lock; only other types go through AudioSystem under writeLock. The result
     * is the writer's byte count.
     */
    public static int write(AudioInputStream stream, Type fileType, OutputStream out) throws IOException {
        // based on JavaSound, but without a File instance as parameter
        if (fileType.equals(Type.WAVE)) {
            WaveAudioFileWriter fileWriter = new WaveAudioFileWriter();
            return fileWriter.write(stream, fileType, out);
        } else if (fileType.equals(Type.AIFF) || fileType.equals(Type.AIFC)) {
            AiffAudioFileWriter fileWriter = new AiffAudioFileWriter();
            return fileWriter.write(stream, fileType, out);
        } else if (fileType.equals(Type.AU)) {
            AuAudioFileWriter fileWriter = new AuAudioFileWriter();
            return fileWriter.write(stream, fileType, out);
        } else {
            synchronized (writeLock) {
                return AudioSystem.write(stream, fileType, out);
            }
        }
    }

    public AudioFileFormat getAudioFileFormat(File file) throws IOException, UnsupportedAudioFileException {
        // The file name feeds the extension lookup, and the finally block closes the stream even
        // when parsing throws.
        InputStream fileInput = new RandomFileInputStream(file);
        try {
            return getAudioFileFormat(file.getName(), fileInput);
        } finally {
            fileInput.close();
        }
    }

    public AudioFileFormat getAudioFileFormat(String fileName, InputStream fileInput)
            throws IOException, UnsupportedAudioFileException {
        synchronized (readLock) {
            AudioFileReader reader = getAudioFileReader(fileName);
            if (reader != null)
                try {
                    // Only IOException falls back to AudioSystem here; an
                    // UnsupportedAudioFileException from the reader passes to the caller, unlike
                    // in getAudioInputStream.
                    return reader.getAudioFileFormat(fileInput);
                } catch (IOException ex) {
                    Debug.warn(ex);
                }
            return AudioSystem.getAudioFileFormat(fileInput);
        }
    }

}
