package com.obberix.app.modules.users.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.obberix.app.modules.users.R;
import com.obberix.application.fieldeditor.BaseField;

import java.util.ArrayList;

/**
 * Read-only list adapter with one profile_field row per field, showing the field's name and its
 * value as text.
 */
public class FieldAdapter extends ArrayAdapter<BaseField> {
	public FieldAdapter(Context context, ArrayList<BaseField> fields) {
		// Layout id 0 because getView inflates its own row layout.
		super(context, 0, fields);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// Get the data item for this position
		BaseField field = getItem(position);
		// Check if an existing view is being reused, otherwise inflate the view
		if (convertView == null) {
			convertView = LayoutInflater.from(getContext()).inflate(R.layout.profile_field, parent, false);
		}
		// Lookup view for data population
		TextView tvName = convertView.findViewById(R.id.tv_name);
		TextView tvValue = convertView.findViewById(R.id.tv_value);
		// Populate the data into the template view using the data object
		tvName.setText(field.getName());
		tvValue.setText(field.getStringValue());
		// Return the completed view to render on screen
		return convertView;
	}
}
