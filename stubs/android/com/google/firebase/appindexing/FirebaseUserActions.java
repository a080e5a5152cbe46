/*
 * Stand-in for Firebase App Indexing's FirebaseUserActions, with the old no-argument getInstance()
 * (firebase-appindexing is not served here). There is no Google app-indexing service on this
 * build to log user actions to, so start and end accept the action and record nothing.
 */
package com.google.firebase.appindexing;

public abstract class FirebaseUserActions {

	private static FirebaseUserActions instance;

	public static synchronized FirebaseUserActions getInstance() {
		if (instance == null) {
			instance = new FirebaseUserActions() {
				@Override
				public void start(Action action) {
				}

				@Override
				public void end(Action action) {
				}
			};
		}
		return instance;
	}

	/** Logs that the user has started the action; here there is no service to log it to. */
	public abstract void start(Action action);

	/** Logs that the user has ended the action; here there is no service to log it to. */
	public abstract void end(Action action);
}
