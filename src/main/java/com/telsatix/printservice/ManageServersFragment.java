/*
 * Lists the print servers and printers that a DiscoveryTask finds and lets the user enable,
 * disable or delete them. discovery clears the list, cancels any earlier task and starts a new one
 * on the thread pool. ProgressListener appends one row per server followed by one row per printer,
 * and discoveryComplite ends the busy state. mDiscovering drives the progress bar and the update
 * menu item, and blocks a second refresh while a scan runs. Enable changes and deletions are saved
 * through PrintersSharedPreference, and adding a printer is handed to the host activity when it
 * implements OnAddPrinterListener.
 */
package com.telsatix.printservice;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.SpannableString;
import android.text.method.LinkMovementMethod;
import android.text.style.UnderlineSpan;
import android.util.Log;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.dalvevan.printservice.R;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class ManageServersFragment extends Fragment  {

    public static final String ITEM_TAG = "printers_list";

    private static final String TAG = "ManageServersFragment";

    private PrintersSharedPreference mSharedPreference;
    private ProgressBar mProgressBar;
    private View mEmptyView;

    /**
     * True from discovery until the task's onPostExecute reaches discoveryComplite; while true the
     * update item is hidden and the refresh actions do nothing.
     */
    private boolean mDiscovering;
    private ServerListAdapter mListAdapter;
    private MenuItem mUpdateButton;
    /**
     * Only the most recent task is kept, and only that one is cancelled on a new discovery or on
     * destroy.
     */
    private DiscoveryTask mDiscoveryTask;
    /**
     * Set in onAttach only when the host implements the interface; otherwise it stays null and the
     * add item only falls through to the default handling.
     */
    private OnAddPrinterListener mCallback;
    /**
     * Read in onAttach, which runs before onCreateView decides whether to hide the ad or load it.
     */
    private boolean mRemoveAd;

    /**
     * Mandatory empty constructor for the fragment manager to instantiate the
     * fragment (e.g. upon screen orientation changes).
     */
    public ManageServersFragment() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle saveInstanceState) {

        // Makes onCreateOptionsMenu run, which supplies the update and add-printer items.
        setHasOptionsMenu(true);

        View rootView = inflater.inflate(R.layout.fragment_manage_printers, container, false);
        AdView mAdView = rootView.findViewById(R.id.adView);
        if  (mRemoveAd) {
            mAdView.setVisibility(View.GONE);
        } else {
            AdRequest adRequest = new AdRequest.Builder()
                    .build();

            mAdView.loadAd(adRequest);
        }
        mSharedPreference = new PrintersSharedPreference(getActivity());

        ListView lv = rootView.findViewById(R.id.list);
        mEmptyView = rootView.findViewById(android.R.id.empty);
        mProgressBar = rootView.findViewById(R.id.progress);
        // The adapter starts from an empty list that it shares with its base class; rows are only
        // added by ProgressListener.
        mListAdapter = new ServerListAdapter(getActivity(), new ArrayList<>());
        lv.setAdapter(mListAdapter);
        // This list is the only view registered, which is what lets onCreateContextMenu and
        // onContextItemSelected cast the menu info to AdapterContextMenuInfo.
        registerForContextMenu(lv);

        TextView txtInstall = rootView.findViewById(R.id.downloadServer);
        txtInstall.setMovementMethod(LinkMovementMethod.getInstance());
        TextView helpTextView = rootView.findViewById(R.id.helpTextView);
        String text = getString(R.string.need_help);
        SpannableString ss = new SpannableString(text);
        UnderlineSpan us = new UnderlineSpan();
        // Underlines the whole string, from index 0 to its length, and the link color makes it
        // look like a link although a plain click listener handles it.
        ss.setSpan(us, 0, text.length(), 0);
        helpTextView.setText(ss);
        helpTextView.setTextColor(helpTextView.getLinkTextColors().getDefaultColor());
        helpTextView.setOnClickListener(v -> SettingsActivity.showHelpDialog(getActivity() ));

        Button btnUpdate = rootView.findViewById(R.id.refresh);
        btnUpdate.setOnClickListener(v -> {
            if (!mDiscovering)
                discovery();
        });

        // Discovery starts every time the view is created, so a recreated view always shows a
        // fresh list.
        discovery();
        return rootView;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {

        inflater.inflate(R.menu.manage_fragment_menu, menu);
        mUpdateButton = menu.findItem(R.id.update);
        // discovery may already have set mDiscovering before the menu is built, so the item starts
        // out in the matching state.
        mUpdateButton.setVisible(!mDiscovering);

        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        // mUpdateButton is assigned in onCreateOptionsMenu, which the framework calls before this
        // method; invalidateOptionsMenu in discovery and discoveryComplite leads back here.
        mUpdateButton.setVisible(!mDiscovering);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        boolean handled = true;
        switch (id) {
            case R.id.update:
                if (!mDiscovering) {
                    discovery();
                }
                break;
            case R.id.addPrinter:
                if (mCallback != null) {
                    mCallback.onAddPrinterListener();
                }
                // The host is notified first, and the default handling's return value then decides
                // whether the selection counts as handled.
                handled = super.onOptionsItemSelected(item);
                break;
            default:
                handled = super.onOptionsItemSelected(item);
                break;
        }
        return handled;
    }
    /**
     * Public so ManagePrintersActivity can refresh the list after a printer is added. The old rows
     * are cleared before the new task starts, so results from the two runs are never mixed in the
     * list.
     */
    public void discovery() {

        mDiscovering = true;
        getActivity().invalidateOptionsMenu();
        mProgressBar.setVisibility(View.VISIBLE);
        mEmptyView.setVisibility(View.GONE);
        mListAdapter.clear();
        if (mDiscoveryTask != null) {
            // Passing false asks the task to stop without interrupting a thread that is already
            // working.
            mDiscoveryTask.cancel(false);
        }
        mDiscoveryTask = new DiscoveryTask(getActivity(), false);
        mDiscoveryTask.setOnProgressListener(new ProgressListener());
        mDiscoveryTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    public void cancelDiscovery() {
        if (mDiscoveryTask != null) {
            mDiscoveryTask.cancel(false);
        }
    }

    /**
     * Called from ProgressListener.onPostExecute; the empty view, hidden when discovery started,
     * comes back only if no row at all arrived.
     */
    private void discoveryComplite() {
        mDiscovering = false;
        getActivity().invalidateOptionsMenu();
        mProgressBar.setVisibility(View.GONE);

        if (mListAdapter.isEmpty()) {
            mEmptyView.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Asks the last task to stop so it does not keep working for a fragment that is gone.
        cancelDiscovery();
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);
        MenuInflater inflater = this.getActivity().getMenuInflater();
        AdapterView.AdapterContextMenuInfo idx = (AdapterView.AdapterContextMenuInfo) menuInfo;
        PrinterItemInfo itemInfo = mListAdapter.getItem(idx.position);
        boolean isEnable = itemInfo.getEnable();
        boolean isManualAdded = itemInfo.isManualAdded();

        inflater.inflate(R.menu.menage_context_menu, menu);
        // Exactly one of enable or disable is shown, matching the current state; delete appears
        // only for manually added server rows, because isManualAdded is false for printer rows.
        menu.findItem(R.id.enable).setVisible(!isEnable);
        menu.findItem(R.id.disable).setVisible(isEnable);
        menu.findItem(R.id.delete).setVisible(isManualAdded);


    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
        boolean handled = true;

        switch (item.getItemId()) {
            case R.id.delete:
                // Removing a server row also drops its printer rows through the adapter's remove
                // override, and the server is removed from preferences. discovery then rebuilds
                // the whole list, and the default handler's result becomes the return value.
                PrinterItemInfo itemInfo = mListAdapter.getItem(info.position);
                mListAdapter.remove(itemInfo);
                mSharedPreference.removeServer(itemInfo.mPrintServer);
                mListAdapter.notifyDataSetChanged();
                discovery();
                handled = super.onContextItemSelected(item);
                break;
            case R.id.enable:
                itemInfo = mListAdapter.getItem(info.position);
                // setEnable saves the change as well as updating the row, so only a redraw is
                // needed here.
                itemInfo.setEnable(true);
                mListAdapter.notifyDataSetChanged();
                break;
            case R.id.disable:
                itemInfo = mListAdapter.getItem(info.position);
                itemInfo.setEnable(false);
                mListAdapter.notifyDataSetChanged();
                break;
            default:
                handled = super.onContextItemSelected(item);
                break;
        }
        return handled;
    }

    /**
     * Adapts PrinterItemInfo rows and keeps its own reference to the list it was given, so remove
     * can drop a server together with all its printers.
     */
    public class ServerListAdapter extends ArrayAdapter<PrinterItemInfo> {
        private final Context mContext;
        private List<PrinterItemInfo> mPrinters;

        public ServerListAdapter(@NonNull Context context, List<PrinterItemInfo> objects) {
            super(context, R.layout.printer_list_item, objects);
            this.mContext = context;
            this.mPrinters = objects;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder;
            View view = convertView;
            // New rows are inflated and their child views cached in a ViewHolder tag; recycled
            // rows read the cached views back from the tag.
            if (view == null) {
                LayoutInflater inflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                view = inflater.inflate(R.layout.printer_list_item, null);

                final ViewHolder viewHolder = new ViewHolder();
                viewHolder.titleTextEdit = view.findViewById(R.id.txtTitle);
                viewHolder.subTitleTextEdit = view.findViewById(R.id.subString);
                viewHolder.imgIcon = view.findViewById(R.id.imgIcon);
                view.setTag(viewHolder);
                holder = viewHolder;
            } else {
                holder = (ViewHolder) convertView.getTag();
            }

            PrinterItemInfo itemInfo = getItem(position);
            holder.titleTextEdit.setText(itemInfo.getName());
            // Enabled and available rows have no subtitle; an enabled server that is unavailable
            // with message "x" shows unavailable_err filled with "x", or plain unavailable when
            // the message is empty; any disabled row shows disabled. Printer rows are never
            // unavailable, because isUnavailable needs a null printer.
            String subTitle = "";
            if (itemInfo.getEnable()) {
                if (itemInfo.isUnavailable()) {
                    String errorMessage = itemInfo.getErrorMessage();
                    subTitle = "".equals(errorMessage) ? getString(R.string.unavailable) : getString(R.string.unavailable_err, errorMessage);
                }
            } else {
                subTitle = getString(R.string.disabled);
            }
            holder.subTitleTextEdit.setText(subTitle);

            // Icons: manually added server, discovered server, or printer.
            if (itemInfo.isServer()) {
                if (itemInfo.isManualAdded()) {
                    holder.imgIcon.setImageResource(R.drawable.computer_edit);
                } else {
                    holder.imgIcon.setImageResource(R.drawable.computer_find);
                }
            } else {
                holder.imgIcon.setImageResource(R.drawable.printer);
            }


            return view;
        }

        /**
         * Expects a non-null row. For a server row it removes every row that holds the same server
         * object, compared by reference, so the server and its printers go together. It edits the
         * list given to the constructor directly, so the caller has to call notifyDataSetChanged.
         */
        @Override
        public void remove(@Nullable PrinterItemInfo object) {
            if (object.isServer()) {
                Iterator<PrinterItemInfo> iter = mPrinters.iterator();
                while (iter.hasNext()) {
                    PrinterItemInfo printerItem = iter.next();

                    if (printerItem.mPrintServer == object.mPrintServer) {
                        iter.remove();
                    }
                }
            } else {
                super.remove(object);
            }
        }

        private class ViewHolder {
            TextView titleTextEdit;
            TextView subTitleTextEdit;
            ImageView imgIcon;
        }
    }

    /**
     * One list row: a server when mPrinter is null, otherwise one printer under mPrintServer. Name
     * and enable state come from the printer when there is one; availability, error message and
     * the manual flag come only from server rows.
     */
    public final class PrinterItemInfo {
        private final PrinterServer mPrintServer;
        private final PrinterServer.Printer mPrinter;

        public PrinterItemInfo(@NonNull PrinterServer server, PrinterServer.Printer printer) {
            mPrintServer = server;
            mPrinter = printer;
        }

        public boolean getEnable() {
            if (mPrinter != null) {
                return mPrinter.getEnable();
            }
            return mPrintServer.getEnable();
        }

        public String getName() {
            if (mPrinter != null) {
                return mPrinter.getName();
            }
            return mPrintServer.getAddress();
        }

        public boolean isUnavailable() {
            return mPrinter == null && mPrintServer.getUnavailable();
        }

        public String getErrorMessage() {
                return mPrinter == null ? mPrintServer.getErrorMessage() : "";
        }

        public boolean isManualAdded() {
            return mPrinter == null && mPrintServer.getManualAdded();
        }

        public boolean isServer() {
            return mPrinter == null;
        }

        /**
         * Updates the model and saves the change. A printer is saved under its server's address
         * and its own name, and a server under its address alone.
         */
        public void setEnable(boolean enable) {

            if (mPrinter != null) {
                mPrinter.setEnable(enable);
                mSharedPreference.setEnablePrinter(mPrintServer.getAddress(), mPrinter.getName(), enable);
            } else {
                mPrintServer.setEnable(enable);
                mSharedPreference.setEnableServer(mPrintServer.getAddress(), enable);
            }
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (context instanceof OnAddPrinterListener) {
            mCallback = (OnAddPrinterListener) context;
        }
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
        // The value MainActivity.updateTextViews last stored; a later change to it applies only on
        // the next attach.
        mRemoveAd = sharedPreferences.getBoolean("remove_ad", false);
    }

    private final class ProgressListener implements DiscoveryTask.OnProgressListener {
        @Override
        public void onProgressUpdate(PrinterServer[] servers) {
            boolean added = false;
            for (PrinterServer server : servers) {

                PrinterItemInfo serverInfo = new PrinterItemInfo(server, null);
                mListAdapter.add(serverInfo);

                for (PrinterServer.Printer printer : server.getPrinters()) {
                    PrinterItemInfo itemInfo = new PrinterItemInfo(server, printer);
                    mListAdapter.add(itemInfo);
                    added = true;
                }
            }
            if (added) {
                Log.i(TAG, "DiscoveryProgress found");
            }
            mListAdapter.notifyDataSetChanged();
        }

        @Override
        public void onPostExecute() {
            discoveryComplite();
        }
    }

    /**
     * Implemented by MainActivity and ManagePrintersActivity, which navigate or start an activity
     * to add a printer.
     */
    public interface OnAddPrinterListener {
        void onAddPrinterListener();
    }
}
