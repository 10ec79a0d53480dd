/*
 * Inserts a list's items at the front of a mutable list.
 */
package com.synoria.datemyfriend.common.extensions

fun <T> MutableList<T>.prepend(items: List<T>) {
    // The copy is needed because clear() empties this list.
    val tempList = mutableListOf<T>()
    for (element in this) {
        tempList.add(element)
    }
    clear()
    addAll(items)
    addAll(tempList)
}
