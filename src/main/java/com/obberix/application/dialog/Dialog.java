package com.obberix.application.dialog;

import android.content.Context;
import android.content.DialogInterface;

import androidx.appcompat.app.AlertDialog;

import java.util.ArrayList;

/**
 * A titled list of options: each option is a row with its text, and choosing a row closes the list
 * and runs that option's onClick.
 */
public class Dialog {
	private final Context mContext;
	private String mTitle;
	private final ArrayList<DialogOption> mOptions = new ArrayList<>();

	public Dialog(Context context) {
		mContext = context;
	}

	public void setTitle(String title) {
		mTitle = title;
	}

	/**
	 * Rows keep the order in which options are added.
	 */
	public void addOption(DialogOption option) {
		mOptions.add(option);
	}

	public void show() {
		String[] texts = new String[mOptions.size()];
		for (int i = 0; i < texts.length; i++) {
			texts[i] = mOptions.get(i).getText();
		}

		AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
		builder.setTitle(mTitle);
		builder.setItems(texts, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				mOptions.get(which).onClick(dialog, which);
			}
		});
		builder.setCancelable(true);
		builder.show();
	}
}
