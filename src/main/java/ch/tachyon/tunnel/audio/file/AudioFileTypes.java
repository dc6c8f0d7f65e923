/*
 * Maps audio file extensions to reader classes, type names and Java Sound write types, and reads
 * and writes audio files through those readers. Each thread gets its own instance from instance(),
 * and init() fills its maps from every service resource on the context class loader plus built-in
 * defaults for AIFF, AIFC, WAVE and AU. Reads try the extension's readers in the order they were
 * declared and then fall back to AudioSystem unless that is turned off. Readers from providers
 * marked not thread-safe run under one fair lock shared by all threads. The format methods can
 * also run a detector or read the whole file to find a missing frame length.
 */
package ch.tachyon.tunnel.audio.file;

import ch.tachyon.tunnel.audio.utils.IOUtils;
import ch.tachyon.tunnel.audio.utils.IProgressMonitor;
import ch.tachyon.tunnel.common.IMultiChanAudioSource;
import ch.tachyon.tunnel.common.utils.Debug;
import ch.tachyon.tunnel.common.utils.Pair;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import javax.sound.sampled.AudioFileFormat;
import javax.sound.sampled.AudioFileFormat.Type;
import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioFormat.Encoding;
import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.UnsupportedAudioFileException;
import javax.sound.sampled.spi.AudioFileReader;

import org.tritonus.sampled.file.AiffAudioFileWriter;
import org.tritonus.sampled.file.AuAudioFileWriter;
import org.tritonus.sampled.file.WaveAudioFileWriter;
import org.tritonus.share.sampled.Encodings;
import org.tritonus.share.sampled.file.TAudioFileFormat;

/**
 * This class reads the Spi information from the classpath and takes care of
 * reading, writing audio files of all kinds, including those not directly
 * supported by Java Sound, by using the tritonus sampled SPI.
 */
public class AudioFileTypes {

    /**
     * Resource name looked up with getResources, so every jar or directory on the class path that
     * has this file adds its own entries.
     */
    private static final String SERVICE_RESOURCE = "META-INF/services/tachyon.tunnel.audio.file.FileReader";

    /**
     * One instance per thread, so a setJavaSoundFallback call changes only the calling thread's
     * instance.
     */
    private static final ThreadLocal<AudioFileTypes> instances = new ThreadLocal<AudioFileTypes>();
    /**
     * Static, so it is shared by every thread's instance; it is fair, so waiting threads get it in
     * arrival order. It is held only while a not thread-safe reader parses.
     */
    private static final Lock readLock = new ReentrantLock(true);

    /**
     * Lowercase extension with its leading dot, such as ".mp3", mapped to reader class names in
     * the order the resources and their lines were read; the same extension can collect names from
     * several resources.
     */
    private Map<String, Collection<String>> ext2fileReader = new LinkedHashMap<String, Collection<String>>();
    // audio file type, like AIFF/AIFC, WAVE, MP3, OGG...
    private Map<String, String> ext2Type = new LinkedHashMap<String, String>();
    /**
     * Extension with leading dot mapped to the Java Sound type used to write it, filled from
     * AudioSystem and then the built-in defaults.
     */
    private Map<String, Type> ext2writeType = new LinkedHashMap<String, Type>();

    // Providers that are not Thread-safe (Need a GlobalLock)
    private Set<String> threadUnsafeProviders = new HashSet<String>();

    /**
     * When false, a file that no registered reader accepts fails with
     * UnsupportedAudioFileException instead of going to AudioSystem.
     */
    private boolean javaSoundFallback = true;

    private AudioFileTypes() {
        // nothing, use instance()
    }

