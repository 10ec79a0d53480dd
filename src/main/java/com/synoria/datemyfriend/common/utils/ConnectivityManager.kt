package com.synoria.datemyfriend.common.utils

import com.github.pwittchen.reactivenetwork.library.rx2.ReactiveNetwork
import com.github.pwittchen.reactivenetwork.library.rx2.internet.observing.InternetObservingSettings
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import io.reactivex.schedulers.Schedulers

interface ConnectivityManager {

    companion object {
        /**
         * Interval and timeout match, so a ping that times out ends about when the next one is
         * due.
         */
        val DEFAULT_PING_INTERVAL_IN_MS = 3000
        val DEFAULT_PING_TIMEOUT_IN_MS = 3000
        // Settings (system properties "connectivity.check.port" and "connectivity.check.host"),
        // read at each check start; the defaults are the public check address.
        val DEFAULT_PING_PORT get() = Integer.getInteger("connectivity.check.port", 443)!!
        val DEFAULT_PING_HOST get() = System.getProperty("connectivity.check.host", "connectivitycheck.gstatic.com/generate_204")!!
    }

    /**
     * Each call starts its own subscription. The first check runs 3000 ms after subscribing, then
     * one runs every 3000 ms, until the caller disposes the returned subscription (when its screen
     * is destroyed).
     */
    fun addConnectivityListener(listener: ConnectivityListener): Disposable {
        val settings = InternetObservingSettings.builder()
            .initialInterval(DEFAULT_PING_INTERVAL_IN_MS)
            .interval(DEFAULT_PING_INTERVAL_IN_MS)
            .host(DEFAULT_PING_HOST)
            .port(DEFAULT_PING_PORT)
            .timeout(DEFAULT_PING_TIMEOUT_IN_MS)
            .build()

        // Pings run on the io scheduler, and results are delivered on the main thread.
        return ReactiveNetwork.observeInternetConnectivity(settings)
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(
                { isConnected ->
                    if (!isConnected) {
                        listener.networkConnectionLost()
                    } else {
                        listener.networkConnectionRestored()
                    }
                },
                { throwable -> throwable.printStackTrace() }
            )

    }

}
