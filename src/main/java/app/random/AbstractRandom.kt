package app.random

import java.io.Serializable
import platform.Platform

/** Source of random ints; the companion delegates to the platform's default instance. */
abstract class AbstractRandom {
    abstract fun nextInt(): Int
    abstract fun nextIntBounded(bound: Int): Int

    /**
     * Being the companion, this lets callers use AbstractRandom.nextInt() directly as the default
     * source.
     */
    companion object DefaultRandom : AbstractRandom(), Serializable {
        /**
         * The platform instance is resolved once, when the companion is first initialized.
         */
        private val platformImpl: AbstractRandom = Platform.implementations.defaultRandom()

        override fun nextInt(): Int = platformImpl.nextInt()
        override fun nextIntBounded(bound: Int): Int = platformImpl.nextIntBounded(bound)
    }
}
