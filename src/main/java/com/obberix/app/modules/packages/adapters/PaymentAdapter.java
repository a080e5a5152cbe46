package com.obberix.app.modules.packages.adapters;

import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.obberix.app.modules.packages.PaymentActivity;
import com.obberix.app.modules.packages.R;
import com.obberix.app.modules.services.models.Service;
import com.obberix.app.modules.services.models.TemplateParameter;
import com.obberix.application.models.Settings;
import com.obberix.application.util.Utils;

import com.google.gson.internal.LinkedTreeMap;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Map;

/**
 * Rows sit at fixed positions: 0 is the account, 1 is the package name, 2 to n+1 hold one row per
 * service, n+2 is the cost and n+3 is submit, where n is the number of services. With 3 services,
 * 5 is the cost row, 6 is submit and there are 7 rows.
 */
public class PaymentAdapter extends RecyclerView.Adapter<PaymentAdapter.ViewHolder>
{
	// declare account
	private Double account;
	// declare activity
	private PaymentActivity mActivity;
	/**
	 * These values must match the case labels in onCreateViewHolder, where 4 falls through to the
	 * default submit row.
	 */
	final private int TYPE_ACCOUNT = 0;
	final private int TYPE_NAME = 1;
	final private int TYPE_SERVICES = 2;
	final private int TYPE_COST = 3;
	final private int TYPE_SUBMIT = 4;
	// declare package
	private com.obberix.app.modules.packages.models.Package mPackage = null;
	// declare array for services
	private ArrayList<Service> mServices = new ArrayList<Service>();

