/*
 * Lets the user send a kiss to one other user. The target user id comes from the launching intent.
 * The screen fetches the available kisses from KissesApiClient and lays them out as tappable tiles
 * in rows that wrap to the container width. Tapping a tile stores its id in mKissId and highlights
 * it, and the tile held in mLastChoosenKiss is un-highlighted. The send button posts that id with
 * the comment text and closes the screen on success; if no kiss is chosen or there is no user id,
 * it shows an error toast instead. An empty kiss list queues a notice and also closes the screen.
 */
package com.obberix.app.modules.kisses;

import android.os.Bundle;
import android.view.Menu;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.appcompat.app.ActionBar;

import com.obberix.app.modules.kisses.api.KissesApiClient;
import com.obberix.app.modules.kisses.handlers.KissesResponseHandler;
import com.obberix.application.Base;
import com.obberix.application.BaseActivity;
import com.obberix.application.models.LanguagePages;
import com.obberix.application.models.Messages;
import com.obberix.application.models.Notifications;
import com.obberix.application.util.Utils;

import org.apache.commons.lang3.StringEscapeUtils;

import java.util.ArrayList;
import java.util.Map;

public class SendKissActivity extends BaseActivity {
    // Elements
    private LinearLayout mKissesContainer;
    private EditText mComment;
    /**
     * Tile currently highlighted; null until the first tap, and used only to restore the previous
     * tile's background.
     */
    private ImageView mLastChoosenKiss = null;

    // Values
    private Integer mUserId;
    /**
     * Id of the chosen kiss; stays 0 until a tile is tapped, and 0 blocks sending.
     */
    private int mKissId;

