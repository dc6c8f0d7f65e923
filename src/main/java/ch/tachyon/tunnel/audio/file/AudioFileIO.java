package ch.tachyon.tunnel.audio.file;

import ch.tachyon.tunnel.audio.utils.IOUtils;
import ch.tachyon.tunnel.audio.utils.IProgressMonitor;
import ch.tachyon.tunnel.audio.utils.OperationAbortedException;
import ch.tachyon.tunnel.common.IMultiChanAudioSource;
import ch.tachyon.tunnel.common.utils.Debug;

import java.io.BufferedInputStream;
import java.io.Closeable;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PipedInputStream;
import java.io.PipedOutputStream;
import java.util.HashMap;
import java.util.Map;

import javax.sound.sampled.AudioFileFormat;
import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.UnsupportedAudioFileException;

/**
 * Utility methods for handling input and output of audio files.
 * 
 */
public class AudioFileIO {

    /**
     * Creates an audio source for the given file, supposed to be containing
     * audio in its content, with the suffix indicating the data type.
     * 
     * @throws IOException
     *             if the file could not be read
     * @throws UnsupportedAudioFileException
     *             if the stream does not point to a supported audio file type
     */
    public static IMultiChanAudioSource createAudioSource(File file) throws IOException, UnsupportedAudioFileException {

        return createAudioSource(file, null);
    }

    /**
     * Same as {@link #createAudioSource(File)} but invoke a ProgressMonitor
     * during the reading process, allowing for cancellation.
     * 
     * @throws IOException
     *             if the file could not be read
     * @throws UnsupportedAudioFileException
     *             if the stream does not point to a supported audio file type
     */
    public static IMultiChanAudioSource createAudioSource(File file, IProgressMonitor progress) throws IOException,
            UnsupportedAudioFileException {
        // The stream reports read progress to the given monitor, and that monitor may come through
        // as null.
        InputStream input = new RandomFileProgressInputStream(file, progress);
        try {
            return createAudioSource(file.getName(), input);
        } catch (IOException | UnsupportedAudioFileException | RuntimeException ex) {
            input.close(); // the audio source owns it only once created
            throw ex;
        }
    }

    /**
     * Creates an audio source for the given stream, supposed to be containing
     * audio data, with a filename to indicate the data type.
     * 
     * @throws IOException
     *             if the stream could not be read
     * @throws UnsupportedAudioFileException
     *             if the stream does not point to a supported audio file type
     */
    public static IMultiChanAudioSource createAudioSource(String fileName, InputStream stream) throws IOException,
            UnsupportedAudioFileException {
        AudioFileTypes fileTypes = AudioFileTypes.instance();
        AudioInputStream audioInput = fileTypes.getAudioInputStream(fileName, stream);
        // Once this returns, the source takes over the stream. Closing the source closes the
        // stream.
        return new AudioInputStreamSource(audioInput);
    }

    /**
     * Prefers the long length, so formats over Integer.MAX_VALUE frames keep their real length
     * instead of NOT_SPECIFIED.
     */
    private static long getNbFrames(AudioFileFormat fileFormat) {
        if (fileFormat instanceof AudioFileFormatEx) {
            return ((AudioFileFormatEx) fileFormat).getFrameLengthLong();
        }
        return fileFormat.getFrameLength();
    }

    /**
     * Merges properties contained in the audio file format itself and underlying
     * audio format.
     */
    private static AudioFormat saveFormatOf(AudioFileFormat fileFormat) {

        AudioFormat format = fileFormat.getFormat();

        Map<String, Object> properties = new HashMap<String, Object>();
        properties.putAll(fileFormat.properties());
        // Audio format properties go in last, so when a key is present in both maps, the audio
        // format's value wins.
        properties.putAll(format.properties());

        // AudioFormat properties can only be given through the constructor, so a new format is
        // built with the merged map.
        AudioFormat result = new AudioFormat(format.getEncoding(), format
                .getSampleRate(), format.getSampleSizeInBits(), format
                .getChannels(), format.getFrameSize(), format.getFrameRate(),
                format.isBigEndian(), properties);

        return result;
    }

    /**
     * Converts and saves audio data from an audio source in a specified file.
     * This is a blocking operation.
     * 
     * @param audioSource
     *            the input audio source
     * @param outputFile
     *            the output file
     * @param saveFormat
     *            the required file format
     * @throws IOException
     *             if the file could not be written
     */
    public static void saveAudioFile(IMultiChanAudioSource audioSource,
            File outputFile, AudioFileFormat saveFormat, IProgressMonitor progress)
            throws IOException {

        AudioInputStream input = AudioSourceInputStream.createAudioInputStream(
                audioSource, saveFormatOf(saveFormat), progress, getNbFrames(saveFormat));
        
        try {
            AudioFileTypes.write(input, saveFormat.getType(), outputFile);
        } finally {
            IOUtils.close(audioSource);
            input.close();
        }
    }

