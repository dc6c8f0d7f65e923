/*
 * Tests two I/O helpers: a CodecInputStream that recodes UTF-8 into ISO-8859-1 must yield the
 * recoded byte and pass close on to its source, and Prefs stored for this test's class must be
 * writable and readable again after removeAll.
 */
package org.welrano.common.io;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.atomic.AtomicBoolean;

import org.junit.jupiter.api.Test;

class IoTest {

    @Test
    void codecStreamClosesItsSource() throws Exception {
        AtomicBoolean closed = new AtomicBoolean();
        ByteArrayInputStream source = new ByteArrayInputStream("é".getBytes(StandardCharsets.UTF_8)) {
            @Override
            public void close() {
                closed.set(true);
            }
        };
        CodecInputStream codec = new CodecInputStream(source, StandardCharsets.UTF_8, StandardCharsets.ISO_8859_1);
        // The two UTF-8 bytes of é come out as the single ISO-8859-1 byte 0xE9.
        assertEquals(0xE9, codec.read());
        codec.close();
        assertTrue(closed.get());
    }

    @Test
    void prefsOfAPackageWorkAfterItsNodeIsRemoved() {
        try {
            Prefs.putString(IoTest.class, "key", "old");
            Prefs.removeAll(IoTest.class, 0);
            Prefs.putString(IoTest.class, "key", "new");
            assertEquals("new", Prefs.getString(IoTest.class, "key", null));
        } finally {
            // Repeated in finally so this cleanup runs even when an assertion above fails.
            Prefs.removeAll(IoTest.class, 0);
        }
    }
}
