// Stand-in for the Optional library (not served here): a value that is either Some(value) or None.
package io.michaelrocks.optional

sealed class Optional<out T : Any> {
    data class Some<out T : Any>(val value: T) : Optional<T>()

    object None : Optional<Nothing>() {
        override fun toString() = "None"
    }
}

fun <T : Any> Optional<T>.getOrNull(): T? = (this as? Optional.Some<T>)?.value

/** The value; throws NoSuchElementException on None. */
fun <T : Any> Optional<T>.get(): T = getOrNull() ?: throw NoSuchElementException("Optional is None")

fun <T : Any> Optional<T>.isNone(): Boolean = this === Optional.None
