/*
 * Stand-in for Stripe's CardInputWidget (the Stripe SDK cannot be used in this build). It is a
 * row of three plain fields, card number, expiry (MM/YY) and CVC, inflated from layouts through
 * the (Context, AttributeSet) constructor. getCard() gives the entered card, or null while the
 * entry is incomplete or malformed.
 */
package com.stripe.android.view;

import android.content.Context;
import android.text.InputType;
import android.util.AttributeSet;
import android.widget.EditText;
import android.widget.LinearLayout;

import com.stripe.android.model.Card;

public class CardInputWidget extends LinearLayout {

	private final EditText numberField;
	private final EditText expiryField;
	private final EditText cvcField;

	public CardInputWidget(Context context, AttributeSet attrs) {
		super(context, attrs);
		setOrientation(HORIZONTAL);
		numberField = addField(context, "Card number", 2f);
		expiryField = addField(context, "MM/YY", 1f);
		cvcField = addField(context, "CVC", 1f);
		expiryField.setInputType(InputType.TYPE_CLASS_DATETIME | InputType.TYPE_DATETIME_VARIATION_DATE);
	}

	private EditText addField(Context context, String hint, float weight) {
		EditText field = new EditText(context);
		field.setHint(hint);
		field.setSingleLine(true);
		field.setInputType(InputType.TYPE_CLASS_NUMBER);
		addView(field, new LayoutParams(0, LayoutParams.WRAP_CONTENT, weight));
		return field;
	}

	public Card getCard() {
		String number = numberField.getText().toString().replace(" ", "");
		String expiry = expiryField.getText().toString().trim();
		String cvc = cvcField.getText().toString().trim();

		if (!number.matches("\\d{12,19}") || !expiry.matches("\\d{2}/\\d{2}") || !cvc.matches("\\d{3,4}")) {
			return null;
		}
		int month = Integer.parseInt(expiry.substring(0, 2));
		if (month < 1 || month > 12) {
			return null;
		}
		int year = 2000 + Integer.parseInt(expiry.substring(3));
		return new Card(number, month, year, cvc);
	}
}
