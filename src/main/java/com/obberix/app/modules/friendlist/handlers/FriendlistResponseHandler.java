/*
 * Callback base class whose methods all do nothing, so a caller overrides only the failure or
 * success variant that its request reports: nothing, a total, friend or request arrays, or status
 * flags.
 */
package com.obberix.app.modules.friendlist.handlers;

import com.obberix.app.modules.friendlist.models.Friend;
import com.obberix.app.modules.friendlist.models.Request;

public class FriendlistResponseHandler {
    public void onFailure(String[] errors){}

	public void onSuccess(){}
	public void onSuccess(int total){}
	public void onSuccess(Friend[] friends){}
	public void onSuccess(Friend[] friends, int total){}
	public void onSuccess(Request[] requests){}
    public void onSuccess(Request[] requests, int total){}
    /**
     * Five relationship flags; Friendlist.getStatus folds them into a five-entry boolean array.
     */
    public void onSuccess(boolean isBlockedVisitor, boolean isFriendOfVisitor, boolean isWaitingForVisitorConfirmation, boolean isVisitorWaitingForConfirmation, boolean isBlocked){}
}
