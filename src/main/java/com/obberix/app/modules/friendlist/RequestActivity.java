/*
 * Sends a friend request with the typed comment to the user named in the intent extras. onCreate
 * reads user_id and user_name and goes back through History when they are missing, and the send
 * button runs attemptSend. attemptSend posts the request and, on success, runs Base.init before
 * going back, adding a confirmation message when that init succeeds. A failed request keeps the
 * screen open and shows the server messages.
 */
package com.obberix.app.modules.friendlist;

import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.google.android.material.navigation.NavigationView;
import com.google.android.material.textfield.TextInputLayout;
import com.obberix.app.modules.friendlist.api.FriendlistApiClient;
import com.obberix.app.modules.friendlist.handlers.FriendlistResponseHandler;
import com.obberix.application.Base;
import com.obberix.application.BaseActivity;
import com.obberix.application.handlers.MobileResponseHandler;
import com.obberix.application.models.History;
import com.obberix.application.models.LanguagePages;
import com.obberix.application.models.Messages;

public class RequestActivity extends BaseActivity  implements NavigationView.OnNavigationItemSelectedListener {

    private final static boolean isBackNavigation = true;

    private int userId;

    private String userName;

    private TextView mUserView;

    private EditText mCommentView;

    private Button mSendButton;

    /**
     * Отправка запроса на добавление в друзья
     */
    private void attemptSend() {
        mCommentView.setError(null);
        // Calls the base setLanguages directly, skipping this class's override so the title, hint
        // and button text are not set again; only the localized confirmation text is needed here.
        final LanguagePages pageValues = super.setLanguages();
        String comment = mCommentView.getText().toString();
        // Progress stays visible until the request or the follow-up init finishes; every path
        // below turns it off.
        showProgress(true);
        FriendlistApiClient.getInstance().requestFriend(userId, comment, new FriendlistResponseHandler() {
            public void onFailure(String[] errors) {
                showProgress(false);
                showMessages(errors);
            }

            public void onSuccess() {
                // After a successful request Base.init runs before leaving; either outcome goes
                // back, but only success adds the confirmation.
                Base.getInstance().init(new MobileResponseHandler() {
                    @Override
                    public void onSuccess() {
                        showProgress(false);
                        Messages messages = Messages.getInstance();
                        // The confirmation is added to the shared Messages instance, using the
                        // page value with the bundled string as fallback.
                        messages.add(pageValues.get("request_successfull", getString(R.string.friend_request_sent)));
                        History history = History.getInstance();
                        history.back();
                    }

                    @Override
                    public void onFailure(String[] errors) {
                        showProgress(false);
                        History history = History.getInstance();
                        history.back();
                    }
                });
            }
        });
    }

    /**
     * Получение признака возвращаемой навигации
     * @return признак того, что возвращается навигация
     */
    public boolean isBackNavigation() {
        return isBackNavigation;
    }

    /**
     * Задание файла разметки
     * @return идентификатор файла разметки
     */
    public int getActivityLayout() {
        return R.layout.content_request;
    }

    /**
     * При создании активити
     * @param savedInstanceState сохраненное состояние
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mUserView = findViewById(R.id.name);
        mCommentView = findViewById(R.id.comment);
        mSendButton = findViewById(R.id.send_button);
        mSendButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                attemptSend();
            }
        });

        final Bundle extras = getIntent().getExtras();
        if (extras == null) {
            History.getInstance().back();
            return;
        }

        // Bundle.getInt returns 0 when user_id is absent, so the check below also covers a missing
        // id; user_name is read as given and may be null.
        this.userId = extras.getInt("user_id");
        this.userName = extras.getString("user_name") ;
        // An id of 0 counts as no user and closes the screen before the name is shown.
        if (this.userId == 0) {
            History.getInstance().back();
            return;
        }
        mUserView.setText(this.userName);

    }


    @Override
    public void onDestroy() {
        super.onDestroy();
        getDelegate().onDestroy();
    }


    /**
     * Установка текстовых значений
     */
    protected LanguagePages setLanguages() {
        LanguagePages pageValues = super.setLanguages();
        androidx.appcompat.app.ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setTitle(pageValues.get("action_friend_request", getTitle().toString()));
        }
        // The hint is set on the TextInputLayout rather than the EditText, so it shows as the
        // field's floating label.
        TextInputLayout commentLay = findViewById(R.id.tiComment);
        commentLay.setHint(pageValues.get("text_comment", getString(R.string.prompt_comment)));
        mSendButton.setText(pageValues.get("btn_send", getString(R.string.action_send)));
        return pageValues;
    }
}
