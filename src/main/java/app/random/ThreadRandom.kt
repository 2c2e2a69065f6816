/*
 * Supplies java.util.Random instances by returning whatever its private RandomHolder yields.
 */
package app.random

import java.util.Random

/** [RandomProvider] for java.util.Random. */
public class ThreadRandom : RandomProvider() {
    private val localRandom = RandomHolder()
    public override fun getRandom(): Random = localRandom.get()
}
