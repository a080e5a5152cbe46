/*
 * Stand-in for the Facebook SDK's CallbackManager (the served SDK cannot sign in without Facebook's
 * servers; see AccessToken). The stand-in LoginManager opens no Facebook screen, so no activity
 * result is ever Facebook's: onActivityResult takes none.
 */
package com.facebook;

import android.content.Intent;

public interface CallbackManager {

	boolean onActivityResult(int requestCode, int resultCode, Intent data);

	class Factory {
		public static CallbackManager create() {
			return new CallbackManager() {
				@Override
				public boolean onActivityResult(int requestCode, int resultCode, Intent data) {
					return false;
				}
			};
		}
	}
}
