/*
 * Stand-in for the tritonus variant this code is written against: an
 * AudioFileFormat whose lengths are longs.
 */
package org.tritonus.share.sampled.file;

import java.util.Map;

import javax.sound.sampled.AudioFileFormat;
import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioSystem;

public class TAudioFileFormat extends AudioFileFormat {

    private final long frameLength;
    private final long byteLength;

    public TAudioFileFormat(Type type, AudioFormat format, long frameLength, long byteLength,
            Map<String, Object> properties) {
        super(type, format, toInt(frameLength), properties);
        this.frameLength = frameLength;
        this.byteLength = byteLength;
    }

    public TAudioFileFormat(Type type, AudioFormat format, int frameLength, int byteLength,
            Map<String, Object> properties) {
        this(type, format, (long) frameLength, (long) byteLength, properties);
    }

    private static int toInt(long length) {
        return length < 0 || length > Integer.MAX_VALUE ? AudioSystem.NOT_SPECIFIED : (int) length;
    }

    public long getFrameLengthEx() {
        return frameLength;
    }

    public long getByteLengthEx() {
        return byteLength;
    }

    @Override
    public int getByteLength() {
        return toInt(byteLength);
    }
}
