/*
 * Shows an editable form for one section of the signed-in user's profile as a RecyclerView list:
 * one row per field, then a final Save row. setData supplies the section name and its fields, and
 * each field row shows only the widget that matches the field's class. Every edit made in a row is
 * written straight back into that field object. The Save button sends the same mFields array, with
 * the user's id and the section name, to UsersApiClient.saveSection. The adapter observes the
 * AuthUser instance and redraws all rows whenever it reports a change, and clearData detaches that
 * observer and drops the user and the fields.
 */
package com.obberix.app.modules.users.adapters;

import android.text.Editable;
import android.text.Html;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.Switch;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.obberix.app.modules.users.R;
import com.obberix.app.modules.users.api.UsersApiClient;
import com.obberix.app.modules.users.handlers.UsersResponseHandler;
import com.obberix.app.modules.users.models.AuthUser;
import com.obberix.app.modules.users.models.User;
import com.obberix.application.Base;
import com.obberix.application.BaseActivity;
import com.obberix.application.dialog.MultiselectFragment;
import com.obberix.application.fieldeditor.BaseField;
import com.obberix.application.fieldeditor.types.CheckboxField;
import com.obberix.application.fieldeditor.types.MultiselectField;
import com.obberix.application.fieldeditor.types.SelectField;
import com.obberix.application.fieldeditor.types.TextField;
import com.obberix.application.fieldeditor.types.TextareaField;
import com.obberix.application.models.LanguagePages;
import com.obberix.application.util.Utils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Observable;
import java.util.Observer;

public class EditAdapter extends RecyclerView.Adapter<EditAdapter.ViewHolder> implements Observer {
	/**
	 * View type ids returned by getItemViewType and switched on in onCreateViewHolder; the row
	 * count is mFields.length + 1, and the extra last row uses TYPE_SAVE.
	 */
	private final int TYPE_SECTION = 1;
	private final int TYPE_FIELD = 2;
	private final int TYPE_SAVE = 3;

	private BaseActivity activity;

	private String mSection;
	/**
	 * Starts as an empty array, so before setData is called getItemCount yields 1 and the list
	 * holds only the Save row.
	 */
	private BaseField[] mFields = {};
	private User mUser;

	public EditAdapter(BaseActivity activity) {
		this.activity = activity;
		// Registering on the shared AuthUser instance keeps this adapter referenced by that user
		// until clearData removes the observer.
		mUser = AuthUser.getInstance();
		mUser.addObserver(this);
	}

	/**
	 * The observer is removed before the reference is dropped. Afterwards mFields is null, and
	 * getItemCount reads mFields.length, so setData must supply a new array before the list is
	 * laid out again.
	 */
	public void clearData() {
		if (mUser != null) {
			mUser.deleteObserver(this);
		}
		mUser = null;
		mFields = null;
	}

	@Override
	public int getItemCount() {
		// Example: three fields give four rows, with positions 0 to 2 for the fields and 3 for
		// Save.
		return mFields.length + 1;
	}

	@Override
	public int getItemViewType(int position) {
		if (position == mFields.length) {
			return TYPE_SAVE;
		}

		return TYPE_FIELD;
	}

	/**
	 * The array is kept by reference. Row widgets therefore change the caller's own field objects,
	 * and those same objects are what Save sends.
	 */
	public void setData(String section, BaseField[] fields) {
		mSection = section;
		mFields = fields;
		notifyDataSetChanged();
	}

	/**
	 * Any change reported by the observed user redraws every row, which rebinds each widget from
	 * its field's current value.
	 */
	@Override
	public void update(Observable o, Object arg) {
		notifyDataSetChanged();
	}

	public static class ViewHolder extends RecyclerView.ViewHolder {
		ViewHolder(View itemView) {
            super(itemView);
        }
	}

	public static class SectionViewHolder extends ViewHolder {
		TextView mName;
		LinearLayout mLayout;

		SectionViewHolder(View itemView) {
			super(itemView);

			mName = (TextView)itemView.findViewById (R.id.name);

			mLayout = (LinearLayout)itemView.findViewById(R.id.layout);
		}
	}