    /**
     * The instance is stored before init() runs, so a call back into instance() from the same
     * thread during init() gets this same, partly filled object instead of building another.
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

    /**
     * Fills the three maps; it must run before any lookup, because every other method only reads
     * them.
     */
    protected void init() {
        ClassLoader cl = Thread.currentThread().getContextClassLoader();
        try {
            Enumeration<URL> metaInfs = cl.getResources(SERVICE_RESOURCE);
            while (metaInfs.hasMoreElements()) {
                URL metaInf = metaInfs.nextElement();

                // Pairs are collected in parse order, so keys keep their file order and repeated
                // keys are all kept, which a plain Properties would not do.
                final List<Pair<Object, Object>> props = new ArrayList<Pair<Object, Object>>();
                Properties propParser = new Properties() {
                    @SuppressWarnings("unchecked")
                    @Override
                    public synchronized Object put(Object key, Object value) {
                        props.add(new Pair<Object, Object>(key, value));
                        return super.put(key, value);
                    }
                };
                try {
                    // A failure here or while reading one resource is logged and the loop moves on
                    // to the next resource, so one bad resource does not stop the others.
                    IOUtils.loadUtf8Properties(metaInf.openStream(), propParser);

                    // Applies to the whole resource and is used only after every key is read, so a
                    // "thread.safe" line anywhere in the file covers all its loaders.
                    boolean threadSafe = true;
                    Collection<String> foundClassNames = new ArrayList<String>();

                    for (Pair<Object, Object> pair : props) {
                        String key = (String) pair.getFirst();

                        if (key.startsWith("loader.")) {
                            // Keeps the dot: "loader.MP3" becomes ".mp3". A bare "loader." gives
                            // just ".", which the check below skips.
                            String ext = key.substring("loader".length()).toLowerCase();
                            String className = (String) pair.getSecond();

                            if (className == null || "".equals(className.trim())
                                    || "".equals(ext.substring(1).trim())) {
                                continue;
                            }

                            try {
                                // Passing false checks only that the class can be found, without
                                // running its static code; the class is started for real in
                                // getAudioFileReaders.
                                Class.forName(className, false, cl);

                                Collection<String> classNames = ext2fileReader.get(ext);
                                if (classNames == null) {
                                    classNames = new ArrayList<String>();
                                    ext2fileReader.put(ext, classNames);
                                }

                                classNames.add(className);
                                foundClassNames.add(className);
                            } catch (Throwable ex) {
                                Debug.warn("Cannot load JavaSound FileReader {0} for extension {1}", className, ext);
                                Debug.warn(ex);

                            }
                        } else if (key.startsWith("type.")) {
                            String ext = key.substring("type".length()).toLowerCase();
                            String type = (String) pair.getSecond();

                            // Same rules as for loaders: "type.wav=WAVE" maps ".wav" to "WAVE",
                            // and an empty value or bare "type." is skipped.
                            if (type == null || type.trim().equals("") || ext.substring(1).trim().equals("")) {
                                continue;
                            }

                            ext2Type.put(ext, type);

                        } else if (key.equals("thread.safe")) {
                            // Any value except "false", in any case, counts as thread-safe.
                            threadSafe = !"false".equalsIgnoreCase((String) pair.getSecond());
                        }
                    }
                    // The found names are recorded by class name, so that class is locked wherever
                    // it is used.
                    if (!threadSafe) {
                        threadUnsafeProviders.addAll(foundClassNames);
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

        // Drops type names for extensions that no loaded reader claims, so a type name counts only
        // if its reader class could be found.
        Iterator<String> iter = ext2Type.keySet().iterator();
        while (iter.hasNext()) {
            String ext = iter.next();
            if (!ext2fileReader.containsKey(ext)) {
                iter.remove();
            }
        }

        // The defaults are added after the pruning, so these five extensions stay readable even
        // with no registered reader, through the Java Sound fallback.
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

        AudioFileFormat.Type[] writeTypes = AudioSystem.getAudioFileTypes();
        if (writeTypes != null) {
            for (AudioFileFormat.Type type : writeTypes) {
                String extension = type.getExtension();
                if (extension != null) {
                    // Java Sound gives extensions such as "wav" without the dot; adding it makes
                    // them match the ".wav" keys used by the lookups.
                    if (!extension.startsWith(".")) {
                        extension = "." + extension;
                    }
                    ext2writeType.put(extension, type);
                }
            }
        }
        // Defaults only fill gaps, so a type that AudioSystem reports for one of these extensions
        // is kept.
        if (!ext2writeType.containsKey(".aiff")) {
            ext2writeType.put(".aiff", AudioFileFormat.Type.AIFF);
        }
        if (!ext2writeType.containsKey(".aifc")) {
            ext2writeType.put(".aifc", AudioFileFormat.Type.AIFC);
        }
        if (!ext2writeType.containsKey(".aif")) {
            ext2writeType.put(".aif", AudioFileFormat.Type.AIFF);
        }
        if (!ext2writeType.containsKey(".wav")) {
            ext2writeType.put(".wav", AudioFileFormat.Type.WAVE);
        }
        if (!ext2writeType.containsKey(".au")) {
            ext2writeType.put(".au", AudioFileFormat.Type.AU);
        }
    }

    public boolean isJavaSoundFallback() {
        return javaSoundFallback;
    }

    public void setJavaSoundFallback(boolean javaSoundFallback) {
        this.javaSoundFallback = javaSoundFallback;
    }

    /**
     * Returns all the read types supported
     */
    public Collection<String> getSupportedReadTypes() {

        // The TreeSet removes repeats and sorts: ".aiff", ".aifc" and ".aif" all give "AIFF/AIFC",
        // which appears once.
        return new TreeSet<String>(ext2Type.values());
    }

    /**
     * Returns all the write types supported
     */
    public Collection<String> getSupportedWriteTypes() {
        // An extension with a write type but no type name is shown as its extension in capitals
        // without the dot, so ".ogg" would appear as "OGG".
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
     * Returns all the extensions mapped to a given AudioFileFormat internal
     * type.
     * 
     * @param type the audio file format type extracted from a file
     * @return the mapped extensions. Will return an empty list if none are
     *         found.
     */
    public Collection<String> getExtensionsForType(String type) {
        // The match is exact and case-sensitive, and extensions come back in map insertion order,
        // which getWritableType relies on.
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
     * Returns all the extensions mapped to an internal type.
     */
    public Collection<String> getSupportedReadExtensions() {

        // A read-only view of the map's keys, not a copy.
        return Collections.unmodifiableSet(ext2Type.keySet());
    }

    public Collection<String> getSupportedWriteExtensions() {
        return Collections.unmodifiableSet(ext2writeType.keySet());
    }

    /**
     * Returns the default encoding to use for some bit depths.
     * If the given encoding exists and enables provided bit depth, it will be
     * returned.
     * Otherwise, a compatible one is returned if it exists.
     * Else, null is returned.
     * 
     * @param encoding the encoding to associate with the given bit depth
     * @param bitDepth the bit depth for which we want the encoding
     * @return a supported encoding or null.
     */
    public Encoding getEncodingFor(Encoding encoding, int bitDepth) {
        // The requested encoding is kept only when it fits the bit depth; otherwise the choice
        // falls to the defaults below. For example, PCM_SIGNED at 8 bits stays PCM_SIGNED, but
        // PCM_UNSIGNED at 16 bits becomes PCM_SIGNED.
        if (encoding != null) {
            if (encoding.equals(Encoding.PCM_SIGNED)
                && (bitDepth == 8 || bitDepth == 16 || bitDepth == 24 || bitDepth == 32)) {
                return Encoding.PCM_SIGNED;
            }

            if (encoding.equals(Encoding.PCM_UNSIGNED) && bitDepth == 8) {
                return Encoding.PCM_UNSIGNED;
            }

            if (encoding.equals(Encodings.PCM_IEEE_FLOAT) && (bitDepth == 32 || bitDepth == 64)) {
                return Encodings.PCM_IEEE_FLOAT;
            }
        }

        // With a null or unfitting encoding: 8 bits gives unsigned, 16 and 24 give signed, 32 and
        // 64 give float, and anything else, such as 12, gives null.
        if (bitDepth == 8) {
            return Encoding.PCM_UNSIGNED; // let's go for compatibility ...
        }
        if (bitDepth == 16 || bitDepth == 24) {
            return Encoding.PCM_SIGNED;
        }
        if (bitDepth == 32 || bitDepth == 64) {
            return Encodings.PCM_IEEE_FLOAT;
        }

        return null;
    }

    public String getAudioFileType(String fileName) {
        int lastDot = fileName.lastIndexOf('.');
        if (lastDot < 0) {
            return null;
        }

        // The extension runs from the last dot and is lowercased, so "Song.WAV" looks up ".wav"
        // and gives "WAVE"; a name with no dot gives null.
        String ext = fileName.substring(lastDot).toLowerCase();
        return ext2Type.get(ext);

    }

    public String getAudioFileType(Type fileType) {
        // Takes the first extension in insertion order whose write type matches. It returns null
        // if that extension has no read type name, even when a later extension has one.
        for (Map.Entry<String, Type> entry : ext2writeType.entrySet()) {
            if (entry.getValue().equals(fileType)) {
                String ext = entry.getKey();
                return ext2Type.get(ext);
            }
        }
        return null;

    }

    /**
     * Returns a supported write AudioFileFormat Type for a given audio file
     * type name.
     * 
     * @param type the audio file type name to look for
     * @return the matching Type or null if none is found.
     */
    public Type getWritableType(String type) {
        // Goes from type name to extensions to the first extension that has a write type. For
        // "AIFF/AIFC" that is whichever of ".aiff", ".aifc" or ".aif" comes first in ext2Type.
        for (String ext : getExtensionsForType(type)) {
            Type result = ext2writeType.get(ext);
            if (result != null) {
                return result;
            }
        }

        return null;

    }

    /**
     * Returns an existing AudioFileFormat.Type for an extension.
     * 
     * @param fileName the file to extract the extension from
     * @return the type or null if none exists.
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
     * Returns the default Type for the enclosing platform
     */
    public Type getPlatformDefaultType() {
        // The string concatenation turns a missing property into "null", which matches no branch
        // and so gives AU.
        String osName = "" + System.getProperty("os.name");
        osName = osName.toLowerCase();

        if (osName.contains("windows")) {
            return AudioFileFormat.Type.WAVE;
        }

        // Matches any OS name that contains "mac", such as "Mac OS X".
        if (osName.contains("mac")) {
            return AudioFileFormat.Type.AIFF;
        }

        // in any other cases return a platform independent format:
        return AudioFileFormat.Type.AU;
    }

    /**
     * Builds a new instance of each reader class for the file's extension on every call, so
     * readers are not shared between calls. The flag is set true only when the extension has
     * readers, and one reader from a not thread-safe provider sets it false for the whole list. A
     * class that fails to load or instantiate is logged and left out.
     */
    protected List<AudioFileReader> getAudioFileReaders(String fileName, AtomicBoolean threadSafe) throws IOException {
        List<AudioFileReader> result = new ArrayList<AudioFileReader>();
        ClassLoader classLoader = Thread.currentThread().getContextClassLoader();
        int lastDot = fileName.lastIndexOf('.');
        if (lastDot >= 0) {
            String extension = fileName.substring(lastDot).toLowerCase();
            Collection<String> fileReaderClassNames = ext2fileReader.get(extension);
            if (fileReaderClassNames != null) {
                threadSafe.set(true);
                for (String fileReaderClassName : fileReaderClassNames) {
                    try {
                        Class<?> clazz = Class.forName(fileReaderClassName, true, classLoader);
                        AudioFileReader reader = (AudioFileReader) clazz.newInstance();

                        if (threadUnsafeProviders.contains(fileReaderClassName)) {
                            threadSafe.set(false); // one unsafe reader takes the lock for all
                        }

                        result.add(reader);
                    } catch (Exception ex) {
                        Debug.error(ex);
                    }
                }
            }
        }
        return result;
    }

    AudioInputStream getAudioInputStream(String fileName, InputStream fileInput) throws IOException,
        UnsupportedAudioFileException {
        // Starts false, but it only matters once getAudioFileReaders has set it, because an empty
        // reader list skips the loop.
        AtomicBoolean threadSafe = new AtomicBoolean();
        // try all tritonus-sampled readers first
        if (fileName != null) {
            // The first reader that returns a stream wins. UnsupportedAudioFileException moves on
            // to the next reader, and an IOException is logged and the loop also goes on to the
            // next one.
            for (AudioFileReader reader : getAudioFileReaders(fileName, threadSafe)) {
                try {
                    if (!threadSafe.get()) {
                        readLock.lock();
                    }
                    return reader.getAudioInputStream(fileInput);
                } catch (IOException ex) { // non-recoverable
                    Debug.warn(ex);
                } catch (UnsupportedAudioFileException ex) { // recoverable by
                    // trying the
                    // next
                    // reader
                    continue;
                } finally {
                    // The flag does not change inside the loop, so the unlock always matches the
                    // lock taken in the same pass, and the lock is released before the next reader
                    // or the fallback runs.
                    if (!threadSafe.get()) {
                        readLock.unlock();
                    }
                }
            }
        }

        if (!javaSoundFallback) {
            throw new UnsupportedAudioFileException("Unknown audio file format");
        }
        return AudioSystem.getAudioInputStream(fileInput);

    }

    /**
     * WAVE, AIFF, AIFC and AU go to the Tritonus writers and any other type goes to AudioSystem.
     * The return value is the writer's count of bytes written.
     */
    static int write(AudioInputStream stream, Type fileType, OutputStream out) throws IOException {
        if (fileType.equals(AudioFileFormat.Type.WAVE)) {
            WaveAudioFileWriter writer = new WaveAudioFileWriter();
            return writer.write(stream, fileType, out);
        } else if (fileType.equals(AudioFileFormat.Type.AIFF) || fileType.equals(AudioFileFormat.Type.AIFC)) {
            AiffAudioFileWriter writer = new AiffAudioFileWriter();
            return writer.write(stream, fileType, out);
        } else if (fileType.equals(AudioFileFormat.Type.AU)) {
            AuAudioFileWriter writer = new AuAudioFileWriter();
            return writer.write(stream, fileType, out);
        }

        return AudioSystem.write(stream, fileType, out);
    }

    /**
     * Same dispatch as the stream version, but writes to a file.
     */
    static int write(AudioInputStream stream, Type fileType, File outputFile) throws IOException {
        if (fileType.equals(AudioFileFormat.Type.WAVE)) {
            WaveAudioFileWriter writer = new WaveAudioFileWriter();
            return writer.write(stream, fileType, outputFile);
        } else if (fileType.equals(AudioFileFormat.Type.AIFF) || fileType.equals(AudioFileFormat.Type.AIFC)) {
            AiffAudioFileWriter writer = new AiffAudioFileWriter();
            return writer.write(stream, fileType, outputFile);
        } else if (fileType.equals(AudioFileFormat.Type.AU)) {
            AuAudioFileWriter writer = new AuAudioFileWriter();
            return writer.write(stream, fileType, outputFile);
        }
        return AudioSystem.write(stream, fileType, outputFile);
    }

    public AudioFileFormat getAudioFileFormat(File file, boolean forceComputeLength) throws IOException,
        UnsupportedAudioFileException {
        return getAudioFileFormat(file, forceComputeLength, (IProgressMonitor) null);
    }

    public AudioFileFormat getAudioFileFormat(File file, boolean forceComputeLength, IProgressMonitor progress)
        throws IOException, UnsupportedAudioFileException {
        return getAudioFileFormat(file, null, forceComputeLength, progress);
    }

    /**
     * The input stream is closed before the detector and length steps run, because those steps
     * open the file again on their own.
     */
    public AudioFileFormat getAudioFileFormat(File file, IFileFormatDetector detector, boolean forceComputeLength,
        IProgressMonitor progress) throws IOException, UnsupportedAudioFileException {

        AudioFileFormat result;
        try (InputStream fileInput = new RandomFileProgressInputStream(file, progress)) {
            result = getAudioFileFormat(file.getName(), fileInput);
        }

        // Detector errors are ignored, so a failed detection leaves the format as the reader gave
        // it.
        if (detector != null) {
            try {
                result = applyDetector(file, detector, result);
            } catch (IOException ex) {
                // Just ignore, the format stays as read
            } catch (UnsupportedAudioFileException ex) {
                // Just ignore, the format stays as read
            }
        }

        // An unknown length is taken first from the Tritonus long length, which is wrapped in
        // AudioFileFormatEx. Only if that is unknown too, and forceComputeLength is set, is the
        // whole file read to count frames.
        if (result.getFrameLength() == AudioSystem.NOT_SPECIFIED) {
            if (result instanceof TAudioFileFormat) {
                TAudioFileFormat taff = (TAudioFileFormat) result;

                if (taff.getFrameLengthEx() != AudioSystem.NOT_SPECIFIED) {
                    result = new AudioFileFormatEx(result.getType(), result.getFormat(), taff.getFrameLengthEx(),
                        result.properties());
                } else {
                    if (forceComputeLength) {
                        result = forceComputeLength(file, progress, result);
                    }
                }
            } else {
                if (forceComputeLength) {
                    result = forceComputeLength(file, progress, result);
                }

            }
        } else if (result.getFrameLength() < 0) {
            // frame length overflowed the int range: read it as unsigned
            result = new AudioFileFormatEx(result.getType(), result.getFormat(), result.getFrameLength() & 0xFFFFFFFFl,
                result.properties());
        }

        return result;
    }

    /**
     * Always reads the whole file to count frames, even when the header gives a length. The cast
     * holds because forceComputeLength always builds an AudioFileFormatEx.
     */
    public AudioFileFormatEx getAudioFileFormatExactLength(File file, IProgressMonitor progress) throws IOException,
        UnsupportedAudioFileException {

        AudioFileFormat result;
        try (InputStream fileInput = new RandomFileProgressInputStream(file, progress)) {
            result = getAudioFileFormat(file.getName(), fileInput);
        }

        result = forceComputeLength(file, progress, result);

        return (AudioFileFormatEx) result;
    }

    /**
     * Asks the detector only for what is missing: the format when channels or sample rate are
     * unknown, then the length when it is unknown.
     */
    private AudioFileFormat applyDetector(File file, IFileFormatDetector detector, AudioFileFormat fileFormat)
        throws IOException, UnsupportedAudioFileException {
        AudioFileFormat result = fileFormat;

        // Get the format again to see if it is complete:
        AudioFormat audioFormat = result.getFormat();
        if ((audioFormat.getChannels() == AudioSystem.NOT_SPECIFIED)
            || (audioFormat.getSampleRate() == AudioSystem.NOT_SPECIFIED)) {
            // Format is not complete, we have to detect it properly:
            AudioFormat detectedFormat = detector.detectFormat(file, audioFormat);

            // Compares by identity, so a detector reports "no change" by returning the same object
            // it was given.
            if (detectedFormat != audioFormat) { // Detection result is
                // different:
                if (result instanceof TAudioFileFormat) {
                    TAudioFileFormat taff = (TAudioFileFormat) result;
                    // The Tritonus long lengths are carried over so that values beyond the int
                    // range are not lost when the format is rebuilt.
                    result = new TAudioFileFormat(taff.getType(), detectedFormat, taff.getFrameLengthEx(),
                        taff.getByteLengthEx(), result.properties());

                } else {
                    result = new TAudioFileFormat(result.getType(), detectedFormat, result.getFrameLength(),
                        result.getByteLength(), result.properties());
                }

            }
        }

        // Get the length again ...
        long length;
        if (result instanceof TAudioFileFormat) {
            TAudioFileFormat taff = (TAudioFileFormat) result;
            length = taff.getFrameLengthEx();
        } else {
            length = result.getFrameLength();
        }

        // We can also determine the length of a file:
        if (length == AudioSystem.NOT_SPECIFIED) {
            // Length is not determined, we have to find it out properly:
            length = detector.detectLength(file, result);

            // A negative detected length is treated as "not found", and the format stays as it is.
            if (length >= 0) {
                // Okay, got something useful:
                if (result instanceof TAudioFileFormat) {
                    TAudioFileFormat taff = (TAudioFileFormat) result;
                    result = new TAudioFileFormat(taff.getType(), taff.getFormat(), length, taff.getByteLengthEx(),
                        result.properties());

                } else {
                    result = new TAudioFileFormat(result.getType(), result.getFormat(), length, result.getByteLength(),
                        result.properties());
                }

            }
        }

        return result;
    }

    /**
     * The counted frames replace the length, and the format found while reading replaces the
     * format from the header; the file type and properties are kept.
     */
    private AudioFileFormat forceComputeLength(File file, IProgressMonitor progress, AudioFileFormat result)
        throws IOException, UnsupportedAudioFileException {
        AudioFormat format;

        // Read the whole file through an IMultiChanAudioSource to count the frames
        long nbFrames;
        Pair<AudioFormat, Long> info = getFormatAndFrameLength(file, result.getFormat(), progress);
        format = info.getFirst();
        nbFrames = info.getSecond();

        result = new AudioFileFormatEx(result.getType(), format, nbFrames, result.properties());
        return result;
    }

    private Pair<AudioFormat, Long> getFormatAndFrameLength(File file, AudioFormat format, IProgressMonitor progress)
        throws IOException, UnsupportedAudioFileException {
        // Counts frames, not bytes: each readSamples call fills up to this many frames per
        // channel, and the counts are added until it returns zero or less. For example, 40000
        // frames are read as 16384 + 16384 + 7232.
        int bufferSize = 16384;
        IMultiChanAudioSource source = AudioFileIO.createAudioSource(file, progress);

        long nbFrames = 0l;
        float[][] buffer = new float[source.getAudioFormat().getChannels()][bufferSize];
        int read = source.readSamples(buffer);
        while (read > 0) {
            nbFrames += read;
            read = source.readSamples(buffer);
        }

        // Retrieve the actual format
        AudioFormat sourceFormat = ((AudioInputStreamSource) source).getBaseFormat();

        return new Pair<AudioFormat, Long>(sourceFormat, nbFrames);
    }

    /**
     * The name is used only to pick readers by extension, while the readers parse the File itself;
     * the lock, fallback and error handling work as in getAudioInputStream.
     */
    public AudioFileFormat getAudioFileFormat(String fileName, File file) throws IOException,
        UnsupportedAudioFileException {
        AtomicBoolean threadSafe = new AtomicBoolean();
        // try all tritonus-sampled readers first
        if (fileName != null) {
            for (AudioFileReader reader : getAudioFileReaders(fileName, threadSafe)) {
                try {
                    if (!threadSafe.get()) {
                        readLock.lock();
                    }
                    return reader.getAudioFileFormat(file);
                } catch (IOException ex) { // non-recoverable
                    Debug.warn(ex);
                } catch (UnsupportedAudioFileException ex) {
                    // recoverable by trying the next reader
                    continue;
                } finally {
                    if (!threadSafe.get()) {
                        readLock.unlock();
                    }
                }
            }
        }

        if (!javaSoundFallback) {
            throw new UnsupportedAudioFileException("Unknown audio file format");
        }
        return AudioSystem.getAudioFileFormat(file);
    }

    /**
     * Same reader loop as the File version, reading from the given stream. Any Tritonus result
     * with a known long length, from a reader or from the fallback, is wrapped in
     * AudioFileFormatEx.
     */
    public AudioFileFormat getAudioFileFormat(String fileName, InputStream fileInput) throws IOException,
        UnsupportedAudioFileException {
        AtomicBoolean threadSafe = new AtomicBoolean();
        if (fileName != null) {
            // try all tritonus-sampled readers first
            for (AudioFileReader reader : getAudioFileReaders(fileName, threadSafe)) {
                try {
                    if (!threadSafe.get()) {
                        readLock.lock();
                    }
                    AudioFileFormat result = reader.getAudioFileFormat(fileInput);

                    if (result instanceof TAudioFileFormat) {
                        TAudioFileFormat taff = (TAudioFileFormat) result;
                        if (taff.getFrameLengthEx() != AudioSystem.NOT_SPECIFIED) {
                            result = new AudioFileFormatEx(result.getType(), result.getFormat(),
                                taff.getFrameLengthEx(), result.properties());
                        }
                    }
                    return result;
                } catch (IOException ex) { // non-recoverable
                    Debug.warn(ex);
                } catch (UnsupportedAudioFileException ex) { // recoverable by
                    // trying the
                    // next
                    // reader
                    continue;
                } finally {
                    if (!threadSafe.get()) {
                        readLock.unlock();
                    }
                }
            }
        }

        if (!javaSoundFallback) {
            throw new UnsupportedAudioFileException("Unknown audio file format");
        }

        AudioFileFormat result = AudioSystem.getAudioFileFormat(fileInput);
        if (result instanceof TAudioFileFormat) {
            TAudioFileFormat taff = (TAudioFileFormat) result;
            if (taff.getFrameLengthEx() != AudioSystem.NOT_SPECIFIED) {
                result = new AudioFileFormatEx(result.getType(), result.getFormat(), taff.getFrameLengthEx(),
                    result.properties());
            }
        }
        return result;
    }

    /**
     * Checks only a fixed list of five extensions and does not use the maps, so it gives the same
     * answer in every thread.
     */
    public static boolean isJreSupportedFormat(String fileName) {
        int lastDot = fileName.lastIndexOf('.');
        if (lastDot >= 0) {
            String extension = fileName.substring(lastDot).toLowerCase();
            if (extension.equals(".wav") || extension.equals(".au") || extension.equals(".aif")
                || extension.equals(".aiff") || extension.equals(".aifc")) {
                return true;
            }
        }
        return false;
    }

}
