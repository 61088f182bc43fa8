/*
 * Checks that CursorGrouper maps each registered entry's name to its own number, with no entry
 * lost or merged.
 */
package app.db

import org.junit.Assert.assertEquals
import org.junit.Test

class CursorGrouperTest {
    @Test
    fun eachRegisteredEntryKeepsItsOwnKey() {
        val grouper = CursorGrouper(linkedSetOf(RegisteredEntry("a", 1), RegisteredEntry("b", 2)))
        // Map equality ignores order, so this checks only that each key is present with its own
        // value.
        assertEquals(mapOf("a" to 1, "b" to 2), grouper.map)
    }
}
