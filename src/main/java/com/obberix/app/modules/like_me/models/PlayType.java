/*
 * Two play modes; each constant's toString gives the lowercase text global or local.
 */
package com.obberix.app.modules.like_me.models;

public enum PlayType {
    PLAY_GLOBAL {

        @Override
        public String toString() {
            return "global";
        }
    },

    PLAY_LOCAL {

        @Override
        public String toString() {
            return "local";
        }
    };

    @Override
    public abstract String toString();
}
