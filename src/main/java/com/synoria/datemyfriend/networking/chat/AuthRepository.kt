/*
 * Contract for signing in with a token, signing out, reading the current Firebase user, and
 * registering or removing auth-state listeners.
 */
package com.synoria.datemyfriend.networking.chat

import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.auth.FirebaseUser
import io.reactivex.Maybe

interface AuthRepository {
    fun signInUserWithToken(token: String) : Maybe<Boolean>?
    fun logUserOut()
    fun getFirebaseUser(): FirebaseUser?
    fun addFirebaseAuthStateListener(onStateChanged: (FirebaseUser?) -> Unit): FirebaseAuth.AuthStateListener
    /**
     * Takes the listener object that addFirebaseAuthStateListener returns.
     */
    fun removeFirebaseAuthStateListener(listener: FirebaseAuth.AuthStateListener)
}
