package com.obberix.application.dialog;

import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Bundle;

import androidx.appcompat.app.AlertDialog;

import com.obberix.application.R;
import com.obberix.application.models.LanguagePages;

/**
 * Asks where an image comes from. Rows, by the item they pass on: 0 picks a file from the
 * gallery, 1 takes a photo with the camera and, only for a user who already has a logo, 2 edits
 * that photo.
 */
public class ImageFragment extends DialogFragment {
	private static final String IS_LOGO = "is_logo";

	public interface OnSelectListener {
		void onSelect(Integer item);
	}

	private OnSelectListener listener;

	public static ImageFragment newInstance(OnSelectListener listener) {
		return newInstance(false, listener);
	}

	/**
	 * isLogo adds the edit row (item 2) for a logo that is already there.
	 */
	public static ImageFragment newInstance(boolean isLogo, OnSelectListener listener) {
		ImageFragment fragment = new ImageFragment();

		Bundle arguments = new Bundle();
		arguments.putBoolean(IS_LOGO, isLogo);
		fragment.setArguments(arguments);

		fragment.listener = listener;

		return fragment;
	}

	@Override
	public android.app.Dialog onCreateDialog(Bundle savedInstanceState) {
		final LanguagePages languages = LanguagePages.getInstance();

		String[] items;
		String selectFile = languages.get("action_select_file", getString(R.string.action_select_file));
		String takePhoto = languages.get("action_take_photo", getString(R.string.action_take_photo));
		if (getArguments().getBoolean(IS_LOGO)) {
			items = new String[] {selectFile, takePhoto,
				languages.get("text_edit_photo", getString(R.string.text_edit_photo))};
		} else {
			items = new String[] {selectFile, takePhoto};
		}

		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		builder.setItems(items, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				if (listener != null) {
					listener.onSelect(which);
				}
			}
		});

		return builder.create();
	}
}
