/*
 * Static entry points that run friend actions through the shared FriendlistApiClient and adapt its
 * FriendlistResponseHandler callbacks to a GeneralResponseHandler. Decline, delete and accept pass
 * the failure errors and the argument-free success on unchanged, while getStatus folds the five
 * relationship flags into a boolean array. Only the overridden callbacks reach the caller, so
 * success delivered through any other onSuccess variant ends in the base class's empty method.
 */
package com.obberix.app.modules.friendlist.models;

import com.obberix.app.modules.friendlist.api.FriendlistApiClient;
import com.obberix.app.modules.friendlist.handlers.FriendlistResponseHandler;
import com.obberix.application.handlers.GeneralResponseHandler;

public class Friendlist {

    /**
     * The handler must not be null, because the adapter calls it directly from whichever callback
     * the client invokes.
     */
    public static void decline(int friendId, final GeneralResponseHandler handler) {

        FriendlistApiClient.getInstance().declineFriend(friendId, new FriendlistResponseHandler() {
            @Override
            public void onFailure(String[] errors) {
                handler.onFailure(errors);
            }

            @Override
            public void onSuccess() {
                handler.onSuccess();
            }
        });
    }

    public static void delete(int friendId, final GeneralResponseHandler handler) {

        FriendlistApiClient.getInstance().deleteFriend(friendId, new FriendlistResponseHandler() {
            @Override
            public void onFailure(String[] errors) {
                handler.onFailure(errors);
            }

            @Override
            public void onSuccess() {
                handler.onSuccess();
            }
        });
    }

    public static void accept(int friendId, final GeneralResponseHandler handler) {

        FriendlistApiClient.getInstance().acceptFriend(friendId, new FriendlistResponseHandler() {
            @Override
            public void onFailure(String[] errors) {
                handler.onFailure(errors);
            }

            @Override
            public void onSuccess() {
                handler.onSuccess();
            }
        });
    }

    /**
     * Entries 1 and 2 both come from isWaitingForVisitorConfirmation, so accept and decline are
     * always offered together.
     */
    public static void getStatus(int userId, final GeneralResponseHandler handler) {

        FriendlistApiClient.getInstance().getStatuses(userId, new FriendlistResponseHandler() {
            @Override
            public void onFailure(String[] errors) {
                handler.onFailure(errors);
            }

            // Example: only isFriendOfVisitor true gives {false, false, false, true, false}; all
            // flags false gives {true, false, false, false, false}.
            @Override
            public void onSuccess(boolean isBlockedVisitor, boolean isFriendOfVisitor, boolean isWaitingForVisitorConfirmation, boolean isVisitorWaitingForConfirmation, boolean isBlocked) {
                // Index order is what ProfileActivity reads: 0 can request, 1 can accept, 2 can
                // decline, 3 can delete the friend, 4 can delete the visitor's request.
                handler.onSuccess(new boolean[] {!isBlockedVisitor && !isBlocked && !isFriendOfVisitor && !isWaitingForVisitorConfirmation && !isVisitorWaitingForConfirmation, isWaitingForVisitorConfirmation, isWaitingForVisitorConfirmation, isFriendOfVisitor, isVisitorWaitingForConfirmation});
            }
        });
    }
}