    /**
     * Converts and saves audio data from an audio source in an audio file. This
     * is a blocking operation. The given <code>target</code> stream will be
     * closed after the operation, or in case of error.
     * 
     * @param audioSource
     *            the input audio source
     * @param target
     *            the target for the resulting audio file
     * @param saveFormat
     *            the required file format
     * @throws IOException
     *             if the input stream is incorrect or the output stream could
     *             not be written to.
     * @throws OperationAbortedException
     *             if the operation was aborted through the monitor
     */
    public static void saveAudioFile(IMultiChanAudioSource audioSource,
            OutputStream target, AudioFileFormat saveFormat, IProgressMonitor progress)
            throws IOException, OperationAbortedException {

        // An unspecified length is accepted only for a FileOutputStream target or the AU type.
        // Anything else fails before any data is read.
        if (getNbFrames(saveFormat) == AudioSystem.NOT_SPECIFIED
                && !(target instanceof FileOutputStream)
                && !saveFormat.getType().equals(AudioFileFormat.Type.AU)) {
            throw new IllegalArgumentException(
                    "Writing to a stream with unspecified length is not allowed");
        }

        // The source is kept apart from its AudioInputStream wrapper so that its abort state can
        // be queried after the write.
        AudioSourceInputStream source = AudioSourceInputStream.createAudioSourceInputStream(
                audioSource, saveFormat.getFormat(), progress, getNbFrames(saveFormat));
        
        AudioInputStream input = new AudioInputStream(source, saveFormatOf(saveFormat), getNbFrames(saveFormat));

        // The audio source, the target and the input stream are closed in this order, whether or
        // not the write succeeds.
        try {
            AudioFileTypes.write(input, saveFormat.getType(), target);
        } finally {
            IOUtils.close(audioSource);
            target.close();
            input.close();
        }

        // This is reached only when the write itself did not throw, and after all streams are
        // closed. An abort reported by the monitor surfaces here, not from the write.
        OperationAbortedException abortion = source.aborted();
        if(abortion != null) {
            throw abortion;
        }
    }

    /**
     * Converts to a specified format and returns a stream containing the data.
     * The data are produced in a separated thread. The returned stream is a
     * buffered piped stream. The source and the destination stream must be
     * explicitly closed, using {@link #close(Object streamWrapper)}.
     * 
     * @param audioSource
     *            the audio source to read data from.
     * @param saveFormat
     *            the destination format
     * @param progress
     *            a monitor to report progression, and to check for abortion.
     * @return the converted data stream
     * @throws IOException
     *             if the piped stream could not be built.
     */
    public static InputStream convertToFormat(IMultiChanAudioSource audioSource,
            AudioFileFormat saveFormat, IProgressMonitor progress) throws IOException {

        // Unlike the OutputStream variant, there is no FileOutputStream exemption here. A pipe
        // target accepts an unspecified length only for the AU type.
        if (getNbFrames(saveFormat) == AudioSystem.NOT_SPECIFIED
                && !saveFormat.getType().equals(AudioFileFormat.Type.AU)) {
            throw new IllegalArgumentException(
                    "Writing to a stream with unspecified length is not allowed");
        }

        AudioSourceInputStream source = AudioSourceInputStream.createAudioSourceInputStream(
                audioSource, saveFormat.getFormat(), progress, getNbFrames(saveFormat));
        
        final AudioInputStream input = new AudioInputStream(source, saveFormatOf(saveFormat), getNbFrames(saveFormat));

        // The pipe is connected before the writer thread starts, so the first write always has a
        // reader end.
        final PipedOutputStream pipeOut = new PipedOutputStream();
        PipedInputStream pipeIn = new PipedInputStream(pipeOut);

        // The write runs on its own thread because a piped stream blocks once its buffer is full,
        // so writing on the caller's thread would stall until that same thread reads.
        Thread executor = new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    AudioFileTypes.write(input, saveFormat.getType(), pipeOut);
                    pipeOut.flush();
                    pipeOut.close();
                } catch (IOException ex) {
                    // The error is only logged, since the caller reads on another thread and
                    // cannot catch it here.
                    Debug.error(ex);
                }
            }
        }, "AudioFileIO.pipe");

        executor.start();

        // A 4096-byte buffer on the reading side of the pipe.
        return new BufferedInputStream(pipeIn, 4096);
    }

    /**
     * Closes the given object if it is closeable.
     * 
     * @throws IOException
     *             if the stream could not be closed properly
     */
    public static void close(Object streamWrapper) throws IOException {
        // Anything that is not Closeable, including null, is ignored.
        if (streamWrapper instanceof Closeable) {
            ((Closeable) streamWrapper).close();
        }
    }
}
