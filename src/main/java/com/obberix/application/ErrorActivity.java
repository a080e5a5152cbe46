package com.obberix.application;

import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.obberix.application.models.LanguagePages;

/**
 * "Page not found" screen, opened when the server answers 404 (ApiClient) or a profile cannot be
 * loaded (ProfileActivity).
 */
public class ErrorActivity extends BaseActivity {

	public int getActivityLayout() {
		return R.layout.content_error;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {

		// Kept out of History, so back leaves for the screen before the one that failed instead of
		// reopening it (which would fail again).
		noHistory = true;

		super.onCreate(savedInstanceState);

		Button btHome = (Button) findViewById(R.id.btHome);
		btHome.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				Base.getInstance().startApplicationActivity("MainActivity");
			}
		});
	}

	protected LanguagePages setLanguages() {

		LanguagePages languages = super.setLanguages();

		androidx.appcompat.app.ActionBar actionBar = getSupportActionBar();
		if (actionBar != null)
			actionBar.setTitle(languages.get("page_not_found", getString(R.string.title_page_not_found)));

		TextView tvError = (TextView) findViewById(R.id.tvError);
		tvError.setText(languages.get("text_page_not_found", getString(R.string.text_page_not_found)));

		Button btHome = (Button) findViewById(R.id.btHome);
		btHome.setText(languages.get("btn_go_to_main", getString(R.string.btn_go_to_main)));

		return languages;
	}

	public boolean isBackNavigation () {
		return true;
	}
}
