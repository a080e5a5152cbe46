/*
 * Shows the selectable languages as a list with a marker on the current one, and switches the
 * language when a row is tapped. The adapter observes the shared Languages object and rebinds
 * every row whenever it reports a change. A tap first asks the server to change the language, then
 * re-initialises Base and sets the device locale. The progress indicator on LanguageActivity stays
 * shown until the server call fails or the re-initialisation finishes.
 */
package com.obberix.app.adapters;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.res.Configuration;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.obberix.app.LanguageActivity;
import com.obberix.app.R;
import com.obberix.app.api.MobileApiClient;
import com.obberix.application.Base;
import com.obberix.application.handlers.MobileResponseHandler;
import com.obberix.application.models.Language;
import com.obberix.application.models.Languages;
import com.obberix.application.util.Utils;

import java.util.ArrayList;
import java.util.Locale;
import java.util.Map;
import java.util.Observable;
import java.util.Observer;

public class LanguageAdapter extends RecyclerView.Adapter<LanguageAdapter.ViewHolder> implements Observer {
	/**
	 * Each map is one language row; binding reads its "id", "code" and "name" keys.
	 */
	private ArrayList<Map<String, String>> mLanguages = new ArrayList<>();

	public LanguageAdapter() {
		Languages.getInstance().addObserver(this);
	}

	/**
	 * Only "ru" gives a Russian tag; any other code, including null, gives "en_EN". For example,
	 * "de" gives "en_EN", which becomes Locale("en", "EN").
	 */
	private String getLocale(String code) {
		String tag;

		if (code != null && code.equals("ru"))
			tag = "ru_RU";
		else
			tag = "en_EN";

		return tag;
	}

	public void clearData() {
		mLanguages.clear();
	}

	@Override
	public int getItemCount() {
		return mLanguages.size();
	}

	/**
	 * Keeps the caller's list itself rather than a copy, so clearData afterwards empties that same
	 * list.
	 */
	public void setData(ArrayList<Map<String, String>> languages) {
		this.mLanguages = languages;
		notifyDataSetChanged();
	}

	@Override
	public void update(Observable o, Object data) {
		notifyDataSetChanged();
	}

	@Override
	public void onBindViewHolder(final ViewHolder viewHolder, @SuppressLint("RecyclerView") int position) {
		final Map<String, String> language = mLanguages.get(position);

		viewHolder.mName.setText(language.get("name"));

		// Utils.toString wraps the row code before comparing it with the active language's code,
		// so the marker shows only on the matching row. INVISIBLE rather than GONE keeps row
		// widths equal.
		if (Utils.toString(language.get("code")).equals(Language.getInstance().get().get("code")))
			viewHolder.mStatus.setVisibility(View.VISIBLE);
		else
			viewHolder.mStatus.setVisibility(View.INVISIBLE);

		viewHolder.mItem.setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				Context baseContext = view.getContext();

				// The view's context may be a wrapper around the activity, so one ContextWrapper
				// layer is unwrapped before the cast.
				if (!(baseContext instanceof LanguageActivity)) {
					ContextWrapper contextWrapper = (ContextWrapper) baseContext;
					baseContext = contextWrapper.getBaseContext();
				}

				final LanguageActivity activity = (LanguageActivity) baseContext;

				activity.showProgress(true);

				// The "id" value must be a numeric string, or parseInt throws before any request
				// is sent.
				new MobileApiClient().changeLanguage(Integer.parseInt(language.get("id")), new MobileResponseHandler() {
					public void onSuccess() {
						// Both init outcomes hide the progress, because the locale update below
						// runs without waiting for init.
						Base.getInstance().init(new MobileResponseHandler() {
							public void onSuccess() {
								activity.showProgress(false);
							}

							public void onFailure(String[] errors) {
								activity.showProgress(false);
							}
						});

						// The split always gives two parts, for example "ru_RU" becomes language
						// "ru" and country "RU".
						String[] tag = getLocale(language.get("code")).split("_");
						Locale locale = new Locale(tag[0], tag[1]);
						Locale.setDefault(locale);

						Configuration configuration = new Configuration();
						configuration.locale = locale;
						Base.getInstance().getApplicationContext().getResources().updateConfiguration(configuration, null);
					}

					public void onFailure(String[] errors) {
						activity.showProgress(false);
					}
				});
			}
		});
	}

	@Override
	public LanguageAdapter.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
		// API 21 and above get language_row; older devices get language_row_kitkat.
		return new ViewHolder(LayoutInflater.from(parent.getContext()).inflate(((android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) ? R.layout.language_row : R.layout.language_row_kitkat), parent, false));
	}

	public static class ViewHolder extends RecyclerView.ViewHolder {
		TextView mName;
		ImageView mStatus;
		LinearLayout mItem;

		ViewHolder(View view) {
			super(view);
			mName = view.findViewById(R.id.language_name);
			mStatus = view.findViewById(R.id.language_active);
			mItem = view.findViewById(R.id.language_item);
		}

		@Override
		protected void finalize() throws Throwable {
			mStatus.setImageDrawable(null);
			super.finalize();
		}
	}
}
