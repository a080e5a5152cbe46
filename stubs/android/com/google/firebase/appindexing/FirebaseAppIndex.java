/*
 * Stand-in for Firebase App Indexing's FirebaseAppIndex, with the old no-argument getInstance()
 * (firebase-appindexing is not served here). There is no on-device Google index on this build
 * to write to, so update accepts the indexables and stores nothing.
 */
package com.google.firebase.appindexing;

public abstract class FirebaseAppIndex {

	private static FirebaseAppIndex instance;

	public static synchronized FirebaseAppIndex getInstance() {
		if (instance == null) {
			instance = new FirebaseAppIndex() {
				@Override
				public void update(Indexable... indexables) {
				}
			};
		}
		return instance;
	}

	/** Inserts or updates the indexables in the index; here there is no index to write to. */
	public abstract void update(Indexable... indexables);
}
