/*
 * Stand-in for the Facebook SDK's LoginBehavior (the served SDK cannot sign in without Facebook's
 * servers; see com.facebook.AccessToken): the stand-in LoginManager signs in one way whatever is set.
 */
package com.facebook.login;

public enum LoginBehavior {
	WEB_ONLY
}
