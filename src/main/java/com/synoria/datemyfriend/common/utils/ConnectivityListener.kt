/*
 * Callback pair that is told when network connectivity drops or comes back.
 */
package com.synoria.datemyfriend.common.utils

interface ConnectivityListener {

    fun networkConnectionLost()
    fun networkConnectionRestored()

}
