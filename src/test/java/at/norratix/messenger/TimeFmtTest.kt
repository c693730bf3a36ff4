/*
 * localHM is checked under Vienna's zone (UTC+1 in January, UTC+2 in July), and the default zone
 * is restored afterwards so other tests are not affected.
 */
package at.norratix.messenger

import at.norratix.messenger.util.TimeFmt
import java.util.TimeZone
import org.junit.Assert.assertEquals
import org.junit.Test

class TimeFmtTest {

    @Test
    fun serverTimesAreShownInTheLocalZone() {
        val saved = TimeZone.getDefault()
        TimeZone.setDefault(TimeZone.getTimeZone("Europe/Vienna"))
        try {
            // A time without a zone is read as UTC: 10:20 becomes 11:20 in January. With "-05:00"
            // the same clock time is 15:20 UTC, which shows as 16:20.
            assertEquals("11:20", TimeFmt.localHM("2024-01-02 10:20:30"))
            assertEquals("11:20", TimeFmt.localHM("2024-01-02T10:20:30Z"))
            assertEquals("16:20", TimeFmt.localHM("2024-01-02T10:20:30-05:00"))
            assertEquals("12:20", TimeFmt.localHM("2024-07-02 10:20:30"))
            // Text that is not a date still gives its hours and minutes ("12:34"), and null gives
            // an empty string.
            assertEquals("12:34", TimeFmt.localHM("gestern 12:34:56"))
            assertEquals("", TimeFmt.localHM(null))
        } finally {
            TimeZone.setDefault(saved)
        }
    }
}
