/*
 * Screen shown while the device is offline: its button opens MainActivity once the internet is
 * reachable, and on resume a restored connection returns to the previous screen through History.
 */
package com.obberix.application;

import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;

import com.obberix.application.models.History;
import com.obberix.application.models.LanguagePages;
import com.obberix.application.models.MainMenu;
import com.obberix.application.util.Utils;

public class ConnectActivity extends BaseActivity {

	/**
	 * API 21 and later get content_connect, older devices the kitkat layout.
	 */
	public int getActivityLayout() {
		if (Build.VERSION.SDK_INT >= 21) {
			return R.layout.content_connect;
		}
		return R.layout.content_connect_kitkat;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);

		// Clears the MainMenu counters, which the base onResume and onPrepareOptionsMenu read.
		MainMenu.getInstance().clearIndicators();
		
		// Check Connection status
		Button btConnect = (Button) findViewById(R.id.btConnect);
		btConnect.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				if (Utils.isConnectedToInternet()) {
					Base base = Base.getInstance();
					base.startApplicationActivity("MainActivity");
				}
			}
		});
	}

	@Override
	public void onResume() {

		super.onResume();

		if (Utils.isConnectedToInternet())
			History.getInstance().back();
	}

	protected LanguagePages setLanguages() {

		return super.setLanguages();
	}

	public boolean isActionBar () {
		return true;
	}
}
