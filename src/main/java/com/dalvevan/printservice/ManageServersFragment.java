/*
 * Shows the discovered and manually added print servers, each followed by its printers, in a list
 * where the user can refresh, enable, disable or delete entries. discovery() clears the adapter
 * and starts a DiscoveryTask, whose ProgressListener appends rows as batches arrive.
 * discoveryComplite() ends the run by hiding the progress bar, and shows the empty view if no rows
 * arrived. The mDiscovering flag stops the refresh button and the update menu item from starting a
 * second run. Enable and disable choices go through PrinterItemInfo.setEnable, which updates the
 * in-memory model and also writes the change to PrintersSharedPreference.
 */
package com.dalvevan.printservice;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import androidx.fragment.app.Fragment;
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

import com.telsatix.printservice.SettingsActivity;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class ManageServersFragment extends Fragment {

    private static final String TAG = "ManageServersFragment";

    public static final String ITEM_TAG = "printers_list";

    /**
     * True from the start of discovery() until discoveryComplite(). While set, it hides the update
     * menu item and makes the refresh controls ignore clicks.
     */
    private boolean mDiscovering;

    /**
     * Holds the latest task only. discovery() cancels the previous task before replacing it, and
     * onDestroy cancels whichever task is current.
     */
    private DiscoveryTask mDiscoveryTask;

    private ServerListAdapter mListAdapter;

    private View mEmptyView;
    private ProgressBar mProgressBar;

    private PrintersSharedPreference mSharedPreference;

    /**
     * Set in onCreateOptionsMenu and reused by onPrepareOptionsMenu, so the menu must be created
     * before it is prepared.
     */
    private MenuItem mUpdateButton;

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // Without this call, onCreateOptionsMenu is never invoked and the update item never
        // appears.
        setHasOptionsMenu(true);

        View view =  inflater.inflate(R.layout.fragment_manage_printers, container, false);

        // Used by PrinterItemInfo.setEnable and by the delete action, so it must exist before any
        // row can be toggled.
        mSharedPreference = new PrintersSharedPreference(getActivity());

        // Find list view
        final ListView listView = view.findViewById(R.id.list);

        // Find empty viev
        mEmptyView = view.findViewById(android.R.id.empty);

        mProgressBar = view.findViewById(R.id.progress);

        // The adapter starts empty and is filled only by ProgressListener during a discovery run.
        mListAdapter = new ServerListAdapter(getActivity(), new ArrayList<PrinterItemInfo>());

        listView.setAdapter(mListAdapter);

        // Context menu
        registerForContextMenu(listView);

        TextView serverLink = view.findViewById(R.id.downloadServer);

        // Makes links inside the download text respond to taps.
        serverLink.setMovementMethod(LinkMovementMethod.getInstance());

        TextView helpTextView = view.findViewById(R.id.helpTextView);

        String helpString = getString(R.string.need_help);

        SpannableString content = new SpannableString(helpString);

        // Underlines the whole help string and gives it the link colour below, so it looks like a
        // link even though a plain click listener handles it.
        content.setSpan(new UnderlineSpan(), 0, helpString.length(), 0);

        helpTextView.setText(content);

        helpTextView.setTextColor(helpTextView.getLinkTextColors().getDefaultColor());

        helpTextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                SettingsActivity.showHelpDialog(getActivity());
            }
        });

        final Button button = view.findViewById(R.id.refresh);
        button.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                if (!mDiscovering) {
                    discovery();
                }
            }
        });

        // A new discovery run starts each time the view is created.
        discovery();

        return view;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.manage_fragment_menu, menu);

        mUpdateButton = menu.findItem(R.id.update);
        // Matches the item's visibility to the current state; a run started from onCreateView is
        // already in progress here, so the item starts hidden.
        mUpdateButton.setVisible(!mDiscovering);

        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public void onPrepareOptionsMenu(final Menu menu) {
        // Show update button
        mUpdateButton.setVisible(!mDiscovering);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean retval;
        switch (item.getItemId()){
            case R.id.update:
                if (!mDiscovering) {
                    discovery();
                }
                retval = true;
                break;
            default:
                retval = super.onOptionsItemSelected(item);
                break;
        }

        return retval;
    }

    /**
     * Order matters: the flag and menu are updated first, the list is cleared before the new task
     * starts so its results fill an empty adapter, and any older task is cancelled before the
     * reference is overwritten. This method does not check mDiscovering itself; the button and
     * menu handlers do that before calling it.
     */
    public void discovery() {

        mDiscovering = true;

        getActivity().invalidateOptionsMenu();

        mProgressBar.setVisibility(View.VISIBLE);
        mEmptyView.setVisibility(View.GONE);

        mListAdapter.clear();

        if (mDiscoveryTask != null)
            mDiscoveryTask.cancel(false);

        mDiscoveryTask = new DiscoveryTask(getActivity(), false);
        mDiscoveryTask.setOnProgressListener(new ProgressListener());

        // From Honeycomb on, AsyncTask.execute() runs tasks one after another. The thread pool
        // executor lets this task start without waiting behind other AsyncTasks.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            mDiscoveryTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        } else {
            mDiscoveryTask.execute();
        }

    }

    public void cancelDiscovery() {

        if (mDiscoveryTask != null)
            mDiscoveryTask.cancel(false);

    }

    /**
     * Called from ProgressListener.onPostExecute. The empty view is shown only when no server rows
     * arrived, so a run that returns servers without printers still hides it.
     */
    private void discoveryComplite() {

        mDiscovering = false;

        getActivity().invalidateOptionsMenu();

        mProgressBar.setVisibility(View.GONE);

        if (mListAdapter.isEmpty())
            mEmptyView.setVisibility(View.VISIBLE);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        cancelDiscovery();
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {

        super.onCreateContextMenu(menu, v, menuInfo);

        MenuInflater inflater = getActivity().getMenuInflater();

        AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;

        // info.position indexes the adapter directly, because the list has no header rows.
        final PrinterItemInfo item = mListAdapter.getItem(info.position);
        boolean enable = item.getEnable();
        boolean manual = item.isManualAdded();

        inflater.inflate(R.menu.menage_context_menu, menu);

        MenuItem itemEnable = menu.findItem(R.id.enable);
        itemEnable.setVisible(!enable);
        MenuItem itemDisable = menu.findItem(R.id.disable);
        itemDisable.setVisible(enable);
        MenuItem itemDelete = menu.findItem(R.id.delete);
        itemDelete.setVisible(manual);
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {

        boolean retval = true;

        AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
        switch (item.getItemId()) {
            case R.id.enable:
                PrinterItemInfo printerItem  = mListAdapter.getItem(info.position);
                printerItem.setEnable(true);
                mListAdapter.notifyDataSetChanged();
                break;
            case R.id.disable:
                mListAdapter.getItem(info.position).setEnable(false);
                mListAdapter.notifyDataSetChanged();
                break;
            case R.id.delete:
                printerItem  = mListAdapter.getItem(info.position);
                mListAdapter.remove(printerItem);
                // The saved entry is matched by server address, not by object identity.
                mSharedPreference.removeServer(printerItem.mPrintServer);
                mListAdapter.notifyDataSetChanged();
                // Обновить список
                discovery();
            default:
                retval = super.onContextItemSelected(item);
                break;
        }
        return retval;
    }

    /**
     * Receives discovery results on the adapter's behalf. Each server adds one server row followed
     * by one row per printer, so printers sit directly under their server. For example, a server
     * with two printers adds three rows.
     */
    private final class ProgressListener implements DiscoveryTask.OnProgressListener {

        @Override
        public void onProgressUpdate(PrinterServer[] values) {

            boolean found = false;

            for (PrinterServer server : values) {
                PrinterItemInfo printerInfo = new PrinterItemInfo(server, null);
                mListAdapter.add(printerInfo);

                for (PrinterServer.DirectPrinter printer : server.getPrinters()) {
                    found = true;
                    PrinterItemInfo printerItem = new PrinterItemInfo(server, printer);
                    ManageServersFragment.this.mListAdapter.add(printerItem);
                }
            }

            // The found flag only drives this log line; rows are added whether or not printers
            // were found.
            if (found)
                Log.i(TAG, "DiscoveryProgress found");

            mListAdapter.notifyDataSetChanged();
        }

        @Override
        public void onPostExecute() {

            // Обновить список
            discoveryComplite();
        }
    }

    /**
     * One list row. A null mPrinter marks a server row; otherwise the row is a printer on
     * mPrintServer. It is an inner class so setEnable can reach the fragment's mSharedPreference.
     */
    public final class PrinterItemInfo {

        private final PrinterServer mPrintServer;
        private final PrinterServer.DirectPrinter mPrinter;

        public PrinterItemInfo(PrinterServer server, PrinterServer.DirectPrinter printer) {
            mPrintServer = server;
            mPrinter = printer;
        }

        public boolean getEnable() {
            // A printer row reports its own flag, not its server's. For example, a disabled
            // printer on an enabled server shows as disabled.
            return (mPrinter != null) ? mPrinter.getEnable() : mPrintServer.getEnable();
        }

        public String getName() {
            // Server rows are titled by their address, printer rows by the printer name.
            return (mPrinter != null) ? mPrinter.getName() : mPrintServer.getAddress();
        }

        /**
         * Only server rows can be unavailable; printer rows always report false here.
         */
        public boolean isUnavailable() {
            return mPrinter == null && mPrintServer.getUnavailable();
        }

        public String getErrorMessage() {
            // Printer rows always return an empty message, so getView shows no error text for
            // them.
            return (mPrinter == null) ? mPrintServer.getErrorMessage() : "";
        }

        public boolean isManualAdded() {
            return mPrinter == null && mPrintServer.getManualAdded();
        }

        public boolean isServer() {
            return mPrinter == null;
        }

        /**
         * Changes the in-memory object so the list redraws correctly, then saves the change. A
         * printer is saved under its server's address together with its name.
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

    /**
     * mPrinters is the same list handed to ArrayAdapter, so the custom remove below edits the
     * adapter's own data.
     */
    public class ServerListAdapter extends ArrayAdapter<PrinterItemInfo> {

        private final Context mContext;
        private List<PrinterItemInfo> mPrinters;

        public ServerListAdapter(Context context, List<PrinterItemInfo> values) {
            super(context, R.layout.printer_list_item, values);
            mContext = context;
            mPrinters = values;
        }

        @SuppressLint("InflateParams")
        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            ViewHolder viewHolder; // view lookup cache stored in tag

            if (convertView == null) {

                LayoutInflater inflater = (LayoutInflater) mContext
                        .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                // No parent is passed when inflating; the lint warning about this is suppressed on
                // the method.
                convertView = inflater.inflate(R.layout.printer_list_item, null);

                viewHolder = new ViewHolder();
                viewHolder.titleTextEdit = convertView.findViewById(R.id.txtTitle);
                viewHolder.subTitleTextEdit = convertView.findViewById(R.id.subString);
                viewHolder.imgIcon = convertView.findViewById(R.id.imgIcon);
                convertView.setTag(viewHolder);

            } else {
                // view already defined, retrieve view holder
                viewHolder = (ViewHolder) convertView.getTag();
            }

            PrinterItemInfo item = getItem(position);

            viewHolder.titleTextEdit.setText(item.getName());

            // Disabled rows show the disabled text. Enabled, available rows show an empty
            // subtitle. Enabled, unavailable server rows show the plain unavailable text when the
            // error message is empty, and otherwise the unavailable_err text with the message
            // filled in.
            String subTitle;
            if (item.getEnable()) {
                subTitle = "";
                if (!item.isUnavailable()) {

                } else {
                    String errMessage = item.getErrorMessage();
                    subTitle = "".equals(errMessage)
                            ? getString(R.string.unavailable)
                            : getString(R.string.unavailable_err, errMessage);
                }
            } else {
                subTitle = getString(R.string.disabled);
            }
            viewHolder.subTitleTextEdit.setText(subTitle);

            // Manually added servers, discovered servers and printers each get their own icon.
            if (item.isServer()) {
                if (item.isManualAdded())
                    viewHolder.imgIcon.setImageResource(R.drawable.computer_edit);
                else
                    viewHolder.imgIcon.setImageResource(R.drawable.computer_find);
            } else {
                viewHolder.imgIcon.setImageResource(R.drawable.printer);
            }

            return convertView;
        }

        // Removing a server also removes all of its printers
        @Override
        public void remove(PrinterItemInfo item) {

            // Rows are matched with == on the PrinterServer instance, so removing a server also
            // removes every printer row built from that same object. This path edits the list
            // directly without notifying; onContextItemSelected calls notifyDataSetChanged
            // afterwards.
            if (item.isServer()) {
                Iterator<PrinterItemInfo> iterator = mPrinters.iterator();
                while (iterator.hasNext()) {
                    PrinterItemInfo currentItem = iterator.next();
                    if (currentItem.mPrintServer == item.mPrintServer)
                        iterator.remove();
                }
            } else
                super.remove(item);
        }

        /**
         * Caches the row's views in the view tag, so a recycled view skips the findViewById
         * lookups.
         */
        private class ViewHolder {
            TextView titleTextEdit;
            TextView subTitleTextEdit;
            ImageView imgIcon;
        }

    }

}
