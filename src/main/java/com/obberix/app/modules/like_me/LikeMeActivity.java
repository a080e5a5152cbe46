package com.obberix.app.modules.like_me;

import android.content.Context;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.GestureDetector;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.ViewFlipper;

import com.obberix.app.modules.like_me.api.LikeMeApiClient;
import com.obberix.app.modules.like_me.handlers.LikeMeResponseHandler;
import com.obberix.app.modules.like_me.models.LikeMeUser;
import com.obberix.app.modules.users.models.AuthUser;
import com.obberix.app.modules.users.models.User;
import com.obberix.application.Base;
import com.obberix.application.BaseActivity;
import com.obberix.application.models.LanguagePages;
import com.obberix.application.models.Messages;
import com.obberix.application.models.Settings;

import java.util.ArrayList;

/**
 * Shows fetched candidates one card at a time in a ViewFlipper. Like and skip always act on the
 * front card, which is index 0 of both users and mCardView.
 */
public class LikeMeActivity extends BaseActivity {

    /**
     * Cards left in the current batch. Each successful fetch replaces it with the batch size
     * rather than adding to it, and like, skip and fling do nothing once it reaches zero.
     */
    private int count = 0;
    private ViewFlipper mCardView;
    /**
     * Kept in the same order as the flipper's children, so removeUser drops index 0 from both to
     * keep them aligned.
     */
    private ArrayList<LikeMeUser> users = new ArrayList<>();

    // Views
    private TextView mNoUsers;
    private Button mSearch;
    private Button mReloadBtn;
    private Button mLikeView;
    private Button mSkipView;
    private LinearLayout mLikeMeLayout;
    private LinearLayout mNoUsersLayout;
    private Button btnInfo;

    /**
     * Callers check count > 0 first, so users is never empty here. The card is removed only when
     * the like succeeds, so on failure it stays on screen and can be liked again.
     */
    private void actionLike()
    {
        // Get the current user
        User user = users.get(0).getUser();
        // Captured as final because by the time onSuccess builds the match bundle, removeUser has
        // already taken this entry off the list.
        final LikeMeUser likeMeUser = users.get(0);

        // Like the current user
        LikeMeApiClient.getInstance().likeUser(user, new LikeMeResponseHandler()
        {
            public void onFailure(String[] error_messages)
            {
                showMessages(error_messages);
            }

            public void onSuccess(boolean is_match)
            {
                // Remove the liked user card, only if it is still the one in front
                if (!users.isEmpty() && users.get(0) == likeMeUser)
                    removeUser();

                // Keys match the extras MatchActivity reads: "user_icon", "name" and "user_id".
                if (is_match) {
                    // Give notification of a match
                    Bundle data = new Bundle();
                    data.putString("user_icon", likeMeUser.getUser().getIcon().getImagePath("big"));
                    data.putString("name", likeMeUser.getUser().getName());
                    data.putInt("user_id", likeMeUser.getUser().getId());

                    // Open the match intent
                    Base.getInstance().startModuleActivity("like_me", "MatchActivity", data);
                }
            }
        });
    }

    private void addUser(User user, int maxWidth)
    {
        users.add(new LikeMeUser(mCardView, user, maxWidth));
    }

    /**
     * last_id is the resume point that removeUser saves. The reload button passes 0 with
     * reset_user_data true, and the first load passes the saved id with false.
     */
    private void populateData(int last_id, Boolean reset_user_data) {
        LikeMeApiClient.getInstance().getUsers(last_id, reset_user_data, new LikeMeResponseHandler() {
            public void onFailure(String[] error_messages) {
                showProgress(false);
                showMessages(error_messages);

                mNoUsersLayout.setVisibility(View.VISIBLE);
            }

            public void onSuccess(User[] users) {
                count = users.length;

                // An empty batch shows the no-users layout and skips all card setup.
                if (count == 0) {
                    showProgress(false);
                    mLikeMeLayout.setVisibility(View.GONE);
                    mNoUsersLayout.setVisibility(View.VISIBLE);
                    return;
                }

                mNoUsersLayout.setVisibility(View.GONE);
                mLikeMeLayout.setVisibility(View.VISIBLE);

                // Redraw the card view
                mCardView.invalidate();

                // Read the display metrics
                WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
                Display display = wm.getDefaultDisplay();
                DisplayMetrics metrics = new DisplayMetrics();
                display.getMetrics(metrics);

                for (User user : users) {
                    addUser(user, 200);
                }

                showProgress(false);
                // Selecting the first name view found lets a marquee-ellipsized TextView scroll.
                // It runs again in removeUser for each new front card.
                mCardView.setDisplayedChild(0);
                mCardView.findViewById(R.id.name).setSelected(true);
            }
        });
    }

