/*
 * Checks EpisodeInfo's season/episode parsing for three naming styles, its size and date labels,
 * and the ResumeStore rules for which positions are kept and how many rows remain.
 */
package com.lorridor.app.player

import com.lorridor.app.data.ResumeStore
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class EpisodeInfoTest {
    @Test
    fun parsesEpisodeMarkers() {
        assertEquals(2 to 5, EpisodeInfo.parse("Show.S02E05.1080p.mkv"))
        assertEquals(1 to 12, EpisodeInfo.parse("Сериал сезон 1 серия 12.mkv"))
        assertEquals(3 to 7, EpisodeInfo.parse("show 3x07.avi"))
        assertNull(EpisodeInfo.parse("Movie.2019.mkv"))
    }

    @Test
    fun labelsSizesAndDates() {
        // Units step at 1024: 1023 stays in bytes and 1024 becomes 1 KB. 3 shl 29 is 1.5 GiB,
        // shown with a decimal comma.
        assertEquals(listOf("1023 Б", "1 КБ", "700 МБ", "1,5 ГБ"),
            listOf(1023L, 1024L, 700L shl 20, 3L shl 29).map(EpisodeInfo::sizeLabel))
        assertEquals("5 марта 2024", EpisodeInfo.humanDate("2024-03-05"))
        // An empty string, an impossible month and a non-date all give an empty label instead of
        // failing.
        assertEquals(listOf("", "", ""), listOf("", "2024-13-01", "скоро").map(EpisodeInfo::humanDate))
    }

    @Test
    fun resumeStoreKeepsOnlyUsefulPositions() {
        val store = ResumeStore(RuntimeEnvironment.getApplication())
        // 29,999 ms is too early to keep, while 30,000 ms is kept.
        store.save("h", 1, 29_999, 3_600_000)
        assertNull(store.get("h", 1))
        store.save("h", 1, 30_000, 3_600_000)
        assertEquals(30_000L, store.get("h", 1)!!.positionMs)
        // This position leaves 89,999 ms before the end, so the entry is dropped.
        store.save("h", 1, 3_510_001, 3_600_000)
        assertNull(store.get("h", 1))
        // A zero duration skips the end check, so any position is kept.
        store.save("h", 2, 9_000_000, 0)
        assertEquals(9_000_000L, store.get("h", 2)!!.positionMs)
        (10..310).forEach { store.save("h", it, 60_000, 0) }
        store.readableDatabase.rawQuery("SELECT COUNT(*) FROM positions", null).use {
            it.moveToFirst()
            assertEquals(300, it.getInt(0))
        }
    }
}
