package com.obberix.app.modules.like_me;

import android.content.Intent;
import android.os.Bundle;
import android.text.Html;
import android.view.Menu;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.obberix.app.modules.users.models.AuthUser;
import com.obberix.application.Base;
import com.obberix.application.BaseActivity;
import com.obberix.application.models.LanguagePages;
import com.obberix.application.util.CircleTransformation;
import com.squareup.picasso.MemoryPolicy;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.RequestCreator;

/**
 * Match screen opened from LikeMeActivity with the extras "user_icon", "name" and "user_id".
 */
public class MatchActivity extends BaseActivity
{
    @Override
    public boolean isBackNavigation()
    {
        return true;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        // No options menu
        return false;
    }

    @Override
    public int getActivityLayout()
    {
        return R.layout.content_match;
    }


    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        // Once a user sees a match, remove the match page on the navigation
        noHistory = true;

        super.onCreate(savedInstanceState);

        // Get the intent
        final Intent intent = getIntent();
        if (intent == null) return;

        final String name = intent.getStringExtra("name");
        final int contact_id = intent.getIntExtra("user_id", 0);

        // 0 is the default when "user_id" is missing. The screen then stays with its layout as
        // inflated, with no text, images or button handlers.
        if (contact_id == 0) return;

        ImageView myLogo = findViewById(R.id.user_logo_1);
        ImageView matchLogo = findViewById(R.id.user_logo_2);
        TextView matchText = findViewById(R.id.matchText);
        TextView tvStartConv = findViewById(R.id.tvStartConv);
        TextView tvKeepSurf = findViewById(R.id.tvKeepSurf);
        TextView tvOr = findViewById(R.id.tvOr);

        LanguagePages lang = LanguagePages.getInstance();

        androidx.appcompat.app.ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setTitle(lang.get("title_match", getString(R.string.title_activity_match)));
        }

        // Match message
        String text = lang.get("text_match", getString(R.string.text_match));
        // "[name]" in the translated text becomes the matched user's name, and the result is
        // parsed as HTML so markup in the translation renders.
        matchText.setText(Html.fromHtml(text.replace("[name]", name)));

        String start_conv = lang.get("text_start_conv", getString(R.string.start_conv));
        String keep_surf = lang.get("text_keep_surf", getString(R.string.keep_surf));
        String or = lang.get("text_or", getString(R.string.or));

        tvStartConv.setText(start_conv);
        tvKeepSurf.setText(keep_surf);
        tvOr.setText(or);

        RequestCreator myLogoRequest = Picasso.get()
                .load(AuthUser.getInstance().load().getIcon().getImagePath("big"));
        myLogoRequest.memoryPolicy(MemoryPolicy.NO_CACHE);
        myLogoRequest.placeholder(R.drawable.user_logo_dummy);
        myLogoRequest.error(R.drawable.user_logo_dummy);
        myLogoRequest.resize(100, 100);
        myLogoRequest.transform(new CircleTransformation());
        myLogoRequest.into(myLogo);

        String user_icon = intent.getStringExtra("user_icon");
        // With an empty icon path the second request is skipped, and matchLogo keeps whatever the
        // layout gives it.
        if (user_icon != null && !user_icon.isEmpty()) {
            RequestCreator matchLogoRequest = Picasso.get()
                    .load(user_icon);
            matchLogoRequest.memoryPolicy(MemoryPolicy.NO_CACHE);
            matchLogoRequest.placeholder(R.drawable.user_logo_dummy);
            matchLogoRequest.error(R.drawable.user_logo_dummy);
            matchLogoRequest.resize(100, 100);
            matchLogoRequest.transform(new CircleTransformation());
            matchLogoRequest.into(matchLogo);
        }

        // Button Conversation
        LinearLayout btnConversation = findViewById(R.id.btnConversation);

        // Button Surf
        LinearLayout btnSurf = findViewById(R.id.btnSurf);


        btnSurf.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Goes back to the card stack. Because of noHistory, this screen is not kept
                // behind it.
                Base.getInstance().startModuleActivity("like_me", "LikeMeActivity");
            }
        });

        btnConversation.setOnClickListener(new View.OnClickListener()
        {
            public void onClick(View v)
            {
                Bundle data = new Bundle();
                // Passes the matched user's id and name under the keys ChatActivity is started
                // with: "contact_id" and "contact_name".
                data.putInt("contact_id", contact_id);
                data.putString("contact_name", name);

                Base.getInstance().startModuleActivity("im", "ChatActivity", data);
            }
        });
    }
}
