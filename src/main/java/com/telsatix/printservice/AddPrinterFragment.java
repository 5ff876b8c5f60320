/*
 * Screen for typing a print server address by hand. onAttach runs before onCreateView, so the host
 * activity, its result callback and the remove_ad flag are ready when the view is built. Tapping
 * the add button stores a non-empty address through PrintersSharedPreference, hides the keyboard
 * and tells the host, which in AddPrinterActivity sets RESULT_OK and finishes. The help link opens
 * the same help dialog that AddPrinterActivity shows on first start.
 */
package com.telsatix.printservice;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.SpannableString;
import android.text.method.LinkMovementMethod;
import android.text.style.UnderlineSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.dalvevan.printservice.R;

public class AddPrinterFragment extends Fragment {
    public static final String ITEM_TAG = "add_printer";
    /**
     * Set in onAttach; both click listeners return early while it is still null.
     */
    private Activity mActivity = null;
    /**
     * Stays null if the host does not implement OnAddPrinterResult; the address is then saved but
     * the host is not told.
     */
    private OnAddPrinterResult mCallback = null;
    private boolean mRemoveAd;

    public AddPrinterFragment() {
        // Required empty public constructor
    }

    public interface OnAddPrinterResult {
        void onAddPrinterResult();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        setHasOptionsMenu(true);
        final View view = inflater.inflate(R.layout.fragment_add_printer, container, false);

        AdView mAdView = view.findViewById(R.id.adView);
        // Read in onAttach from the default shared preferences; when true the banner is hidden and
        // no ad request is made.
        if (mRemoveAd) {
            mAdView.setVisibility(View.GONE);
        } else {
            AdRequest adRequest = new AdRequest.Builder().build();
            mAdView.loadAd(adRequest);
        }

        final TextView downloadServer = view.findViewById(R.id.downloadServer);
        // Makes links inside this text react to taps.
        downloadServer.setMovementMethod(LinkMovementMethod.getInstance());

        Button addPrinterButton = view.findViewById(R.id.buttonAddPrinter);
        addPrinterButton.setOnClickListener(v -> {
            if (mActivity == null) return;
            final EditText editTextAddress = view.findViewById(R.id.editTextAddress);
            String address = String.valueOf(editTextAddress.getText());
            // Only an exactly empty string is rejected; the text is not trimmed, so blanks alone
            // count as an address.
            if (!address.equals("")) {
                PrintersSharedPreference mSharedPreference = new PrintersSharedPreference(mActivity);
                mSharedPreference.addAddress(address);
                hideKeyboard(mActivity);
                if (mCallback != null)
                    mCallback.onAddPrinterResult();
            } else {
                editTextAddress.setError(getString(R.string.null_address_error_message));
            }
        });

        TextView helpTextView = view.findViewById(R.id.helpTextView);
        String helpTextViewText = getString(R.string.need_help);
        SpannableString content = new SpannableString(helpTextViewText);
        // The underline covers the whole string, and the link colour set below makes the plain
        // text look like a link while taps go to the click listener.
        content.setSpan(new UnderlineSpan(), 0, helpTextViewText.length(), 0);
        helpTextView.setText(content);
        int colour = helpTextView.getLinkTextColors().getDefaultColor();
        helpTextView.setTextColor(colour);
        helpTextView.setOnClickListener(v -> {
            if (mActivity == null) return;
            SettingsActivity.showHelpDialog(mActivity);
        });

        return view;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The host must be a FragmentActivity, or this cast throws ClassCastException.
        mActivity = (FragmentActivity) context;
        if (context instanceof OnAddPrinterResult)
            mCallback = (OnAddPrinterResult) context;
        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(context);
        mRemoveAd = sharedPref.getBoolean("remove_ad", false);
    }

    /**
     * Does nothing when no view has focus, since the window token is taken from the focused view.
     */
    public static void hideKeyboard(Activity activity) {
        InputMethodManager imm = (InputMethodManager) activity.getSystemService(
                Context.INPUT_METHOD_SERVICE);
        //Find the currently focused view, so we can grab the correct window token from it.
        View view = activity.getCurrentFocus();
        if (view != null && imm != null) {
            imm.hideSoftInputFromWindow(view.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
        }
    }
}