    /**
     * Lay out the kisses as selectable images, wrapping into new rows
     *
     * @param kisses
     */
    private void populateKisses(ArrayList<Map<String, Object>> kisses) {

        // Get margin
        int margin = 20;

        // Initialize helper variables
        int margin_x2 = margin * 2;
        // The usable row width is the container width minus 20px on each side. It reads the
        // measured width, which is 0 if the container has not been laid out yet.
        int fullLineWidth = mKissesContainer.getWidth() - margin_x2;
        int elementWidth = Base.dipToPixels(this, 32);
        // Each tile takes up its 32dp size plus 20px, which matches the 10px left and right
        // margins set on each tile below.
        int elementLineWidth = elementWidth + margin;

        // Create objects
        LinearLayout.LayoutParams layoutRow = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        // This one params object is shared by every tile, so all tiles get the same square size
        // and the same margins.
        LinearLayout.LayoutParams layoutElement = new LinearLayout.LayoutParams(elementWidth, elementWidth);
        layoutElement.setMargins(10, 10, 10, 10);
        // The first row is added before the loop, so tiles can be appended to it straight away.
        LinearLayout lineContainer = new LinearLayout(this);
        lineContainer.setLayoutParams(layoutRow);
        lineContainer.setOrientation(LinearLayout.HORIZONTAL);

        // Add line to all container
        mKissesContainer.addView(lineContainer);

        // Refresh line current width
        int currentLineWidth = 0;

        // Initialisation
        ImageView elementContainer;
        int elementId;
        String elementImage;
        for (Map<String, Object> kiss : kisses) {
            // Entries without both keys are skipped silently instead of failing the whole list.
            if (!kiss.containsKey("id") || !kiss.containsKey("image")) {
                continue;
            }

            // Get id and image
            elementId = Utils.toInt(kiss.get("id"));
            elementImage = Utils.toString(kiss.get("image"));

            // Check that element not empty
            if (elementId == 0 || elementImage.length() == 0) {
                continue;
            }

            // Prepare kiss
            final Kiss sKiss = new Kiss(elementId, elementImage);

            // Create image element
            elementContainer = new ImageView(this);
            elementContainer.setLayoutParams(layoutElement);

            // Increase current line width
            currentLineWidth += elementLineWidth;

            // Check that line end
            if (currentLineWidth >= fullLineWidth) {
                lineContainer = new LinearLayout(this);
                lineContainer.setLayoutParams(layoutRow);
                lineContainer.setOrientation(LinearLayout.HORIZONTAL);
                mKissesContainer.addView(lineContainer);
                currentLineWidth = elementLineWidth;
            }

            // Add element to line
            lineContainer.addView(elementContainer);

            // Prepare kiss
            sKiss.setImage(elementContainer);
            // Highlights the tapped tile and stores its id. The previous tile is reset only when a
            // different tile is tapped, so tapping the same tile again keeps it highlighted.
            elementContainer.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    v.setBackgroundColor(getResources().getColor(R.color.background_main));
                    mKissId = sKiss.id;
                    if (mLastChoosenKiss != null && mLastChoosenKiss != v) {
                        mLastChoosenKiss.setBackgroundColor(getResources().getColor(R.color.background_area));
                    }
                    mLastChoosenKiss = (ImageView) v;
                }
            });
        }
    }

    /**
     * Get activity layout
     */
    @Override
    public int getActivityLayout() {
        return R.layout.content_send_kiss;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Initialize elements
        mKissesContainer = findViewById(R.id.kisses_container);
        mComment = findViewById(R.id.comment_kiss);

        // Initialize values
        mUserId = getIntent().getIntExtra("user_id", 0);

        // Send query for kisses
        KissesApiClient.getInstance().getKisses(mUserId, new KissesResponseHandler() {
            @Override
            public void onFailure(String[] messages) {
                showMessages(messages);
            }

            @Override
            public void onSuccess(ArrayList<Map<String, Object>> kisses) {
                // getKisses also delivers an empty list when the reply lacks usable data, so a
                // malformed reply ends here too: a notice is queued and the screen is left.
                if (kisses.size() > 0) {
                    populateKisses(kisses);
                } else {
                    Messages.getInstance().add("There is no kisses yet!");
                    onBackPressed();
                }
            }
        });

        // Button on click listeners
        Button btnSend = findViewById(R.id.btn_send);
        btnSend.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Both ids must be nonzero. mUserId is 0 when the intent has no user_id extra.
                if (mKissId != 0 && mUserId != 0) {
                    // The comment is passed as typed; KissesApiClient escapes it before posting.
                    KissesApiClient.getInstance().setKisses(mUserId, mKissId,
                            mComment.getText().toString(), new KissesResponseHandler() {
                                @Override
                                public void onFailure(String[] messages) {
                                    showMessages(messages);
                                }

                                @Override
                                public void onSuccess() {
                                    onBackPressed();
                                }

                                @Override
                                public void onSuccess(String message) {
                                    // The server's message is queued in Messages before this
                                    // screen is left.
                                    Messages.getInstance().add(message);
                                    onBackPressed();
                                }
                            });
                } else {
                    Notifications.getInstance().toast(getResources().getString(R.string.error_kiss_send));
                }
            }
        });
    }

    /**
     * Set localisation languages
     */
    @Override
    protected LanguagePages setLanguages() {
        // Each label falls back to its bundled string resource when LanguagePages has no entry for
        // the key. This method dereferences mComment, so it must run after onCreate has assigned
        // it.
        LanguagePages languages = super.setLanguages();

        // Update action bar title
        ActionBar supportActionBar = getSupportActionBar();
        if (supportActionBar != null) {
            supportActionBar.setTitle(languages.get(
                    "title_send_kiss",
                    getString(R.string.send_kiss_activity)
            ));
        }

        // Update elements text
        mComment.setHint(languages.get("text_comment", getString(R.string.enter_comment)));

        // Update buttons text
        ((Button) findViewById(R.id.btn_send)).setText(languages.get("btn_send", getString(R.string.btn_send)));

        return languages;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Returning false means no options menu is shown for this screen.
        return false;
    }

    /**
     * Check for back navigation
     */
    @Override
    public boolean isBackNavigation() {
        return true;
    }
}