	/**
	 * Holds one widget for each field kind, all hidden at first; onBindViewHolder reveals the one
	 * that matches. The two watcher slots remember the listener attached on the last bind so that
	 * the next bind can remove it.
	 */
	public static class FieldViewHolder extends ViewHolder {
		TextView mName;
		Spinner mSelect;
		TextView mMultiselect;
		EditText mText;
		EditText mTextarea;
		Switch mCheckbox;
		TextWatcher mTextWatcher;
		TextWatcher mTextareaWatcher;

		LinearLayout mLayout;

		FieldViewHolder(View itemView) {
			super(itemView);

			mName = (TextView)itemView.findViewById (R.id.name);

			mSelect = (Spinner)itemView.findViewById (R.id.select);
			mSelect.setVisibility(View.GONE);

			mMultiselect = (TextView)itemView.findViewById (R.id.multiselect);
			mMultiselect.setVisibility(View.GONE);

			mText = (EditText)itemView.findViewById (R.id.text);
			mText.setVisibility(View.GONE);

			mTextarea = (EditText)itemView.findViewById (R.id.textarea);
			mTextarea.setVisibility(View.GONE);

			mCheckbox = (Switch)itemView.findViewById (R.id.checkbox);
			mCheckbox.setVisibility(View.GONE);

			mLayout = (LinearLayout)itemView.findViewById(R.id.layout);
		}
	}

	public static class SaveViewHolder extends ViewHolder {
		Button mSave;

		LinearLayout mLayout;

		SaveViewHolder(View itemView) {
			super(itemView);

			mSave = (Button)itemView.findViewById (R.id.save);

			mLayout = (LinearLayout)itemView.findViewById(R.id.layout);
		}
	}

