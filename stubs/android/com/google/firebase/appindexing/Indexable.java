/*
 * Stand-in for Firebase App Indexing's Indexable and its Builder (firebase-appindexing is not
 * served here). An indexable is one unit of app content, built with Indexable.Builder and handed
 * to FirebaseAppIndex.
 */
package com.google.firebase.appindexing;

import com.google.firebase.appindexing.builders.IndexableBuilder;

public interface Indexable {

	/** Builds an indexable of the generic schema.org type "Thing". */
	final class Builder extends IndexableBuilder<Builder> {

		public Builder() {
			super("Thing");
		}
	}
}
