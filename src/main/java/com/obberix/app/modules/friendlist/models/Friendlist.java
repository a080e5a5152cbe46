package com.obberix.app.modules.friendlist.models;

import com.obberix.app.modules.friendlist.api.FriendlistApiClient;
import com.obberix.app.modules.friendlist.handlers.FriendlistResponseHandler;
import com.obberix.application.handlers.GeneralResponseHandler;

/**
 * Adapters that forward friendlist API results to a GeneralResponseHandler. Only onFailure and the
 * callback each call expects are relayed. Results sent to any other overload are dropped.
 */
class Friendlist {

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
     * Callers read the five flags by position, so the array order must stay the same.
     */
    public static void getStatus(int userId, final GeneralResponseHandler handler) {

        FriendlistApiClient.getInstance().getStatuses(userId, new FriendlistResponseHandler() {
            @Override
            public void onFailure(String[] errors) {
                handler.onFailure(errors);
            }

            @Override
            public void onSuccess(boolean isBlockedVisitor, boolean isFriendOfVisitor, boolean isWaitingForVisitorConfirmation, boolean isVisitorWaitingForConfirmation, boolean isBlocked) {
                // Index order is: 0 blocked visitor, 1 friend of visitor, 2 waiting for visitor
                // confirmation, 3 visitor waiting for confirmation, 4 blocked.
                handler.onSuccess(new boolean[] {isBlockedVisitor, isFriendOfVisitor, isWaitingForVisitorConfirmation, isVisitorWaitingForConfirmation, isBlocked});
            }
        });
    }
}