	/**
	 * A null account shows "..." until setAccount supplies a value.
	 */
	public PaymentAdapter(PaymentActivity activity, Double account)
	{
		this.mActivity = activity;
		this.account = account;
	}
	/**
	 * @return Integer
	 */
	@Override
	public int getItemViewType(int pos)
	{
		// if this is account
		if(this.isAccount(pos))
		{
			return this.TYPE_ACCOUNT;
		}
		// if this is name
		if(this.isName(pos))
		{
			return this.TYPE_NAME;
		}
		// if this is services
		if(this.isServices(pos))
		{
			return this.TYPE_SERVICES;
		}
		// if this is cost
		if(this.isCost(pos))
		{
			return this.TYPE_COST;
		}
		// if this is submit
		if(this.isSubmit(pos))
		{
			return this.TYPE_SUBMIT;
		}
		// default
		return this.TYPE_ACCOUNT;
	}
	/**
	 * @return Integer
	 */
	@Override
	public int getItemCount()
	{
		// Only the account row is shown until a package is set.
		if(this.mPackage == null)
		{
			return 1;
		}
		// Four fixed rows plus one per service.
		return (this.mServices.size() + 4);
	}
	/**
	 * @return boolean
	 */
	public boolean isAccount(int pos)
	{
		return (pos == 0);
	}
	/**
	 * @return boolean
	 */
	public boolean isName(int pos)
	{
		return (pos == 1);
	}
	/**
	 * @return boolean
	 */
	public boolean isCost(int pos)
	{
		// if this is cost - it follows the services
		return (pos == (this.mServices.size() + 2));
	}
	/**
	 * @return boolean
	 */
	public boolean isServices(int pos)
	{
		// if this is services
		return (pos > 1 && pos < (this.mServices.size() + 2));
	}
	/**
	 * @return boolean
	 */
	public boolean isSubmit(int pos)
	{
		// if this is submit
		return (pos == (this.mServices.size() + 3));
	}
	/**
	 * Drops the package and its services without notifying the list.
	 */
	public void clearData()
	{
		// destroy
		this.mPackage = null;
		// clear
		this.mServices.clear();
	}
	/**
	 * @param account
	 */
	public void setAccount(Double account)
	{
		// set account
		this.account = account;
		// notify
		this.notifyDataSetChanged();
	}
	/**
	 * @param pack
	 */
	public void setPackage(com.obberix.app.modules.packages.models.Package pack)
	{
		// set package
		this.mPackage = pack;
		// add services
		Collections.addAll(this.mServices, this.mPackage.getServices());
		// notify data set change
		this.notifyDataSetChanged();
	}
	/**
	 * @param holder
	 * @param i
	 */
	@Override
	public void onBindViewHolder(ViewHolder holder, int i)
	{
		// if this is account's view
		if(this.isAccount(i))
		{
			// convert to account view
			AccountViewHolder viewHolder = (AccountViewHolder)holder;
			// declare currency
			Map<String, Object> currency = null;
			// get settings
			Map<String, Object> properties = Settings.getInstance().getProperties();
			// if exist
			if(properties.containsKey("currency") && properties.get("currency") instanceof LinkedTreeMap)
			{
				// If the "currency" setting cannot be cast to a map, the amount is shown with no
				// prefix.
				try
				{
					// set currency
					currency = (Map<String, Object>)properties.get("currency");
				}
				catch(Exception ex)
				{
					// set currency
					currency = null;
				}
			}
			// if account exist
			if(this.account != null)
			{
				// Trailing zeros after the point are stripped, so "12.0" and "12.00" become "12";
				// "12.50" has a nonzero digit and stays unchanged.
				String value = Utils.toString(this.account).replaceAll("\\.0*$", "");
				// add currency
				if(currency != null && currency.containsKey("abbr"))
				{
					// The abbreviation goes in front of the amount, so "abbr" plus "12" gives
					// "abbr12".
					value = Utils.toString(currency.get("abbr")) + value;
				}
				// set value
				viewHolder.mAccount.setText(value);
			}
			else
			{
				// Placeholder shown while the balance is null.
				viewHolder.mAccount.setText("...");
			}
			// set params
			viewHolder.mLayout.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
		}
		else
		// if this is name
		if(this.isName(i))
		{
			// convert to name view
			NameViewHolder viewHolder = (NameViewHolder)holder;
			// set package's name
			viewHolder.mName.setText(this.mPackage.getName());
			// set params
			viewHolder.mLayout.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
		}
		else
		// if this field is services field
		if(this.isServices(i))
		{
			// convert to service view
			ServicesViewHolder viewHolder = (ServicesViewHolder)holder;
			// get service
			Service service = this.mServices.get((i - 2));
			// set service's fullname
			viewHolder.mName.setText(service.getName());
			// get admin parameters
			TemplateParameter[] params = service.getTemplate().getAdminData();
			// create parameter list
			ArrayList<String> param_list = new ArrayList<String>();
			// if parameters exist
			if(params.length > 0)
			{
				// iterate parameters
				for(TemplateParameter param : params)
				{
					// get parameter
					param_list.add(param.getName() + ": " + param.getValue().toString());
				}
				// set hint
				viewHolder.mOptions.setText(TextUtils.join(", ", param_list));
				// show hint
				viewHolder.mOptions.setVisibility(View.VISIBLE);
			}
			else
			{
				// hide hint
				viewHolder.mOptions.setVisibility(View.GONE);
			}
			// set params
			viewHolder.mLayout.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
		}
		else
		// if this field is total field
		if(this.isCost(i))
		{
			// convert to total view
			CostViewHolder viewHolder = (CostViewHolder)holder;
			// declare currency
			Map<String, Object> currency = null;
			// get settings
			Map<String, Object> properties = Settings.getInstance().getProperties();
			// if exist
			if(properties.containsKey("currency") && properties.get("currency") instanceof LinkedTreeMap)
			{
				// set currency
				currency = (Map<String, Object>)properties.get("currency");
			}
			// declare total
			float total = 0;
			// get package 's services and calculate total value
			for(Service service : this.mPackage.getServices())
			{
				// add price to total value
				total += service.getPrice();
			}
			// declare currency abbreviation
			String abbr = (currency != null ? Utils.toString(currency.get("abbr")) : "");
			// declare full cost of services
			String full = abbr + Utils.toString(Float.valueOf(total));
			// declare package price
			String office = abbr + Utils.toString(Float.valueOf(this.mPackage.getPrice()));
			// set full cost
			viewHolder.mFull.setText(full);
			// set package price
			viewHolder.mValue.setText(office);
			// set params
			viewHolder.mLayout.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
		}
		else
		// if this field is submit field
		if(this.isSubmit(i))
		{
			// convert to submit view
			SubmitViewHolder viewHolder = (SubmitViewHolder)holder;
			// add event listener
			viewHolder.mSubmit.setOnClickListener(new View.OnClickListener() {
				// The package gid is read when the button is clicked, not when the row is bound.
				@Override
				public void onClick(View v)
				{
					// payment package
					PaymentAdapter.this.mActivity.paymentPackage(PaymentAdapter.this.mPackage.getGid());
				}
            });
			// set params
			viewHolder.mLayout.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
		}
	}
	/**
	 * @param parent
	 * @param viewType
	 * @return ViewHolder
	 */
	@Override
	public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType)
	{
		// switch view type
		switch(viewType)
		{
			// Each created holder must be the subclass onBindViewHolder casts to for that
			// position; a mismatch throws ClassCastException.
			case 0:				return new AccountViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.packages_account_item, parent, false));
			case 1:				return new NameViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.package_name, parent, false));
			case 2:				return new ServicesViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.package_services, parent, false));
			case 3:				return new CostViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.package_form, parent, false));
			default:			return new SubmitViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.service_submit, parent, false));
		}
	}
	/**
	 * Common base type that lets one adapter create a different holder class for each row kind.
	 */
	public static class ViewHolder extends RecyclerView.ViewHolder
	{
		ViewHolder(View v)
		{
			super(v);
		}
	}
	/**
	 * Each row layout needs a LinearLayout with id "layout"; binding resets it to full width and
	 * content height.
	 */
	public static class SubmitViewHolder extends ViewHolder
	{
		// declare button
		Button mSubmit;
		LinearLayout mLayout;

		SubmitViewHolder(View v)
		{
			super(v);
			// get element
			this.mSubmit = (Button) v.findViewById(R.id.write_off);
			// get element
			this.mLayout = (LinearLayout) v.findViewById(R.id.layout);
		}
	}
	/**
	 * mFull shows the float sum of the service prices (10 + 5.5 gives 15.5), and mValue shows the
	 * package's own price.
	 */
	public static class CostViewHolder extends ViewHolder
	{
		// declare text view
		TextView mFull;
		TextView mValue;
		private LinearLayout mLayout;

		CostViewHolder(View v)
		{
			super(v);
			// declare view
			this.mFull = (TextView) v.findViewById(R.id.full);
			this.mValue = (TextView) v.findViewById(R.id.value);
			// get element
			this.mLayout = (LinearLayout) v.findViewById(R.id.layout);
		}
	}
	/**
	 * mOptions lists the admin parameters as "name: value" pairs joined by ", " and is hidden when
	 * there are none.
	 */
	public static class ServicesViewHolder extends ViewHolder
	{
		// declare text view
		private TextView mName;
		private TextView mOptions;
		private LinearLayout mLayout;

		ServicesViewHolder(View v)
		{
			super(v);
			// declare view
			this.mName = (TextView)v.findViewById(R.id.name);
			this.mOptions = (TextView)v.findViewById(R.id.options);
			// get element
			this.mLayout = (LinearLayout) v.findViewById(R.id.layout);
		}
	}
	public static class NameViewHolder extends ViewHolder
	{
		// declare text view
		private TextView mName;
		private LinearLayout mLayout;

		NameViewHolder(View v)
		{
			super(v);
			// declare view
			this.mName = (TextView)v.findViewById(R.id.name);
			// get element
			this.mLayout = (LinearLayout) v.findViewById(R.id.layout);
		}
	}
	public static class AccountViewHolder extends ViewHolder
	{
		// declare text view
		private TextView mAccount;
		private LinearLayout mLayout;

		AccountViewHolder(View v)
		{
			super(v);
			// declare view
			this.mAccount = (TextView)v.findViewById(R.id.account);
			// declare layout
			this.mLayout = (LinearLayout) v.findViewById(R.id.layout);
		}
	}
}
