// Stand-in for the Flutter engine's method call: a method name and its arguments.
package io.flutter.plugin.common

class MethodCall(val method: String, val arguments: Any?) {
    /** The named argument, where the arguments are a map; else null. */
    @Suppress("UNCHECKED_CAST")
    fun <T> argument(key: String): T? = (arguments as? Map<*, *>)?.get(key) as T?
}
