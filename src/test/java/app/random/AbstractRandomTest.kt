/*
 * Checks that AbstractRandom's static draws come from the platform default, a ThreadRandom, and
 * that ThreadRandom keeps one Random for each thread.
 */
package app.random

import kotlin.concurrent.thread
import org.junit.Assert.assertNotSame
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import platform.Platform

class AbstractRandomTest {
    @Test
    fun drawsFromThePlatformDefault() {
        assertTrue(Platform.implementations.defaultRandom() is ThreadRandom)
        val values = List(200) { AbstractRandom.nextIntBounded(3) }
        // With 200 draws, the chance that one of the three values never appears is about
        // (2/3)^200, so the set is expected to have all three.
        assertTrue(values.all { it in 0..2 } && values.toSet().size == 3)
        assertTrue(List(20) { AbstractRandom.nextInt() }.toSet().size > 1)
    }

    @Test
    fun eachThreadHasItsOwnRandom() {
        val random = ThreadRandom()
        val mine = random.getRandom()
        var other: java.util.Random? = null
        // join runs before other is read, so the other thread's write is visible here.
        thread { other = random.getRandom() }.join()
        assertSame(mine, random.getRandom())
        assertNotSame(mine, other)
    }
}