    /**
     * Does nothing on an empty list. The id of the card leaving is saved as like_me_last_id before
     * removal, so the next launch resumes past it.
     */
    private void removeUser()
    {
        if (users.size() == 0)
            return;

        // Update the like-me last id
        Settings.getInstance().set("like_me_last_id", users.get(0).getUser().getId());

        // Hide the current view
        users.get(0).getView().setVisibility(View.GONE);

        // Remove the user from the list
        users.remove(0);

        // Remove the view from the card
        mCardView.removeViewAt(0);

        --count;

        // On the last card the screen switches to the no-users layout, otherwise the new front
        // card's name is selected.
        if (count == 0) {
            mLikeMeLayout.setVisibility(View.GONE);
            mNoUsersLayout.setVisibility(View.VISIBLE);
        } else {
            mCardView.findViewById(R.id.name).setSelected(true);
        }
    }

    @Override
    protected int getActiveMenuItemId()
    {
        return R.id.nav_like_me;
    }

    @Override
    public int getActivityLayout()
    {
        return R.layout.content_like_me;
    }


    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // Check the user login
        if (!this.checkUserLogin(true))
            return;

        // Check that the user's account is activated
        if (!AuthUser.getInstance().getActivity()) {
            // An account that is not activated gets a queued message and is sent to
            // MyProfileActivity. The return comes before any view is bound, so every view field
            // stays null.
            Messages.getInstance().add(LanguagePages.getInstance().get("text_activate", getString(R.string.text_activate)));

            // Open the my profile section to activate the user
            Base.getInstance().startModuleActivity("users", "MyProfileActivity");
            return;
        }

        // Like me layout
        mLikeMeLayout = findViewById(R.id.like_me_layout);
        // Both layouts stay hidden until the first fetch answers, and the progress indicator
        // covers the wait.
        mLikeMeLayout.setVisibility(View.GONE);

        // No Users Layout
        mNoUsersLayout = findViewById(R.id.no_users_layout);
        mNoUsersLayout.setVisibility(View.GONE);

        // Flipper
        mCardView = findViewById(R.id.card);
        mCardView.setInAnimation(this, android.R.anim.fade_in);
        mCardView.setOutAnimation(this, android.R.anim.fade_out);
        mCardView.getInAnimation().setAnimationListener(
                new Animation.AnimationListener()
                {
                    public void onAnimationStart(Animation animation)
                    {
                    }

                    public void onAnimationRepeat(Animation animation)
                    {
                    }

                    public void onAnimationEnd(Animation animation)
                    {
                    }
                });

        // Reload button
        mReloadBtn = findViewById(R.id.reloadBtn);
        mReloadBtn.setOnClickListener(new View.OnClickListener()
        {
            public void onClick(View v)
            {
                // Clears the list and count so the fresh batch sets count from zero.
                mNoUsersLayout.setVisibility(View.GONE);
                users.clear();
                count = 0;

                showProgress(true);
                populateData(0, true);
            }
        });

        mNoUsers = findViewById(R.id.no_users);

        // Search button to search
        mSearch = findViewById(R.id.button_search);
        mSearch.setOnClickListener(new View.OnClickListener()
        {
            // Open the search page
            public void onClick(View v)
            {
                Base.getInstance().startModuleActivity("users", "SearchActivity");
            }
        });

