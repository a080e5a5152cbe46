/*
 * Screen for writing one support message and posting it to the server. The click handler rejects
 * an empty text and posts the text as the "message" parameter. When the reply carries no errors,
 * it queues a success notice with Messages and leaves the screen through onBackPressed; otherwise
 * it shows the errors string. setLanguages replaces the title, label and button text with
 * LanguagePages entries, passing the app's string resources as fallbacks.
 */
package com.obberix.app.modules.users;

import android.os.Bundle;
import android.view.Menu;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.loopj.android.http.RequestParams;
import com.obberix.api.ApiClient;
import com.obberix.api.handlers.ApiResponseHandler;
import com.obberix.application.BaseActivity;
import com.obberix.application.models.LanguagePages;
import com.obberix.application.models.Messages;

import java.util.Map;

public class SendTicketActivity extends BaseActivity {

    /// Variables
    private final String setTicketMethod = "tickets/send_messages";



    private EditText mMessage;
    private Button mSendBtn;




    @Override
    public int getActivityLayout() {
        return R.layout.send_ticket_content;
    }

    @Override
    public boolean isBackNavigation () {return true;}


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);


        mSendBtn = (Button) findViewById(R.id.send_ticket_button);

        mMessage = (EditText) findViewById(R.id.message);

        mSendBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                final String message = mMessage.getText().toString();

                // Validation
                if (message.equals("")) {
                    showMessage(LanguagePages.getInstance().get("text_enter_message", getString(R.string.text_enter_message)));
                    return;
                }

                // Prepare to send
                RequestParams params = new RequestParams();
                params.put("message", message);

                ApiClient.getInstance().post(setTicketMethod, params, new ApiResponseHandler() {
                    /**
                     * Shows a generic error message.
                     * @param response Response from server
                     */
                    @Override
                    public void onFailure(Map<String, Object> response) {
                        showMessage("Error");
                    }

                    /**
                     * Handling response.
                     * @param response server response to your request
                     */
                    @Override
                    @SuppressWarnings("unchecked")
                    public void onSuccess(Map<String, Object> response) {
                        // Success means the "errors" value is absent or empty; any other text is
                        // shown as it is, and the screen stays open with the typed message.
                        String errors = (String) response.get("errors");
                        if (errors==null || errors.equals("")) {
                            // The notice goes to Messages instead of being shown here, since
                            // onBackPressed closes this screen right after.
                            Messages.getInstance().add(LanguagePages.getInstance().get("success_message_sent", getString(R.string.success_message_sent)));
                            onBackPressed();
                        }
                        else {
                            showMessage(errors);
                        }
                    }
                });
            }
        });

    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Returning false means this screen shows no options menu.
        return false;
    }

    /**
     * Set label values to language set
     */
    @Override
    protected LanguagePages setLanguages() {
        // The parent call supplies the language set; the labels below read from it, and it is
        // passed back to the caller.
        LanguagePages languages = super.setLanguages();

        androidx.appcompat.app.ActionBar actionBar = getSupportActionBar();
        if (actionBar != null)
            actionBar.setTitle(languages.get("action_send_email", getTitle().toString()));

        TextView tvMessage = (TextView) findViewById(R.id.tvMessage);
        tvMessage.setText(languages.get("message", getString(R.string.field_message)));

        Button sendBtn = (Button) findViewById(R.id.send_ticket_button);
        // The button is looked up again by id here, so this works whether or not onCreate has
        // already stored it in mSendBtn.
        sendBtn.setText(languages.get("btn_send", getString(R.string.bt_send)));

        return languages;

    }
}
