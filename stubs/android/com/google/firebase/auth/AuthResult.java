/*
 * Stand-in for Firebase Authentication's AuthResult (firebase-auth is not served here): the
 * result type of FirebaseAuth.signInWithCredential's Task.
 */
package com.google.firebase.auth;

public interface AuthResult {
}