        // Like button
        mLikeView = findViewById(R.id.like);
        mLikeView.setOnClickListener(new View.OnClickListener()
        {
            public void onClick(View v)
            {
                if (count > 0)
                    actionLike();
            }
        });

        // Skip button
        mSkipView = findViewById(R.id.skip);
        mSkipView.setOnClickListener(new View.OnClickListener()
        {
            public void onClick(View v)
            {
                if (count > 0)
                    removeUser();
            }
        });

        btnInfo = findViewById(R.id.btnInfo);
        btnInfo.setOnClickListener(new View.OnClickListener()
        {
            public void onClick(View v)
            {
                Bundle data = new Bundle();
                data.putInt("id", users.get(0).getUser().getId());

                // Open the user profile
                Base.getInstance().startModuleActivity("users", "ProfileActivity", data);
            }
        });

        // Initial population
        showProgress(true);
        // The first load resumes from the saved id, without a reset.
        populateData(Settings.getInstance().getInt("like_me_last_id"), false);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        super.onCreateOptionsMenu(menu);

        getMenuInflater().inflate(R.menu.like_me_menu, menu);

        return true;
    }

    @Override
    public void onDestroy()
    {
        users.clear();

        super.onDestroy();
        getDelegate().onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        int item_id = item.getItemId();

        // My Matches
        if (item_id == R.id.action_like_me_my_matches) {
            Base.getInstance().startModuleActivity("like_me", "MatchesActivity");

            // Rebuilds the menu so onPrepareOptionsMenu runs again.
            invalidateOptionsMenu();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        // Hide items
        for (int i =0; i < menu.size(); i++) {
            menu.getItem(i).setVisible(false);
        }

        LanguagePages lang = LanguagePages.getInstance();

        // Show your items
        menu.findItem(R.id.action_like_me_my_matches).setVisible(true)
                .setTitle(lang.get("page_matches", getString(R.string.title_activity_matches)));

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    protected LanguagePages setLanguages()
    {
        LanguagePages lang = super.setLanguages();

        androidx.appcompat.app.ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setTitle(lang.get("page_like_me", getTitle().toString()));
        }

        mNoUsers.setText(lang.get("no_like_me_users", getString(R.string.no_like_me_users)));
        mSearch.setText(lang.get("btn_go_to_search", getString(R.string.btn_go_to_search)));
        mReloadBtn.setText(lang.get("action_reload", getString(R.string.action_reload)));

        return lang;
    }

    // Class for gesture detection
    class SwipeGestureDetector extends GestureDetector.SimpleOnGestureListener
    {
    	private static final int SWIPE_DISTANCE_THRESHOLD = 100;
    	private static final int SWIPE_VELOCITY_THRESHOLD = 100;

    	@Override
    	public boolean onDown(MotionEvent e)
    	{
    		// Returning true claims the down event, so the rest of the gesture, including the
    		// fling, reaches this listener.
    		return true;
    	}

    	@Override
    	public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY)
    	{
    		float distanceX = e2.getX() - e1.getX();
    		float distanceY = e2.getY() - e1.getY();
            boolean is_left = distanceX < 0;

    		// The movement must be mostly horizontal and exceed 100 px of distance and 100 px/s of
    		// speed. Example: x going from 300 to 150 with y moving by 40 gives distanceX -150;
    		// 150 > 40 and 150 > 100, so with velocityX -800 the fling counts as left and likes.
    		if (Math.abs(distanceX) > Math.abs(distanceY) && Math.abs(distanceX) > SWIPE_DISTANCE_THRESHOLD && Math.abs(velocityX) > SWIPE_VELOCITY_THRESHOLD) {
    			if (Math.abs(distanceX) > 0 && count > 0) {
                    if (is_left) {
    					actionLike();
                    } else {
                        removeUser();
                    }
    			}

    		}
    		// Returns false whether or not a like or skip ran.
    		return false;
    	}
    }
}
