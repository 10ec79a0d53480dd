/*
 * Wraps FirebaseAuth for the chat layer: it reads the signed-in user, attaches and detaches
 * auth-state listeners, signs out, and signs in with a custom token. Sign-in goes through
 * RxFirebaseAuth and is turned into a Maybe<Boolean> that reports whether the auth result carries
 * a user. A listener returned by addFirebaseAuthStateListener has to be handed back to
 * removeFirebaseAuthStateListener to stop its callbacks.
 */
package com.synoria.datemyfriend.networking.chat.firebase

import android.util.Log
import com.synoria.datemyfriend.networking.chat.AuthRepository
import com.google.firebase.auth.AuthResult
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.auth.FirebaseUser
import durdinapps.rxfirebase2.RxFirebaseAuth
import io.reactivex.Maybe
import io.reactivex.MaybeEmitter

class AuthFirebaseRepository(val firebaseAuth: FirebaseAuth) : AuthRepository {

    companion object {
        val TAG : String = AuthFirebaseRepository::class.java.name
    }

    // User signed in now, read on each call
    private val currentUser: FirebaseUser? get() = firebaseAuth.currentUser

    override fun getFirebaseUser(): FirebaseUser? {
        return currentUser
    }

    /**
     * The lambda is wrapped in a new AuthStateListener, so the returned object is the only handle
     * that can later remove it.
     */
    override fun addFirebaseAuthStateListener(onStateChanged: (firebaseUser: FirebaseUser?) -> Unit): FirebaseAuth.AuthStateListener {
        val listener = FirebaseAuth.AuthStateListener {
            onStateChanged(it.currentUser)
        }
        firebaseAuth.addAuthStateListener(listener)
        return listener
    }

    /**
     * Sign-out is skipped with an error log when nobody is signed in.
     */
    override fun logUserOut() {
        if (firebaseAuth.currentUser == null) {
            Log.e(TAG, "Can't log out current user as it was not set in the current session")
            return
        }
        firebaseAuth.signOut()
    }

    override fun removeFirebaseAuthStateListener(listener: FirebaseAuth.AuthStateListener) {
        firebaseAuth.removeAuthStateListener(listener)
    }

    /**
     * A blank token returns an empty Maybe that completes with no value, and Firebase is never
     * called.
     */
    override fun signInUserWithToken(token: String): Maybe<Boolean>? {
        if (token.isBlank()) {
            Log.e(TAG, "Can't log user into Firebase as no token was provided")
            return Maybe.empty()
        }
        // Each subscription to the returned Maybe starts a fresh sign-in and relays its mapped
        // result or error to that subscriber's emitter.
        return Maybe.create { emitter: MaybeEmitter<Boolean> ->
            RxFirebaseAuth.signInWithCustomToken(firebaseAuth, token)
                    .map {
                        hasUser(it)
                    }
                    .subscribe({
                        onSignInSuccess(emitter, it)
                    }, {
                        onSignInError(emitter, it)
                    })
        }
    }

    /**
     * True when the auth result holds a user, false otherwise.
     */
    private fun hasUser(result: AuthResult) : Boolean {
        Log.e(TAG, "user signIn into Firebase")
        return result.user != null
    }

    private fun onSignInError(emitter: MaybeEmitter<Boolean>, error: Throwable) {
        emitter.onError(error)
    }

    private fun onSignInSuccess(emitter: MaybeEmitter<Boolean>, signedIn: Boolean) {
        emitter.onSuccess(signedIn)
    }
}
