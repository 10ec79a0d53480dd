/*
 * Application subclass that stores itself in a static instance and starts the app's libraries at
 * process start: preferences first, then Facebook, RxPaparazzo, Crashlytics, Instabug, Fresco,
 * push notifications and, outside Robolectric tests, Stetho. It then installs a global RxJava
 * error handler. The companion exposes that instance together with the Firebase Auth and Database
 * singletons.
 */
package com.synoria.datemyfriend

import android.os.Build
import androidx.multidex.MultiDexApplication
import com.bixlabs.bkotlin.GlobalSharedPreferences
import com.crashlytics.android.Crashlytics
import com.synoria.datemyfriend.networking.notifications.PushNotificationHandler
import com.facebook.FacebookSdk
import com.facebook.appevents.AppEventsLogger
import com.facebook.drawee.backends.pipeline.Fresco
import com.facebook.stetho.Stetho
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.database.FirebaseDatabase
import com.instabug.library.Instabug
import com.instabug.library.invocation.InstabugInvocationEvent
import com.miguelbcr.ui.rx_paparazzo2.RxPaparazzo
import io.fabric.sdk.android.Fabric
import io.reactivex.exceptions.UndeliverableException
import io.reactivex.plugins.RxJavaPlugins

class App : MultiDexApplication() {

    override fun onCreate() {
        super.onCreate()
        // Assigned before any init call, so code reached from those calls can already read
        // App.instance.
        instance = this
        initPreferences()
        initFacebook()
        initRxPaparazzo()
        initCrashlytics()
        initInstabug()
        initFresco()
        initPushNotifications()
        if (!isRoboUnitTest()) Stetho.initializeWithDefaults(this)

        // UndeliverableException, which RxJava raises for errors it can no longer deliver to a
        // subscriber, is only printed. Any other error is handed to the current thread's uncaught
        // exception handler, as an uncaught exception.
        RxJavaPlugins.setErrorHandler { e: Throwable? ->
            if (e is UndeliverableException) {
                e.printStackTrace()
                // Merely log undeliverable exceptions
            } else {
                // Forward all others to current thread's uncaught exception handler
                val thread = Thread.currentThread()
                thread.uncaughtExceptionHandler.uncaughtException(thread, e)
            }
        }
    }

    companion object {

        /**
         * Reading this before onCreate has run throws UninitializedPropertyAccessException.
         */
        lateinit var instance: App

        fun firebaseAuthInstance(): FirebaseAuth {
            return FirebaseAuth.getInstance()
        }

        fun firebaseDatabaseInstance(): FirebaseDatabase {
            return FirebaseDatabase.getInstance()
        }
    }

    fun initFacebook() {
        FacebookSdk.isInitialized()
        AppEventsLogger.activateApp(this)
    }

    fun initCrashlytics(): Fabric {
        return Fabric.with(this, Crashlytics())
    }

    fun initFresco() {
        Fresco.initialize(this)
    }

    fun initPreferences(): GlobalSharedPreferences {
        return GlobalSharedPreferences.initialize(this)
    }

    fun initInstabug(): Instabug {
        return Instabug.Builder(this, "YOUR_INSTABUG_TOKEN")
            .setInvocationEvents(InstabugInvocationEvent.SHAKE,
                InstabugInvocationEvent.SCREENSHOT).build()
    }

    fun initPushNotifications() {
        PushNotificationHandler.PushNotificationHandlerInstance.initialize(this)
    }

    fun initRxPaparazzo(): RxPaparazzo.RegisterBuilder {
        return RxPaparazzo.register(this)
    }

    /**
     * True when Build.FINGERPRINT is exactly "robolectric", the value reported when running under
     * Robolectric.
     */
    fun isRoboUnitTest(): Boolean {
        return "robolectric" == Build.FINGERPRINT
    }
}
