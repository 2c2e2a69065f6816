/*
 * Routes both draws through getRandom, so a subclass only chooses the Random. Bounded draws fall
 * in 0 until bound.
 */
package app.random

import java.util.Random

/** [AbstractRandom] that draws every value from the [Random] that [getRandom] gives. */
public abstract class RandomProvider : AbstractRandom() {
    public abstract fun getRandom(): Random

    override fun nextInt(): Int = getRandom().nextInt()
    override fun nextIntBounded(bound: Int): Int = getRandom().nextInt(bound)
}
