/*
 * Stand-in for Google sign-in's options (play-services-auth is not served here).
 */
package com.google.android.gms.auth.api.signin;

import com.google.android.gms.common.api.Api;

public class GoogleSignInOptions implements Api.ApiOptions.Optional {
}
