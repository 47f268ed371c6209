/*
 * Checks how the session store normalises portal URLs and pair codes, and when a saved pairing
 * counts as complete. A pairing needs a non-empty URL, a code with letters or digits left after
 * normalising, and a school id above zero. Each save replaces every field, so omitted ones fall
 * back to their defaults.
 */
package com.mivavo.scanner.data;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AttendanceSessionManagerTest {
    @Test
    public void normalizesUrlAndPairCode() {
        // Surrounding spaces and trailing slashes go, and https is added when no scheme is given;
        // an explicit http is kept.
        assertEquals("https://school.example/portal", AttendanceSessionManager.normalizeBaseUrl("  school.example/portal// "));
        assertEquals("http://127.0.0.1:8080", AttendanceSessionManager.normalizeBaseUrl("http://127.0.0.1:8080/"));
        assertEquals("", AttendanceSessionManager.normalizeBaseUrl("   "));
        assertEquals("", AttendanceSessionManager.normalizeBaseUrl(null));
        // Uppercased, with dashes and spaces removed.
        assertEquals("AB12CD", AttendanceSessionManager.normalizePairCode("ab-12 cd"));
        assertEquals("", AttendanceSessionManager.normalizePairCode(null));
    }

    @Test
    public void pairingNeedsUrlCodeAndSchoolAndIsReplacedWhole() {
        AttendanceSessionManager session = new AttendanceSessionManager(RuntimeEnvironment.getApplication());
        assertFalse(session.isPaired());
        // Face attendance counts as on even before any pairing.
        assertTrue(session.isFaceAttendanceEnabled());

        session.savePairing("school.example/", "x-1", 0, "A");
        assertFalse(session.isPaired());
        // The code normalises to empty, so the pairing is incomplete despite the valid id.
        session.savePairing("school.example/", "--", 3, "A");
        assertFalse(session.isPaired());

        session.savePairing("school.example/", "x-1", 3, "A", false);
        assertTrue(session.isPaired());
        assertEquals("https://school.example", session.getBaseUrl());
        assertEquals("X1", session.getPairCode());
        assertFalse(session.isFaceAttendanceEnabled());

        // The earlier save turned face attendance off; this four-argument save turns it back on,
        // and a null name becomes empty.
        session.savePairing("other.example", "y2", 4, null);
        assertEquals(4, session.getSchoolId());
        assertEquals("", session.getSchoolName());
        assertTrue(session.isFaceAttendanceEnabled());
    }
}
