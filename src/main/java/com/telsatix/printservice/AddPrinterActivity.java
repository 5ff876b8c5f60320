package com.telsatix.printservice;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.dalvevan.printservice.R;

/**
 * Hosts AddPrinterFragment. The fragment casts this activity to OnAddPrinterResult in onAttach, so
 * removing the interface would stop the screen from closing after a save.
 */
public class AddPrinterActivity extends BaseActivity implements AddPrinterFragment.OnAddPrinterResult {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        SharedPreferences sharedPref = getSharedPreferences("preference", Context.MODE_PRIVATE);

        // AppUtils.checkUpdate also reads the "help_is_shown" flag in the "preference" file, so
        // setting it here decides whether the update prompt can appear on later launches.
        boolean isDialogShown = sharedPref.getBoolean("help_is_shown", false);
        if (!isDialogShown) {
            SettingsActivity.showHelpDialog(this);

            //show dialog only once
            SharedPreferences.Editor editor = sharedPref.edit();
            editor.putBoolean("help_is_shown", true);
            editor.apply();
        }

        setContentView(R.layout.activity_manage_printers);
        // After a rotation or a restore the fragment manager brings back the fragment with the typed
        // address, so a new one is added only on the first start.
        if (savedInstanceState != null) return;

        FragmentManager fragmentManager = getSupportFragmentManager();
        FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
        Fragment fragment = new AddPrinterFragment();
        fragmentTransaction.replace(R.id.content_frame, fragment, AddPrinterFragment.ITEM_TAG);
        fragmentTransaction.commit();
    }


    @Override
    public void onAddPrinterResult() {
        // RESULT_OK tells the caller that an address was saved.
        setResult(RESULT_OK);
        finish();
    }
}
