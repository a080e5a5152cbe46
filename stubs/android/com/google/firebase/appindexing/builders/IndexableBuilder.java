/*
 * Stand-in for Firebase App Indexing's IndexableBuilder (firebase-appindexing is not served
 * here). It collects the type, name and URL of one unit of app content and builds the Indexable.
 */
package com.google.firebase.appindexing.builders;

import com.google.firebase.appindexing.Indexable;

public abstract class IndexableBuilder<T extends IndexableBuilder<?>> {

	private final String type;
	private String name;
	private String url;

	protected IndexableBuilder(String type) {
		this.type = type;
	}

	@SuppressWarnings("unchecked")
	public T setName(String name) {
		this.name = name;
		return (T) this;
	}

	@SuppressWarnings("unchecked")
	public T setUrl(String url) {
		this.url = url;
		return (T) this;
	}

	public final Indexable build() {
		return new Built(type, name, url);
	}

	private static final class Built implements Indexable {
		final String type;
		final String name;
		final String url;

		Built(String type, String name, String url) {
			this.type = type;
			this.name = name;
			this.url = url;
		}
	}
}
