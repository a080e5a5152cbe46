package com.obberix.app.modules.packages;

import android.content.Intent;
import android.os.Bundle;

import androidx.appcompat.app.ActionBar;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.obberix.app.modules.packages.adapters.PaymentAdapter;
import com.obberix.app.modules.packages.api.PackagesApiClient;
import com.obberix.app.modules.packages.handlers.PackagesResponseHandler;
import com.obberix.app.modules.users.models.AuthUser;
import com.obberix.application.Base;
import com.obberix.application.BaseActivity;
import com.obberix.application.models.LanguagePages;

import java.lang.reflect.InvocationTargetException;
import java.util.Arrays;
import java.util.Observable;
import java.util.Observer;

/**
 * Payment screen for one package. It observes the signed-in user so the balance row is refreshed
 * when that user changes.
 */
public class PaymentActivity extends BaseActivity implements Observer
{
	// declare adapter
	private PaymentAdapter adapter = new PaymentAdapter(this, this.getAccount());
	// declare recyclerview
	private RecyclerView mPaymentForm;
	/**
	 * @param package_gid
	 */
	private void populateData(String package_gid)
	{
		// turn on progressbar
		this.showProgress(true);
		// get package
		PackagesApiClient.getInstance().getPackage(package_gid, new PackagesResponseHandler() {
			// The adapter appends the package's services to its list and redraws, so the row count
			// grows from 4 to 4 plus the number of services.
			@Override
			public void onSuccess(com.obberix.app.modules.packages.models.Package pack)
			{
				// turn off progressbar
				PaymentActivity.this.showProgress(false);
				// add package
				PaymentActivity.this.adapter.setPackage(pack);
			}

			@Override
			public void onFailure(String[] errors)
			{
				// turn off progressbar
				PaymentActivity.this.showProgress(false);
				// show errors
				PaymentActivity.this.showMessages(errors);
			}
		});
	}
	/**
	 * @return integer
	 */
	@Override
	public int getActivityLayout()
	{
		return R.layout.content_payment;
	}
	/**
	 * @param savedState
	 */
	@Override
	protected void onCreate(Bundle savedState)
	{
		super.onCreate(savedState);
		// if user is not logged in - exit
		if(this.checkUserLogin(true) == false)
		{
			// If the login check fails, nothing below runs: no observer is registered and no list
			// is set up.
			return;
		}
		// observerable
		AuthUser.getInstance().load().addObserver(this);
		// get recyclerview
		this.mPaymentForm = (RecyclerView)findViewById(R.id.payment_form);
		this.mPaymentForm.setHasFixedSize(true);
		this.mPaymentForm.setAdapter(this.adapter);
		// set view holder
		this.setRecyclerViewLayout();
		// get intent
		Intent intent = getIntent();
		// get parameter
		String gid = intent.getStringExtra("package_gid");
		// if exist
		if(gid != null && !gid.isEmpty())
		{
			// Only a non-empty "package_gid" extra loads a package; a missing or empty one opens
			// the main screen instead.
			this.populateData(gid);
		}
		else
		{
			Base.getInstance().startApplicationActivity("MainActivity");
		}
	}
	@Override
	public void onDestroy()
	{
		// stop observing the user
		AuthUser.getInstance().deleteObserver(this);
		// clear data
		this.adapter.clearData();
		super.onDestroy();
		// on destroy
		this.getDelegate().onDestroy();
	}
	/**
	 * @param package_gid
	 */
	public void paymentPackage(String package_gid)
	{
		// turn on progressbar
		this.showProgress(true);
		// payment package
		PackagesApiClient.getInstance().payment(package_gid, new PackagesResponseHandler() {
			// Server messages are shown before the main screen is opened.
			@Override
			public void onSuccess(String[] response)
			{
				// turn off progressbar
				PaymentActivity.this.showProgress(false);
				// show response
				PaymentActivity.this.showMessages(response);
				// redirect to home
				Base.getInstance().startApplicationActivity("MainActivity");
			}

			@Override
			public void onFailure(String[] errors)
			{
				// turn off progressbar
				PaymentActivity.this.showProgress(false);
				// show errors
				PaymentActivity.this.showMessages(errors);
			}
		});
	}
	/**
	 * @return Double
	 */
	public Double getAccount()
	{
		// if user's payment module is not active
		if(Arrays.asList(Base.getActiveModules()).contains("users_payments") == false)
		{
			// Null means the balance is unknown; the adapter then shows "..." in the account row.
			return null;
		}
		// The account class is looked up by name at runtime, so this module needs no compile-time
		// reference to the users_payments module.
		try
		{
			// get class file
			String path = Base.getInstance().getApplicationPackageName() + ".modules.users_payments.models.Account";
			// getValue is invoked with a null receiver, so it must be static and return a Double.
			// Any other return type throws ClassCastException, which these catches do not cover.
			Class<?> clazz = Class.forName(path);
			// get method
			java.lang.reflect.Method method = clazz.getDeclaredMethod("getValue");
			// run method and return property
			return (Double) method.invoke(null);
		}
		catch(ClassNotFoundException ex)
		{
			Base.reportCrash(ex);
		}
		catch(NoSuchMethodException ex)
		{
			Base.reportCrash(ex);
		}
		catch(IllegalAccessException ex)
		{
			Base.reportCrash(ex);
		}
		catch(InvocationTargetException ex)
		{
			Base.reportCrash(ex);
		}
		return null;
	}
	/**
	 * @return LanguagePages
	 */
	@Override
	protected LanguagePages setLanguages()
	{
		LanguagePages languages = super.setLanguages();
		// get title
		ActionBar mActionBar = this.getSupportActionBar();
		// if exist
		if(mActionBar != null)
		{
			mActionBar.setTitle(languages.get("page_payment", this.getTitle().toString()));
		}
		return languages;
	}
	private void setRecyclerViewLayout()
	{
		// get orietnation
		int orientation = this.getResources().getConfiguration().orientation;
		// set gridlayoutmanager
		final GridLayoutManager manager = new GridLayoutManager(this, 1, GridLayoutManager.VERTICAL, false);
		// configure layout
		this.mPaymentForm.setLayoutManager(manager);
		// set span size lookup
		manager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
			@Override
			public int getSpanSize(int position)
			{
				// get adapter
				PaymentAdapter adapter = (PaymentAdapter) PaymentActivity.this.mPaymentForm.getAdapter();
				// account, name and submit items occupy the full line - other items occupy one cell
				return ((adapter != null && (adapter.isAccount(position) || adapter.isName(position) || adapter.isSubmit(position))) ? manager.getSpanCount() : 1);
			}
		});
	}

	@Override
	public boolean isBackNavigation()
	{
		return true;
	}

	/**
	 * Called when the observed user changes; it rereads the balance and rebinds every row.
	 */
	@Override
	public void update(Observable observable, Object data)
	{
		// set account count
		this.adapter.setAccount(this.getAccount());
	}
}
