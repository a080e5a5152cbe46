/*
 * Stand-in for Firebase Authentication's FirebaseUser (firebase-auth is not served here): the
 * type of FirebaseAuth.getCurrentUser(), which is always null on this machine.
 */
package com.google.firebase.auth;

public abstract class FirebaseUser {
}
