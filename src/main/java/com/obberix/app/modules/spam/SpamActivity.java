/*
 * Screen for reporting an item as spam. It reads the item's type, id and owner from the launching
 * intent, loads the selectable reasons from the server into a spinner, and posts the chosen reason
 * with a free-text message. The reason picked in the spinner is held in reasonId, which setReasons
 * keeps in step with the selection and attemptSend reads. After a successful report the server
 * messages go to the shared Messages holder, and History takes the user back, carrying the media
 * and user ids when a media object was reported.
 */
package com.obberix.app.modules.spam;

import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;

import com.obberix.app.modules.spam.api.SpamApiClient;
import com.obberix.app.modules.spam.handlers.SpamResponseHandler;
import com.obberix.app.modules.spam.models.Reason;
import com.obberix.application.Base;
import com.obberix.application.BaseActivity;
import com.obberix.application.models.History;
import com.obberix.application.models.LanguagePages;
import com.obberix.application.models.Messages;

import java.util.ArrayList;
import java.util.List;

public class SpamActivity extends BaseActivity {

    private Spinner mReasonView;
    private EditText mMessageView;

    /**
     * Id of the reason that will be sent. It stays 0 until setReasons receives a non-empty list,
     * so a report sent before the reasons arrive, or after an empty list, carries 0.
     */
    private int reasonId = 0;
    private String typeGid = "";
    /**
     * userId and userName come only from the intent and are only handed back when returning from a
     * media object report; markAsSpam never receives them.
     */
    private int objectId = 0, userId = 0;
    private String userName = "";

    @Override
    public int getActivityLayout() {
        return R.layout.content_spam;
    }

    @Override
    public boolean isBackNavigation() {
        return true;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        mReasonView = findViewById(R.id.reason);
        mMessageView = findViewById(R.id.message);

        Button sendReportButton = findViewById(R.id.send_report_button);
        sendReportButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                attemptSend();
            }

        });

        Bundle bundle = getIntent().getExtras();
        // Without extras there is nothing to report, so the main screen is started and the reason
        // list is never requested.
        if (bundle == null) {

            Base.getInstance().startApplicationActivity("MainActivity");
            return;
        }

        typeGid = bundle.getString("type_gid");
        objectId = bundle.getInt("object_id", 0);

        userId = bundle.getInt("user_id", 0);
        userName = bundle.getString("user_name", "");

        populateReasons();
    }

    private void attemptSend() {
        String message = mMessageView.getText().toString();

        // Progress stays visible until one of the two callbacks below hides it.
        showProgress(true);

        SpamApiClient.getInstance().markAsSpam(typeGid, objectId, reasonId,
                message, new SpamResponseHandler() {

                    @Override
                    public void onFailure(String[] mMessages) {
                        showProgress(false);

                        showMessages(mMessages);
                    }

                    @Override
                    public void onSuccess(String[] mMessages) {
                        showProgress(false);

                        // Messages are handed to the shared Messages holder instead of being shown
                        // here, because this screen is left right after.
                        Messages.getInstance().set(mMessages);

                        // A media report returns with a bundle of media_id (the reported object
                        // id), user_id and user_name; any other type goes back with no arguments.
                        if (typeGid.equals("media_object")) {
                            Bundle bundle = new Bundle();
                            bundle.putInt("media_id", objectId);
                            bundle.putInt("user_id", userId);
                            bundle.putString("user_name", userName);

                            History.getInstance().back(bundle);
                        } else
                            History.getInstance().back();
                    }

                });
    }

    private void populateReasons() {

        // Only the reason-list success is handled. SpamResponseHandler's default onFailure does
        // nothing, so a failed load leaves the spinner empty and reasonId at 0.
        SpamApiClient.getInstance().getReasons(new SpamResponseHandler() {

            @Override
            public void onSuccess(Reason[] reasons) {
                setReasons(reasons);
            }

        });
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        getDelegate().onDestroy();
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        for (int i = 0; i < menu.size(); i++) {
            MenuItem menuItem = menu.getItem(i);
            menuItem.setVisible(false);
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    protected LanguagePages setLanguages() {
        // Each label is looked up in the language pages by key, with the current title or a local
        // string resource passed as the second argument.
        LanguagePages languagePages = super.setLanguages();

        ActionBar supportActionBar = getSupportActionBar();
        if (supportActionBar != null)
            supportActionBar.setTitle(languagePages.get("action_spam_mark",
                    getTitle().toString()));

        ((TextView) findViewById(R.id.lbReason)).setText(languagePages.get(
                "field_spam_reason", getString(R.string.field_spam_reason)));

        ((TextView) findViewById(R.id.lbMessage)).setText(languagePages.get(
                "message", getString(R.string.field_message)));

        ((Button) findViewById(R.id.send_report_button)).setText(languagePages
                .get("btn_send", getString(R.string.bt_send)));

        return languagePages;
    }

    public void setReasons(final Reason[] reasons) {
        // Names are added in array order, so a spinner position is also an index into reasons;
        // onItemSelected relies on this to map a position back to an id.
        List<String> reasonStrings = new ArrayList<String>();
        for (Reason reason : reasons) {
            reasonStrings.add(reason.getName());
        }

        ArrayAdapter<String> spinnerArrayAdapter = new ArrayAdapter<String>(
                this, android.R.layout.simple_list_item_1, reasonStrings);
        spinnerArrayAdapter
                .setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        mReasonView.setAdapter(spinnerArrayAdapter);

        // The spinner starts on its first entry, so reasonId is matched to it without waiting for
        // a selection event. Example: reasons with ids 3 and 7 give reasonId 3; choosing position
        // 1 later sets it to 7.
        if (reasons.length > 0) {
            reasonId = reasons[0].getId();
        }

        mReasonView.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

            @Override
            public void onItemSelected(AdapterView<?> parent, View selectedView,
                                       int position, long id) {
                reasonId = reasons[position].getId();
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }

        });
    }
}
