/*
 * Hosts the app's navigation drawer and fragment navigation, and tracks the remove-ad in-app
 * purchase. onCreate builds the toolbar, drawer and NavController, then creates a BillingProcessor
 * whose callbacks all end in updateTextViews. That method stores the purchase state under
 * "remove_ad" in the default preferences, removes the ad view and hides the drawer's remove-ad
 * item. Fragments reach navigation through the two listener interfaces this activity implements:
 * one moves to the add-printer destination and the other pops back to the printer list. A purchase
 * can only start after billing has reported that it is initialized.
 */
package com.telsatix.printservice;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.navigation.NavController;
import androidx.navigation.Navigation;
import androidx.navigation.ui.AppBarConfiguration;
import androidx.navigation.ui.NavigationUI;

import com.anjlab.android.iab.v3.BillingProcessor;
import com.anjlab.android.iab.v3.PurchaseInfo;
import com.google.android.material.navigation.NavigationView;
import com.dalvevan.printservice.R;

public class MainActivity extends AppCompatActivity
        implements ManageServersFragment.OnAddPrinterListener,
        AddPrinterFragment.OnAddPrinterResult {

    private static final String TAG = "MainActivity";
    private DrawerLayout mDrawer;
    private AppBarConfiguration mAppBarConfiguration;
    private NavigationView mNavigationView;
    /**
     * Created at the end of onCreate and released in onDestroy, so it already exists by the time
     * onResume calls updateTextViews.
     */
    private BillingProcessor mBillingProcessor;
    /**
     * Set only in onBillingInitialized, and onRemoveAdClick refuses to start a purchase while it
     * is false.
     */
    private boolean mReadyToPurchase = false;
    private static final String LICENSE_KEY = "YOUR_LICENSE_KEY";
    private static final String MERCHANT_ID = "YOUR_MERCHANT_ID";
    /**
     * Product ID that updateTextViews checks and onRemoveAdClick buys.
     */
    private static final String REMOVE_AD_PURCHASE="com.telsatix.remove_ad";


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // This is written before setContentView, which creates the nav host and its fragments, so
        // anything reading "help_is_shown" from "preference" at startup already sees true.
        SharedPreferences sharedPreferences = getSharedPreferences(SettingsActivity.PREFERENCE_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putBoolean("help_is_shown", true); // hack for don't show help
        editor.apply();

        setContentView(R.layout.activity_main);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        mDrawer = findViewById(R.id.drawer_layout);
        mNavigationView = findViewById(R.id.nav_view);
        mNavigationView = findViewById(R.id.nav_view);
        // Reads the value updateTextViews stored on an earlier run, so a past purchase hides the
        // menu item before billing has reported anything.
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        if(prefs.getBoolean("remove_ad", false))
        {
            Menu menu = mNavigationView.getMenu();
            MenuItem item = menu.findItem(R.id.nav_remove_ad);
            item.setVisible(false);
        }
        // Passing each menu ID as a set of Ids because each
        // menu should be considered as top level destinations.
        mAppBarConfiguration = new AppBarConfiguration.Builder(
                R.id.nav_help, R.id.nav_manage_printers)
                .setDrawerLayout(mDrawer)
                .build();
        // The nav host comes from activity_main, so this lookup has to follow setContentView; the
        // field is used later by onAddPrinterListener and onAddPrinterResult.
        mNavController = Navigation.findNavController(this, R.id.nav_host_fragment);
        NavigationUI.setupActionBarWithNavController(this, mNavController, mAppBarConfiguration);
        NavigationUI.setupWithNavController(mNavigationView, mNavController);
        // Only warns the user; the BillingProcessor below is created either way.
        if (!BillingProcessor.isIabServiceAvailable(this)) {
            showToast("In-app billing service is unavailable, please upgrade Android Market/Play to version >= 3.9.16");
        }
        mBillingProcessor = new BillingProcessor(this, LICENSE_KEY, MERCHANT_ID, new BillingProcessor.IBillingHandler() {
            @Override
            public void onProductPurchased(String productId, PurchaseInfo details) {
                updateTextViews();
            }

            @Override
            public void onBillingError(int errorCode, Throwable error) {
                showToast("onBillingError: " + Integer.toString(errorCode));
            }

            @Override
            public void onBillingInitialized() {
                mReadyToPurchase = true;
                updateTextViews();
            }

            @Override
            public void onPurchaseHistoryRestored() {
                for(String sku : mBillingProcessor.listOwnedProducts())
                    Log.d(TAG, "Owned Managed Product: " + sku);
                for(String sku : mBillingProcessor.listOwnedSubscriptions())
                    Log.d(TAG, "Owned Subscription: " + sku);
                updateTextViews();
            }
        });
    }

    /**
     * Shares the print server URI string through AppUtils and then closes the drawer.
     */
    public void onDownloadServerClick(MenuItem item) {
        AppUtils.shareUrl(this, getString(R.string.print_server_uri));
        mDrawer.closeDrawer(mNavigationView);
    }

    public void onRemoveAdClick(MenuItem item) {
        if (!mReadyToPurchase) {
            showToast("Billing not initialized.");
            return;
        }
        // The outcome comes back through onProductPurchased or onBillingError in the handler set
        // up in onCreate.
        mBillingProcessor.purchase(this, REMOVE_AD_PURCHASE);

    }

    @Override
    public boolean onSupportNavigateUp() {
        NavController navController = Navigation.findNavController(this, R.id.nav_host_fragment);
        // nav_help and nav_manage_printers are top-level, so they show the drawer toggle instead
        // of an up arrow; when navigateUp has nothing to pop it returns false and the default
        // handling runs.
        return NavigationUI.navigateUp(navController, mAppBarConfiguration)
                || super.onSupportNavigateUp();
    }

    private NavController mNavController;

    @Override
    public void onAddPrinterListener() {
       mNavController.navigate(R.id.nav_add_printer);
    }

    @Override
    public void onAddPrinterResult() {
        // Passing false keeps nav_manage_printers itself on the stack and pops everything above
        // it, including the add-printer screen.
        mNavController.popBackStack(R.id.nav_manage_printers,false);
    }

	@Override
    protected void onResume() {
        super.onResume();
		// Runs on every return to the activity, so the ad and the menu item follow the purchase
		// state as the billing library currently reports it.
		updateTextViews();
    }
    @Override
    public void onDestroy() {
        if (mBillingProcessor != null)
            mBillingProcessor.release();

        super.onDestroy();
    }

    /**
     * Writes the current purchase state to "remove_ad", which ManageServersFragment reads in
     * onAttach. A false result is stored too, so ads come back on a later attach if the purchase
     * is no longer reported. When the item is purchased, it also removes the ad view and hides the
     * remove-ad menu item.
     */
    private void updateTextViews()
    {
        boolean remove_ad = mBillingProcessor.isPurchased(REMOVE_AD_PURCHASE);
		SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);
		SharedPreferences.Editor editor = sharedPreferences.edit();
		editor.putBoolean("remove_ad", remove_ad);
		editor.apply();

		if (remove_ad) {
			View view = findViewById(R.id.adView);
			LinearLayout layout = findViewById(R.id.adsContainer);

			// findViewById searches only the current view tree, so when adsContainer is not in it
			// the removal is skipped and only the stored flag takes effect.
			if (layout != null)
				layout.removeView(view);

			Menu menu = mNavigationView.getMenu();
			MenuItem item = menu.findItem(R.id.nav_remove_ad);
			item.setVisible(false);
		}
    }

    private void showToast(String message) {
        Toast.makeText(this, message, Toast.LENGTH_LONG).show();
    }
}