	@Override
	public void onBindViewHolder(final ViewHolder holder, int position) {
        // The last position is the Save row; this test must match getItemViewType, or the cast to
        // SaveViewHolder fails.
        if (position == mFields.length) {
			SaveViewHolder saveHolder = (SaveViewHolder)holder;
			LanguagePages lp = LanguagePages.getInstance();
			// The label comes from LanguagePages under the key btn_save, with the bundled string
			// resource passed as the default value.
			saveHolder.mSave.setText(
				lp.get(
					"btn_save",
					saveHolder.mSave.getContext().getString(R.string.btn_save)
				)
			);

			saveHolder.mSave.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// mUser, mSection and mFields are read when the button is clicked, not when it
					// is bound, so the request carries whatever values the field rows have written
					// by then.
					UsersApiClient.getInstance().saveSection(
						mUser.getId(),
						mSection,
						mFields,
						new UsersResponseHandler() {
							@Override
							public void onSuccess() {
								// On success a confirmation is shown and the user's profile screen
								// is opened through the module launcher.
								activity.showMessage(activity.getString(R.string.section_saved));
								Base.getInstance().startModuleActivity("users", "MyProfileActivity");
							}

							@Override
							public void onFailure(String[] messages) {
								// On failure the progress indicator is turned off and the returned
								// messages are shown.
								activity.showProgress(false);
								activity.showMessages(messages);
							}
						}
					);
				}
			});

			saveHolder.mLayout.setLayoutParams(
				new LinearLayout.LayoutParams(
					ViewGroup.LayoutParams.MATCH_PARENT,
					ViewGroup.LayoutParams.WRAP_CONTENT
				)
			);
			return;
        }

		final FieldViewHolder mHolder = (FieldViewHolder)holder;

		// A null or empty name hides the label; any other name is rendered as HTML.
		if (mFields[position].getName() != null && !mFields[position].getName().isEmpty()) {
			mHolder.mName.setText(Html.fromHtml(mFields[position].getName()));
			mHolder.mName.setVisibility(View.VISIBLE);
		} else {
			mHolder.mName.setVisibility(View.GONE);
		}

		// Holders are recycled between fields of different types, so every input widget is hidden
		// first and only the matching one is shown again below.
		mHolder.mText.setVisibility(View.GONE);
		mHolder.mTextarea.setVisibility(View.GONE);
		mHolder.mSelect.setVisibility(View.GONE);
		mHolder.mMultiselect.setVisibility(View.GONE);
		mHolder.mCheckbox.setVisibility(View.GONE);

		if (mFields[position] instanceof SelectField) {
			final SelectField field = (SelectField)mFields[position];

			// The stored code is compared with option keys parsed as integers, so every option key
			// must be numeric or parseInt throws NumberFormatException.
			int valuesCode = field.getCode();

			final ArrayList<String> optionsValues = new ArrayList<>();
			// Spinner position 0 is a "..." placeholder, so the option at index n in map iteration
			// order sits at position n+1. Example: options {"5":"A","7":"B"} with code 7 give the
			// list [..., A, B] and selectedIndex 2; if no key matches, selectedIndex stays 0.
			optionsValues.add("...");

			int selectedIndex = 0;
			int index = 0;
			for (Map.Entry<String, String> option : field.getOptions().entrySet()) {
				index ++;
				if (Integer.parseInt(option.getKey()) == valuesCode) {
					selectedIndex = index;
				}

				optionsValues.add(option.getValue());
			}

			ArrayAdapter<String> dataAdapter = new ArrayAdapter<>(
				mHolder.mSelect.getContext(),
				android.R.layout.simple_list_item_1,
				optionsValues
			);

			dataAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
			mHolder.mSelect.setAdapter(dataAdapter);
			mHolder.mSelect.setVisibility(View.VISIBLE);
			mHolder.mSelect.setOnItemSelectedListener(
				new AdapterView.OnItemSelectedListener() {
					@Override
					public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
						// The map is walked again to turn the spinner position back into a key,
						// which relies on getOptions iterating in the same order as when the list
						// was built. Picking the placeholder at position 0 matches nothing, so the
						// field keeps its previous code and value.
						Map<String, String> options = field.getOptions();

						if (options != null) {
							// position 0 is the "..." placeholder, options start at 1
							int index = 1;
							for (Map.Entry<String, String> option : options.entrySet()) {
								if (position == index) {
									field.setCode(Integer.parseInt(option.getKey()));
									field.setValue(option.getValue());
									return;
								}
								index++;
							}
						}
					}

					@Override
					public void onNothingSelected(AdapterView<?> parent) {

					}
				}
			);
			// The selection is set after the listener is attached, so the listener may fire for
			// this initial position and write the same option back into the field.
			mHolder.mSelect.setSelection(selectedIndex);
		} else if (mFields[position] instanceof MultiselectField) {
			final MultiselectField field = (MultiselectField)mFields[position];

	    	// The field stores the chosen option keys as strings, while the dialog works with
	    	// positions in map order.
	    	List<String> valuesCode = Arrays.asList(field.getValuesCode());
			final ArrayList<String> selectedOptions = new ArrayList<>();
			ArrayList<String> optionsValues = new ArrayList<>();

			// selectedKeys holds map positions as strings, not option keys. The click listener
			// captures it and onSet refills it in place, so the next dialog opens with the latest
			// choice. Example: options {a:X, b:Y, c:Z} with stored codes [c] give selectedKeys
			// ["2"] and the text "Z".
			final ArrayList<String> selectedKeys = new ArrayList<>();

			Map<String, String> fieldOptions = field.getOptions();
			if (fieldOptions != null) {
				int index = 0;
				for (Map.Entry<String, String> option : fieldOptions.entrySet()) {
					if (valuesCode.contains(option.getKey())) {
						selectedKeys.add(Utils.toString(index));
						selectedOptions.add(option.getValue());
					}

					index++;
					optionsValues.add(option.getValue());
				}
			}

			// The chosen labels are joined with commas; with none chosen, "..." is shown, as in
			// the select row.
			String selectedStr;
			if (!selectedOptions.isEmpty()) {
				selectedStr = TextUtils.join(", ", selectedOptions);
			} else {
				selectedStr = "...";
			}

			mHolder.mMultiselect.setText(selectedStr);
			mHolder.mMultiselect.setVisibility(View.VISIBLE);
			mHolder.mMultiselect.setOnClickListener(
    			new View.OnClickListener() {
            		@Override
				    public void onClick(View v) {
						// Any exception raised while building or showing the dialog is passed to
						// Base.reportCrash and does not leave the click handler.
						try {
							MultiselectFragment multiselectFragment = MultiselectFragment
								.newInstance(
									optionsValues.toArray(new String[0]),
									selectedKeys.toArray(new String[0]),
									new MultiselectFragment.OnSetListener() {
										@Override
										public void onSet(Integer[] selected) {
											// The chosen positions are turned back into keys by
											// walking the options in the same order. Then the
											// field's codes, the shared selectedKeys list and the
											// row text are all overwritten. Positions with no
											// matching option are ignored.
											List<Integer> selectedIntList = Arrays.asList(selected);

											selectedKeys.clear();

											ArrayList<String> options = new ArrayList<>();
											ArrayList<String> valuesIds = new ArrayList<>();

											int selIndex = 0;
											for (Map.Entry<String, String> option : field.getOptions().entrySet()) {
												if (selectedIntList.contains(selIndex)) {
													selectedKeys.add(Utils.toString(selIndex));
													valuesIds.add(option.getKey());
													options.add(option.getValue());
												}

												selIndex++;
											}

											field.setValuesCode(valuesIds.toArray(new String[0]));

											String selectedStr;
											if (!options.isEmpty()) {
												selectedStr = TextUtils.join(", ", options);
											} else {
												selectedStr = "...";
											}
											mHolder.mMultiselect.setText(selectedStr);
										}
									}
								);
							multiselectFragment.show(
								activity.getFragmentManager(),
								"multiselect"
							);
						} catch (Exception e) {
							Base.reportCrash(e);
						}
				    }
				}
			);

		} else if (mFields[position] instanceof TextField) {
			final TextField field = (TextField) mFields[position];

			// The previous watcher is removed before setText. Otherwise, on a recycled holder,
			// setText would fire the old watcher and write this field's text into the field bound
			// before.
			if (mHolder.mTextWatcher != null) {
				mHolder.mText.removeTextChangedListener(mHolder.mTextWatcher);
			}
			mHolder.mText.setText(field.getValue());
			mHolder.mText.setVisibility(View.VISIBLE);
			// The new watcher is stored on the holder so that the next bind can remove it. Each
			// change writes the whole current text into the field.
			mHolder.mText.addTextChangedListener(mHolder.mTextWatcher = new TextWatcher() {
				@Override
				public void beforeTextChanged(CharSequence s, int start, int count, int after) {

				}

				@Override
				public void onTextChanged(CharSequence s, int start, int before, int count) {
					field.setValue(s.toString());
				}

				@Override
				public void afterTextChanged(Editable s) {

				}
			});

		} else if (mFields[position] instanceof TextareaField) {
			final TextareaField field = (TextareaField)mFields[position];

			// Same recycling handling as the single-line text row, using a separate watcher slot.
			if (mHolder.mTextareaWatcher != null) {
				mHolder.mTextarea.removeTextChangedListener(mHolder.mTextareaWatcher);
			}
			mHolder.mTextarea.setText(field.getValue());
			mHolder.mTextarea.setVisibility(View.VISIBLE);
			mHolder.mTextarea.addTextChangedListener(mHolder.mTextareaWatcher = new TextWatcher() {
				@Override
				public void beforeTextChanged(CharSequence s, int start, int count, int after) {

				}

				@Override
				public void onTextChanged(CharSequence s, int start, int before, int count) {
					field.setValue(s.toString());
				}

				@Override
				public void afterTextChanged(Editable s) {

				}
			});

		} else if (mFields[position] instanceof CheckboxField) {
			final CheckboxField field = (CheckboxField)mFields[position];

			// The listener is cleared first so that setChecked cannot write this field's value
			// into the previously bound field through the old listener.
			mHolder.mCheckbox.setOnCheckedChangeListener(null);
			mHolder.mCheckbox.setChecked(field.getValue());
			mHolder.mCheckbox.setVisibility(View.VISIBLE);
			mHolder.mCheckbox.setOnCheckedChangeListener(
				new CompoundButton.OnCheckedChangeListener() {
					@Override
					public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
						field.setValue(isChecked);
					}
				}
			);
		}

		// Every field row is given full width and wrapped height on each bind.
		mHolder.mLayout.setLayoutParams(
			new LinearLayout.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.WRAP_CONTENT
			)
		);
	}

	@Override
	public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

		View v;
		switch(viewType) {
			// Each view type maps to its own layout and holder class, and each holder's
			// constructor looks up the views it needs.
			case TYPE_SECTION: {
				v = LayoutInflater.from(parent.getContext()).inflate(R.layout.edit_section, parent, false);
				return new SectionViewHolder(v);
			}
			case TYPE_FIELD: {
				v = LayoutInflater.from(parent.getContext()).inflate(R.layout.edit_field, parent, false);
				return new FieldViewHolder(v);
			}
			case TYPE_SAVE: {
				v = LayoutInflater.from(parent.getContext()).inflate(R.layout.edit_save, parent, false);
				return new SaveViewHolder(v);
			}
		}

		return null;
	}
}
