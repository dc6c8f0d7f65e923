package ch.tachyon.sonics.snd2img;

import ch.tachyon.sonics.snd2img.utils.FFmpeg;
import ch.tachyon.tunnel.audio.file.AudioFileIO;
import ch.tachyon.tunnel.audio.file.AudioFileTypes;
import ch.tachyon.tunnel.audio.utils.IProgressMonitor;
import ch.tachyon.tunnel.common.IMultiChanAudioSource;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.file.Files;
import java.util.Arrays;

import javax.sound.sampled.AudioFileFormat;

import org.welrano.common.utils.StringUtils;

/**
 * Processes a sound file to an .mp4 video file.
 */
public class SoundToImageConverter { 

    /**
     * Frame period is 1/25 = 0.04 s, so one image is due every 1764 samples at 44.1 kHz or 1920 at
     * 48 kHz.
     */
    public static final int FPS = 25;

    private final File inputAudioFile;
    private final VideoResolutionType resolution;
    private final OutputStream framesOutputStream;
    private FFmpeg ffmpeg;

    private double time = 0;
    private double nextImageFrameTime = 0;

    /**
     * With this constructor ffmpeg stays null, so process() neither flushes nor closes the given
     * stream; the caller closes it, for example through close().
     */
    public SoundToImageConverter(File inputAudioFile, VideoResolutionType resolution, OutputStream framesOutputStream) { 
        this.inputAudioFile = inputAudioFile;
        this.resolution = resolution;
        this.framesOutputStream = framesOutputStream;
    }

    /**
     * Creates an instance of SoundToImageConverter that uses ffmpeg
     * to generate an .mp4 video file.
     * 
     * @param inputAudioFile input audio file
     *         
     * @param resolution video resolution
     *         
     * @param outputVideoFile file where to place the resulting
     * .mp4 video file
     * 
     * @throws IOException if ffmpeg cannot create the video file
     */
    public SoundToImageConverter(
            File inputAudioFile, VideoResolutionType resolution, File outputVideoFile) throws IOException { 
        this.inputAudioFile = inputAudioFile;
        this.resolution = resolution;
        if (outputVideoFile.isFile()) { 
            Files.delete(outputVideoFile.toPath());
        }
        this.ffmpeg = new FFmpeg();
        OutputStream ffOutput = ffmpeg.createFfmpegCommand(FFmpeg.getFfmpegPath(), inputAudioFile, outputVideoFile, resolution);
        // Closing this buffered wrapper also closes the ffmpeg input stream, which process() does
        // before waiting for ffmpeg.
        this.framesOutputStream = new BufferedOutputStream(ffOutput);
    }


    /**
     * Processes the input sound file to create a stream of image frames
     * that are sent to either the given output stream or the ffmpeg command.
     * 
     * @param progress progress monitor for the operation
     * 
     * @throws Exception if something goes wrong
     */
    public void process(IProgressMonitor progress) throws Exception { 
        
        AudioFileFormat inputFormat = AudioFileTypes.instance().getAudioFileFormat(inputAudioFile, true);
        // Duration in seconds, used only for progress reporting: 441000 frames at 44100 Hz gives
        // 10 s.
        double duration = (double) inputFormat.getFrameLength() / inputFormat.getFormat().getSampleRate();
        double sampleRate = inputFormat.getFormat().getSampleRate();
        // The range admits 44.1 kHz and 48 kHz, but also any rate in between, such as 46 kHz.
        if(sampleRate < 44000 || sampleRate > 50000) { 
            throw new IllegalArgumentException(
                    StringUtils.format(
                            "Unsupported sample rate {0} Hz. Must be 44.1 kHz or 48 kHz",
                            (int) sampleRate));
        }
        
        final SoundFeaturesBlackboard blackboard = new SoundFeaturesBlackboard();
        SoundAnalyser soundAnalyzer = new SoundAnalyser(blackboard);
        SoundToImageEngine engine = new SoundToImageEngine(blackboard, resolution, framesOutputStream);
        IMultiChanAudioSource audioSource = AudioFileIO.createAudioSource(inputAudioFile);
        int nbChans = audioSource.getAudioFormat().getChannels();
        int bufferSize = soundAnalyzer.getAnalyserFrameSize();  
        float[][] audioBuffer = new float[nbChans][bufferSize];

        time = 0;
        // The first image is due after 0.04 s of analysed audio, not at time zero.
        nextImageFrameTime = 1/(double)FPS;
        
        try { 
            progress.setProgress(0, duration);
            for(int read = audioSource.readSamples(audioBuffer); 
                    read > 0; 
                    read = audioSource.readSamples(audioBuffer)) { 
                // Only a short final read needs padding; without it the analyser would see samples
                // left over from the previous block.
                if(read < bufferSize) { 
                    zeroPadFrom(read, audioBuffer);
                }
                soundAnalyzer.analyze(audioBuffer);

                // Time advances by the samples actually read, not by the padded buffer size.
                time += (double) read / sampleRate;
                // At most one image is emitted per audio block, so images keep pace with FPS only
                // while a block lasts no longer than 1/25 s.
                if(time >= nextImageFrameTime) { 
                    engine.processNextFrame();
                    nextImageFrameTime += 1/(double)FPS;
                }
                
                progress.setProgress(time, duration);
            }
            progress.setProgress(duration, duration);
        } finally { 
            // finish() runs even if reading or analysis fails, so rendered frames are written and
            // worker errors are raised; the audio source is closed in every case.
            try { 
                engine.finish(); // writes the last frames, then throws an error of a frame's render or write
            } finally { 
                audioSource.close();
                // Only the instance that started ffmpeg closes the stream, and closing comes
                // before waitFor so ffmpeg sees the end of its input.
                if(ffmpeg != null) { 
                    framesOutputStream.flush();
                    framesOutputStream.close(); // Might throw exception if ffmpeg process is killed
                    ffmpeg.waitFor();
                    ffmpeg = null;
                }
            }
        }
    }

    /**
     * Fills every channel with zeros from offset to the end of the buffer.
     */
    private static void zeroPadFrom(int offset, float[][] buffer) {
        for(int chan = 0; chan < buffer.length; chan++) { 
            Arrays.fill(buffer[chan], offset, buffer[chan].length, 0.0f);
        }
    }

    /**
     * Needed with the stream constructor, where process() leaves the stream open.
     */
    public void close() throws IOException { 
        if(framesOutputStream != null) { 
            framesOutputStream.close();
        }
    }
}
