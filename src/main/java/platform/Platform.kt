/*
 * One shared holder of defaults, whose defaultRandom builds a new ThreadRandom on every call.
 */
package platform

import app.random.AbstractRandom
import app.random.ThreadRandom

/** The platform's default implementations. */
object Platform {
    val implementations = Implementations()

    class Implementations {
        fun defaultRandom(): AbstractRandom = ThreadRandom()
    }
}
