/*
 * Shows the server list fragment and a menu entry that opens AddPrinterActivity. When that
 * activity returns RESULT_OK, discovery is run again in the fragment so the new printer appears.
 */
package com.dalvevan.printservice;

import android.content.Intent;
import android.os.Bundle;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import android.view.Menu;
import android.view.MenuItem;

import com.telsatix.printservice.AddPrinterActivity;

public class ManagePrintersActivity extends FragmentActivity
{
	private final static int REQUEST_ADD_PINTER = 1;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_manage_printers);

		FragmentManager fm = getSupportFragmentManager();
		FragmentTransaction ft = fm.beginTransaction();
		// The tag "printers_list" must match the lookup in onActivityResult, which finds the
		// fragment by it.
		ft.replace(R.id.content_frame, new ManageServersFragment(), "printers_list");
		ft.commit();

	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		getMenuInflater().inflate(R.menu.manage_main_menu, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		boolean rc;
		switch (item.getItemId()) {
		case R.id.addPrinter:
			Intent intent = new Intent(ManagePrintersActivity.this, AddPrinterActivity.class);
			// The request code marks the result that onActivityResult reacts to.
			startActivityForResult(intent, REQUEST_ADD_PINTER);
			rc = true;
			break;
		default:
			rc = super.onOptionsItemSelected(item);
			break;
		}
		return rc;
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent intent)
	{
		if (requestCode == REQUEST_ADD_PINTER) {
			if (resultCode == RESULT_OK) {
				FragmentManager fm = getSupportFragmentManager();
				ManageServersFragment fragment = (ManageServersFragment)fm.findFragmentByTag("printers_list");
				// The fragment may not be attached when the result arrives, in which case nothing
				// is refreshed.
				if (fragment != null) {
					fragment.discovery();
				}
			}
		}
	}
}
