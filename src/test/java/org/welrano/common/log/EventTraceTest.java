/*
 * Checks that EventTrace.getLog, with a replacements map kept across calls, hides a file name
 * taken from a logged message and gives identical text on a second call.
 */
package org.welrano.common.log;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import java.util.HashMap;
import java.util.Map;
import java.util.logging.Level;

import org.junit.jupiter.api.Test;

class EventTraceTest {

    @Test
    void fileNamesAreHashedAlikeOnEveryCall() {
        EventTrace.clear();
        EventTrace.addLogEntry(new LogEntry(0, Level.INFO, "Reader", "open", "opened «/music/song.wav»"));
        Map<String, String> replacements = new HashMap<>();
        String first = EventTrace.getLog(false, replacements);
        assertFalse(first.contains("song.wav"), first);
        assertEquals(first, EventTrace.getLog(false, replacements));
        // The same file name rendered twice adds only one entry to the map.
        assertEquals(1, replacements.size());
    }
}
