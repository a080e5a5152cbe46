/*
 * Stand-in for Firebase App Indexing's Action (firebase-appindexing is not served here). An
 * action is what the user is doing in the app, built with builders.Actions and logged through
 * FirebaseUserActions.
 */
package com.google.firebase.appindexing;

public interface Action {
}
