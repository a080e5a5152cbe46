package com.obberix.application.dialog;

import android.content.DialogInterface;

/**
 * One option of a Dialog: the text of its row and, through onClick, what choosing it does.
 */
public abstract class DialogOption implements DialogInterface.OnClickListener {
	private String mText;

	public String getText() {
		return mText;
	}

	public void setText(String text) {
		mText = text;
	}
}
