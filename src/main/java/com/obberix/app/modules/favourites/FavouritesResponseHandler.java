/*
 * Callback base with do-nothing defaults: callers override only the onSuccess overload their
 * request delivers, plus onFailure, and the other methods stay silent.
 */
package com.obberix.app.modules.favourites;

public class FavouritesResponseHandler {

    public void onSuccess(Favourite[] favourites) {
        return;
    }

    public void onSuccess(Favourite[] favourites, int resultCount) {
        return;
    }

    public void onSuccess(int count) {
        return;
    }

    public void onSuccess(Boolean status) {
        return;
    }

    public void onSuccess() {
        return;
    }

    public void onFailure(String[] messages) {
        return;
    }
}
