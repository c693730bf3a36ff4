/*
 * Formats a timestamp string as local-zone "HH:mm", reading strings without an offset as UTC.
 */
package at.norratix.messenger.util

import java.time.Instant
import java.time.LocalDateTime
import java.time.ZoneId
import java.time.format.DateTimeFormatter

object TimeFmt {
    private val HM = DateTimeFormatter.ofPattern("HH:mm")

    fun localHM(iso: String?): String {
        if (iso.isNullOrEmpty()) return ""
        return try {
            val inst = when {
                // A trailing Z, any plus sign, or a minus after the T marks an explicit offset.
                iso.endsWith("Z") || iso.contains("+") || iso.substringAfter('T', "").contains('-') -> Instant.parse(iso)
                // no zone given: treat as UTC
                else -> LocalDateTime.parse(iso.replace(' ', 'T'))
                    .atZone(ZoneId.of("UTC"))
                    .toInstant()
            }
            inst.atZone(ZoneId.systemDefault()).format(HM)
        } catch (e: Exception) {
            // If parsing throws, a string ending in "12:34:56" yields "12:34".
            iso.takeLast(8).take(5)
        }
    }
}
