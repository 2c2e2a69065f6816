/*
 * Gives each thread its own Random, made on that thread's first get.
 */
package app.random

import java.util.Random

/** Holds one [Random] for each thread that asks. */
public class RandomHolder : ThreadLocal<Random>() {
    override fun initialValue(): Random = Random()
}
