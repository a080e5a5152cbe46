/*
 * Stand-in for Firebase Authentication's FirebaseUser (firebase-auth is not served here): the
 * user FirebaseAuth.getCurrentUser() answers once a sign-in with a credential succeeded.
 */
package com.google.firebase.auth;

public class FirebaseUser {

	FirebaseUser() {}
}
