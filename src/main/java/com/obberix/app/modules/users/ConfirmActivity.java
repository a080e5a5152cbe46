/*
 * Screen for entering a confirmation code. The code is submitted from the button or from the
 * keyboard's Enter action, checked to be non-empty, and sent through UsersApiClient. Once the
 * server accepts it, Base.init is run, then MainActivity is started and this screen finished,
 * whichever way init ends. A rejected code leaves the user here with the server's messages.
 */
package com.obberix.app.modules.users;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.obberix.app.modules.users.api.UsersApiClient;
import com.obberix.app.modules.users.handlers.UsersResponseHandler;
import com.obberix.application.Base;
import com.obberix.application.BaseActivity;
import com.obberix.application.handlers.MobileResponseHandler;

public class ConfirmActivity extends BaseActivity {

    // UI references.
    private EditText mCodeView;

    @Override
    public int getActivityLayout() {
        return R.layout.content_confirm;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        mCodeView = findViewById(R.id.code);
        mCodeView.setOnEditorActionListener(new TextView.OnEditorActionListener() {

            @Override
            public boolean onEditorAction(TextView textView, int id,
                                          KeyEvent keyEvent) {
                // Only IME_NULL, which Android reports for the Enter key, submits the code; other
                // editor actions return false and get default handling.
                if (id == EditorInfo.IME_NULL) {
                    attemptConfirm();
                    return true;
                }
                return false;
            }

        });

        Button confirmButton = findViewById(R.id.confirm_button);
        confirmButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                attemptConfirm();
            }

        });
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        getDelegate().onDestroy();
    }

    private void attemptConfirm() {
        // Resets the previous error so that a corrected entry no longer shows it.
        mCodeView.setError(null);

        String code = mCodeView.getText().toString();

        boolean cancel = false;
        View focusView = null;

        // Check that a code was entered.
        if (TextUtils.isEmpty(code)) {
            mCodeView.setError(getString(R.string.error_empty_confirm_code));
            focusView = mCodeView;
            cancel = true;
        }

        // An empty code focuses the field and sends nothing.
        if (cancel) {
            focusView.requestFocus();
        } else {

            showProgress(true);

            UsersApiClient.getInstance().confirm(code,
                    new UsersResponseHandler() {

                        @Override
                        public void onFailure(String[] mMessages) {
                            // Progress is hidden only on rejection; on acceptance it stays up
                            // until this activity finishes.
                            showProgress(false);

                            showMessages(mMessages);
                        }

                        @Override
                        public void onSuccess(String[] mMessages) {
                            // Messages from a successful confirm are not shown, and the init
                            // result changes nothing: both branches start MainActivity and finish.
                            Base.getInstance().init(
                                    new MobileResponseHandler() {

                                        @Override
                                        public void onFailure(
                                                String[] mMessages) {
                                            Base.getInstance()
                                                    .startApplicationActivity(
                                                            "MainActivity");
                                            // finish removes this screen, so back navigation from
                                            // the main screen does not return to the code form.
                                            finish();
                                        }

                                        @Override
                                        public void onSuccess() {
                                            Base.getInstance()
                                                    .startApplicationActivity(
                                                            "MainActivity");
                                            finish();
                                        }

                                    });
                        }

                    });
        }
    }

}
