/*
 * Lists settings entries and maps each tapped row to the screen it opens. The row index decides
 * the target, shifted by one when the "users" module is active so that an extra profile row comes
 * first. Entries are only appended through setData and are shown in the order given.
 */
package com.obberix.app.adapters;

import android.annotation.SuppressLint;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.obberix.app.R;
import com.obberix.application.Base;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class SettingsAdapter extends RecyclerView.Adapter<SettingsAdapter.ViewHolder> {
	private ArrayList<String> mDataset = new ArrayList<>();

	public void clearData() {
		this.mDataset.clear();
	}

	@Override
	public int getItemCount() {
		return this.mDataset.size();
	}

	@Override
	public int getItemViewType(int position) {
		// Every row uses the same layout, so one view type is enough.
		return 0;
	}

	public void setData(String[] settings) {
		// Adds to any entries already present, so clearData must come first to avoid duplicate
		// rows.
		this.mDataset.addAll(Arrays.asList(settings));
		notifyDataSetChanged();
	}

	@Override
	public void onBindViewHolder(ViewHolder viewHolder, @SuppressLint("RecyclerView") final int position) {
		// The position is captured once at bind time and used by the click handler below.
		final int hPosition = viewHolder.getAdapterPosition();
		viewHolder.mNameView.setText(this.mDataset.get(hPosition));

		viewHolder.mCardView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				int moduleId = hPosition;

				// With the users module active, the first row is the profile entry
				List<String> modules = Arrays.asList(Base.getActiveModules());
				if (modules.contains("users"))
					moduleId--;

				// With users active, row 3 becomes 2 and opens LanguageActivity; without users,
				// row 0 opens ChangeEmailActivity. A value above 5 matches no case and the tap
				// does nothing.
				switch (moduleId) {
					case -1:
						Base.getInstance().startModuleActivity("users", "MyProfileActivity");
						break;
					case 0:
						Base.getInstance().startModuleActivity("users", "ChangeEmailActivity");
						break;
					case 1:
						Base.getInstance().startModuleActivity("users", "ChangePasswordActivity");
						break;
					case 2:
						Base.getInstance().startApplicationActivity("LanguageActivity");
						break;
					case 3:
						Base.getInstance().startModuleActivity("users", "SendTicketActivity");
						break;
					case 4:
						Base.getInstance().startApplicationActivity("PushNotificationsActivity");
						break;
					case 5:
						Base.getInstance().startModuleActivity("users", "LogoutActivity");
						break;
					default:
						break;
				}
			}
		});

		// Resets the row to full width and content height every time it is bound.
		viewHolder.mLayout.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
	}

	@Override
	public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
		View v;

		// API 21 and above use settings_item; older devices use settings_item_kitkat.
		if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP)
			v = LayoutInflater.from(parent.getContext()).inflate(R.layout.settings_item, parent, false);
		else
			v = LayoutInflater.from(parent.getContext()).inflate(R.layout.settings_item_kitkat, parent, false);

		return new ViewHolder(v);
	}

	public static class ViewHolder extends RecyclerView.ViewHolder {
		private TextView mNameView;
		private RelativeLayout mCardView;
		private LinearLayout mLayout;

		ViewHolder(View v) {
			super(v);
			mNameView = v.findViewById(R.id.name);
			mCardView = v.findViewById(R.id.settings_box);
			mLayout = v.findViewById(R.id.layout);
		}
	}
}
