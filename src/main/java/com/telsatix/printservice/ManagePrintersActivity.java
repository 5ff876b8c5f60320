/*
 * Hosts ManageServersFragment in a standalone activity and handles adding a printer through a
 * separate activity. The fragment is placed under ITEM_TAG so it can be found again. Its add
 * request starts AddPrinterActivity for a result, and a RESULT_OK reply makes the fragment run
 * discovery again so the new entry appears.
 */
package com.telsatix.printservice;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.dalvevan.printservice.R;

public class ManagePrintersActivity extends BaseActivity implements ManageServersFragment.OnAddPrinterListener {

    private static final int REQUEST_ADD_PINTER = 1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_manage_printers);

        FragmentManager fragmentManager = getSupportFragmentManager();
        FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();

        ManageServersFragment managePrintersFragment = new ManageServersFragment();
        // The tag is the key onActivityResult uses to find this fragment again.
        fragmentTransaction.replace(R.id.content_frame, managePrintersFragment, ManageServersFragment.ITEM_TAG);
        fragmentTransaction.commit();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Other request codes and cancelled results leave the list as it is.
        if (requestCode == REQUEST_ADD_PINTER) {
            if (resultCode == Activity.RESULT_OK) {

                ManageServersFragment managePrintersfragment = (ManageServersFragment) getSupportFragmentManager().findFragmentByTag(ManageServersFragment.ITEM_TAG);
                // The fragment may not be attached under the tag, so the refresh is skipped rather
                // than failing.
                if (managePrintersfragment != null) {
                    managePrintersfragment.discovery();
                }
            }
        }
    }

    @Override
    public void onAddPrinterListener() {
        Intent intent = new Intent(this, AddPrinterActivity.class);
        startActivityForResult(intent, REQUEST_ADD_PINTER);
    }
}
