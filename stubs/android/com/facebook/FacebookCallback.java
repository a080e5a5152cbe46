/*
 * Stand-in for the Facebook SDK's FacebookCallback (the served SDK cannot sign in without Facebook's
 * servers; see AccessToken): how a login ends.
 */
package com.facebook;

public interface FacebookCallback<RESULT> {

	void onSuccess(RESULT result);

	void onCancel();

	void onError(FacebookException error);
}
