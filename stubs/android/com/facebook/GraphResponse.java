/*
 * Stand-in for the Facebook SDK's GraphResponse (the served SDK cannot sign in without Facebook's
 * servers; see AccessToken): handed with the answer of a GraphRequest.
 */
package com.facebook;

public class GraphResponse {

	GraphResponse() {}
}
