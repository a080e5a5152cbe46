package com.obberix.application.util;

import android.app.Activity;
import android.view.View;

/**
 * Base class for showing and hiding the system UI of an activity.
 */
public abstract class SystemUiHider {
    /**
     * Lays out the window as if in full screen on older devices.
     */
    public static final int FLAG_LAYOUT_IN_SCREEN_OLDER_DEVICES = 0x1;

    /**
     * Hides the status bar together with the rest of the system UI.
     */
    public static final int FLAG_FULLSCREEN = 0x2;

    /**
     * Also hides the navigation bar; implies {@link #FLAG_FULLSCREEN}.
     */
    public static final int FLAG_HIDE_NAVIGATION = FLAG_FULLSCREEN | 0x4;

    /**
     * The {@link Activity} that hosts the target.
     */
    protected Activity mActivity;

    /**
     * The view whose system UI visibility is controlled.
     */
    protected View mAnchorView;

    /**
     * The flags this hider was created with.
     */
    protected int mFlags;

    /**
     * The current visibility callback.
     */
    protected OnVisibilityChangeListener mOnVisibilityChangeListener = sDummyListener;

    /**
     * Creates a {@link SystemUiHider} for the given activity and anchor view.
     */
    public static SystemUiHider getInstance(Activity activity, View anchorView,
            int flags) {
        // Always returns SystemUiHiderBase, whatever flags are passed.
        return new SystemUiHiderBase(activity, anchorView, flags);
    }

    /**
     * Only stores the arguments. Any change to the system UI is left to subclasses.
     */
    protected SystemUiHider(Activity activity, View anchorView, int flags) {
        mActivity = activity;
        mAnchorView = anchorView;
        mFlags = flags;
    }

    /**
     * Sets up the system UI hider.
     */
    public abstract void setup();

    /**
     * Returns whether or not the system UI is visible.
     */
    public abstract boolean isVisible();

    /**
     * Hide the system UI.
     */
    public abstract void hide();

    /**
     * Show the system UI.
     */
    public abstract void show();

    /**
     * Toggle the visibility of the system UI.
     */
    public void toggle() {
        // The branch is chosen from isVisible() at call time, so subclasses must report the
        // current state accurately.
        if (isVisible()) {
            hide();
        } else {
            show();
        }
    }

    /**
     * Registers a callback, to be triggered when the system UI visibility
     * changes. Passing null restores the no-op callback.
     */
    public void setOnVisibilityChangeListener(OnVisibilityChangeListener listener) {
        // Keeps the callback field non-null through this setter, so it can be invoked without a
        // null check.
        if (listener == null) {
            listener = sDummyListener;
        }

        mOnVisibilityChangeListener = listener;
    }

    /**
     * A no-op callback for use when there is no other listener set.
     */
    private static OnVisibilityChangeListener sDummyListener = new OnVisibilityChangeListener() {
        // Static, so it is initialized when the class loads, before any instance field initializer
        // reads it.
        @Override
        public void onVisibilityChange(boolean visible) {
        }
    };

    /**
     * A callback interface used to listen for system UI visibility changes.
     */
    public interface OnVisibilityChangeListener {
        /**
         * Called when the system UI visibility has changed.
         * 
         * @param visible
         *            True if the system UI is visible.
         */
        void onVisibilityChange(boolean visible);
    }
}
