package com.obberix.application.dialog;

import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Bundle;

import androidx.appcompat.app.AlertDialog;

import com.obberix.application.R;
import com.obberix.application.models.LanguagePages;
import com.obberix.application.util.Utils;

import java.util.ArrayList;

/**
 * A list of options with a check box each. The options given as selected start checked, and OK
 * hands the positions checked then to the listener; Cancel, Back or tapping outside change nothing.
 */
public class MultiselectFragment extends DialogFragment {
	private static final String OPTIONS = "options";
	private static final String SELECTED = "selected";

	public interface OnSetListener {
		/**
		 * Positions of the checked options, in list order; empty when none is checked.
		 */
		void onSet(Integer[] selected);
	}

	private OnSetListener listener;

	/**
	 * selected holds option positions as strings, for example {"0", "2"}.
	 */
	public static MultiselectFragment newInstance(String[] options, String[] selected, OnSetListener listener) {
		MultiselectFragment fragment = new MultiselectFragment();

		Bundle arguments = new Bundle();
		arguments.putStringArray(OPTIONS, options);
		arguments.putStringArray(SELECTED, selected);
		fragment.setArguments(arguments);

		fragment.listener = listener;

		return fragment;
	}

	@Override
	public android.app.Dialog onCreateDialog(Bundle savedInstanceState) {
		String[] options = getArguments().getStringArray(OPTIONS);

		final boolean[] checked = new boolean[options.length];
		for (String position : getArguments().getStringArray(SELECTED)) {
			checked[Utils.toInt(position)] = true;
		}

		final LanguagePages languages = LanguagePages.getInstance();

		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		builder.setMultiChoiceItems(options, checked, new DialogInterface.OnMultiChoiceClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which, boolean isChecked) {
				checked[which] = isChecked;
			}
		});
		builder.setPositiveButton(languages.get("btn_ok", getString(R.string.ok)), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				ArrayList<Integer> selected = new ArrayList<>();
				for (int i = 0; i < checked.length; i++) {
					if (checked[i]) {
						selected.add(i);
					}
				}
				if (listener != null) {
					listener.onSet(selected.toArray(new Integer[0]));
				}
			}
		});
		builder.setNegativeButton(languages.get("action_cancel", getString(R.string.action_cancel)), null);

		return builder.create();
	}
}
