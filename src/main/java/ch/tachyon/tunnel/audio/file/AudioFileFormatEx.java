/*
 * Keeps a 64-bit frame count beside the superclass's int frame length, which receives the count
 * only when it fits in an int and otherwise the not-specified marker.
 */
package ch.tachyon.tunnel.audio.file;

import java.util.Map;

import javax.sound.sampled.AudioFileFormat;
import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioSystem;

/**
 * An extension of <code>javax.sound.sampled.AudioFileFormat</code> that can
 * store huge audio lengths.
 */
public class AudioFileFormatEx extends AudioFileFormat {

    /**
     * Holds the full length. setFrameLength updates only this field, so getFrameLength keeps its
     * constructor-time value.
     */
    private long frameLength;

    public AudioFileFormatEx(Type type, AudioFormat format, long frameLength, Map<String, Object> properties) {
        super(type, format, truncate(frameLength), properties);
        this.frameLength = frameLength;
    }

    public AudioFileFormatEx(Type type, AudioFormat format, long frameLength) {
        super(type, format, truncate(frameLength));
        this.frameLength = frameLength;
    }

    public AudioFileFormatEx(Type type, int byteLength, AudioFormat format, long frameLength) {
        super(type, byteLength, format, truncate(frameLength));
        this.frameLength = frameLength;
    }

    public long getFrameLengthLong() {
        return frameLength;
    }

    public void setFrameLength(long frameLength) {
        this.frameLength = frameLength;
    }

    /**
     * Reports lengths that do not fit in an int as not specified.
     */
    private static int truncate(long value) {
        // Example: 3,000,000,000 exceeds 2,147,483,647, so this returns NOT_SPECIFIED (-1). Values
        // at or below the limit, including negative ones, are cast unchanged.
        return value > Integer.MAX_VALUE ? AudioSystem.NOT_SPECIFIED : (int) value;
    }
}
