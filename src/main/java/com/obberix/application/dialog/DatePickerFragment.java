package com.obberix.application.dialog;

import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.os.Bundle;

import java.util.Calendar;

/**
 * Birth date picker limited to the allowed age range: the latest date is today minus minAge
 * years, the earliest the first day on which someone is still maxAge. It opens on the latest date.
 */
public class DatePickerFragment extends DialogFragment {
	private static final String MIN_AGE = "min_age";
	private static final String MAX_AGE = "max_age";

	private DatePickerDialog.OnDateSetListener listener;

	public static DatePickerFragment newInstance(int minAge, int maxAge, DatePickerDialog.OnDateSetListener listener) {
		DatePickerFragment fragment = new DatePickerFragment();

		Bundle arguments = new Bundle();
		arguments.putInt(MIN_AGE, minAge);
		arguments.putInt(MAX_AGE, maxAge);
		fragment.setArguments(arguments);

		fragment.listener = listener;

		return fragment;
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		int minAge = getArguments().getInt(MIN_AGE);
		int maxAge = getArguments().getInt(MAX_AGE);

		// Born on this day or before: at least minAge years old today.
		Calendar latest = Calendar.getInstance();
		latest.add(Calendar.YEAR, -minAge);

		DatePickerDialog dialog = new DatePickerDialog(getActivity(), listener,
			latest.get(Calendar.YEAR), latest.get(Calendar.MONTH), latest.get(Calendar.DAY_OF_MONTH));
		dialog.getDatePicker().setMaxDate(latest.getTimeInMillis());

		// Born after the day maxAge + 1 years ago: at most maxAge years old today. A maxAge of 0
		// (not given by the server) leaves the past open.
		if (maxAge > 0) {
			Calendar earliest = Calendar.getInstance();
			earliest.add(Calendar.YEAR, -(maxAge + 1));
			earliest.add(Calendar.DAY_OF_MONTH, 1);
			dialog.getDatePicker().setMinDate(earliest.getTimeInMillis());
		}

		return dialog;
	}
}
