/*
 * Stand-in, as there is no Java Sound reader for Opus as a package: a
 * javax.sound.sampled.spi.AudioFileReader for .opus files. It reads the Ogg
 * pages and packets with jogg and decodes them with concentus into 16 bit
 * signed PCM at 48 kHz. The length stays unspecified.
 */
package opus.sampled.file;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import javax.sound.sampled.AudioFileFormat;
import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.UnsupportedAudioFileException;
import javax.sound.sampled.spi.AudioFileReader;

import com.jcraft.jogg.Packet;
import com.jcraft.jogg.Page;
import com.jcraft.jogg.StreamState;
import com.jcraft.jogg.SyncState;

import io.github.jaredmdobson.concentus.OpusDecoder;
import io.github.jaredmdobson.concentus.OpusException;

public class OpusAudioFileReader extends AudioFileReader {

    public static final AudioFileFormat.Type OPUS = new AudioFileFormat.Type("OPUS", "opus");

    private static final int SAMPLE_RATE = 48000;
    /** The longest Opus packet: 120 ms */
    private static final int MAX_FRAME_SIZE = 5760;

    @Override
    public AudioFileFormat getAudioFileFormat(InputStream stream) throws UnsupportedAudioFileException, IOException {
        // Java Sound's own readers mark the stream and reset it after probing; this reader does
        // neither, here or in getAudioInputStream, so a probed stream stays advanced past the
        // pages read, also when it throws for data that is not Ogg Opus.
        return new AudioFileFormat(OPUS, new OpusInputStream(stream).format, AudioSystem.NOT_SPECIFIED);
    }

    @Override
    public AudioFileFormat getAudioFileFormat(URL url) throws UnsupportedAudioFileException, IOException {
        try (InputStream stream = url.openStream()) {
            return getAudioFileFormat(stream);
        }
    }

    @Override
    public AudioFileFormat getAudioFileFormat(File file) throws UnsupportedAudioFileException, IOException {
        try (InputStream stream = new FileInputStream(file)) {
            return getAudioFileFormat(stream);
        }
    }

    @Override
    public AudioInputStream getAudioInputStream(InputStream stream) throws UnsupportedAudioFileException, IOException {
        OpusInputStream input = new OpusInputStream(stream);
        return new AudioInputStream(input, input.format, AudioSystem.NOT_SPECIFIED);
    }

    @Override
    public AudioInputStream getAudioInputStream(URL url) throws UnsupportedAudioFileException, IOException {
        return getAudioInputStream(url.openStream());
    }

    @Override
    public AudioInputStream getAudioInputStream(File file) throws UnsupportedAudioFileException, IOException {
        return getAudioInputStream(new FileInputStream(file));
    }

    /** The decoded PCM of an Ogg Opus stream, with the pre-skip samples dropped. */
    private static class OpusInputStream extends InputStream {

        private final InputStream input;
        private final SyncState sync = new SyncState();
        private final StreamState streamState = new StreamState();
        private final Page page = new Page();
        private final Packet packet = new Packet();
        private boolean streamStarted = false;

        private final AudioFormat format;
        private final int channels;
        private final OpusDecoder decoder;
        private final short[] pcm;
        private final byte[] buffer;
        private int bufferPos = 0;
        private int bufferLength = 0;
        private int framesToSkip;

        OpusInputStream(InputStream input) throws IOException, UnsupportedAudioFileException {
            this.input = input;
            sync.init();
            // the OpusHead packet: magic, version, channels, pre-skip, ...
            if (!nextPacket() || packet.bytes < 19 || !"OpusHead".equals(
                    new String(packet.packet_base, packet.packet, 8, StandardCharsets.ISO_8859_1))) {
                throw new UnsupportedAudioFileException("Not an Ogg Opus stream");
            }
            byte[] head = packet.packet_base;
            int start = packet.packet;
            channels = head[start + 9] & 0xFF;
            framesToSkip = (head[start + 10] & 0xFF) | ((head[start + 11] & 0xFF) << 8);
            try {
                decoder = new OpusDecoder(SAMPLE_RATE, channels);
            } catch (OpusException ex) {
                throw new UnsupportedAudioFileException("Unsupported Opus stream: " + ex.getMessage());
            }
            // skip the OpusTags packet
            nextPacket();
            format = new AudioFormat(SAMPLE_RATE, 16, channels, true, false);
            pcm = new short[MAX_FRAME_SIZE * channels];
            buffer = new byte[pcm.length * 2];
        }

        /** Reads the next packet of the stream, pages as needed. @return false at the end of the input */
        private boolean nextPacket() throws IOException {
            while (!streamStarted || streamState.packetout(packet) != 1) {
                while (sync.pageout(page) != 1) {
                    int index = sync.buffer(4096);
                    int read = input.read(sync.data, index, 4096);
                    if (read <= 0) {
                        return false;
                    }
                    sync.wrote(read);
                }
                if (!streamStarted) {
                    streamState.init(page.serialno());
                    streamStarted = true;
                }
                streamState.pagein(page);
            }
            return true;
        }

        /** Decodes the next audio packet into the buffer. @return false at the end of the input */
        private boolean decodeNext() throws IOException {
            if (!nextPacket()) {
                return false;
            }
            int frames;
            try {
                frames = decoder.decode(packet.packet_base, packet.packet, packet.bytes, pcm, 0, MAX_FRAME_SIZE, false);
            } catch (OpusException ex) {
                throw new IOException("Corrupt Opus packet: " + ex.getMessage(), ex);
            }
            int skipped = Math.min(framesToSkip, frames);
            framesToSkip -= skipped;
            bufferLength = 0;
            for (int i = skipped * channels; i < frames * channels; i++) {
                buffer[bufferLength++] = (byte) pcm[i];
                buffer[bufferLength++] = (byte) (pcm[i] >> 8);
            }
            bufferPos = 0;
            return true;
        }

        @Override
        public int read(byte[] b, int off, int len) throws IOException {
            if (len == 0) {
                return 0;
            }
            while (bufferPos == bufferLength) {
                if (!decodeNext()) {
                    return -1;
                }
            }
            int count = Math.min(len, bufferLength - bufferPos);
            System.arraycopy(buffer, bufferPos, b, off, count);
            bufferPos += count;
            return count;
        }

        @Override
        public int read() throws IOException {
            byte[] one = new byte[1];
            return read(one, 0, 1) < 0 ? -1 : one[0] & 0xFF;
        }

        @Override
        public void close() throws IOException {
            input.close();
        }
    }
}
