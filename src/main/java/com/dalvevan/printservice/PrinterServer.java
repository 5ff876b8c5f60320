/*
 * Data model for one print server: its address, the printers found on it, and the flags the list
 * and the saved settings rely on: enabled, manually added, unavailable, and the error message.
 * PageSize holds page sizes in thousandths of an inch and Resol holds resolutions in dots per
 * inch, each with a default marker. Gson serializes these objects field by field when
 * PrintersSharedPreference saves them, so renaming a field changes the stored JSON.
 */
package com.dalvevan.printservice;

import java.util.ArrayList;

public class PrinterServer {

    public static final class PageSize {

        public final String mLabel;         // The printer-defined label for the page size
        public final int mWidthMils;        // The width of the page (in 1/1000 of an inch)
        public final int mHeightMils;       // The height of the page (in 1/1000 of an inch)
        /**
         * Not final, so setIsDefault can change which size is the default after construction.
         */
        public boolean mIsDefault;

        public PageSize(String label, int widthMils, int heightMils, boolean isDefault) {
            this.mLabel = label;
            this.mWidthMils = widthMils;
            this.mHeightMils = heightMils;
            this.mIsDefault = isDefault;
        }

        public void setIsDefault(boolean mIsDefault) {
            this.mIsDefault = mIsDefault;
        }
    }

    public static final class Resol {

        public final String mLabel;         // The printer-defined label for the resolution
        public final int mHorizontalDpi;    // The horizontal resolution in dots per inch
        public final int mVerticalDpi;      // The vertical resolution in dots per inch
        public boolean mIsDefault;

        public Resol(String label, int horizontalDpi, int verticalDpi, boolean isDefault) {
            mLabel = label;
            mHorizontalDpi = horizontalDpi;
            mVerticalDpi = verticalDpi;
            mIsDefault = isDefault;
        }

        public void setIsDefault(boolean isDefault) {
            this.mIsDefault = isDefault;
        }
    }

    public static final class DirectPrinter {

        private String mName;         // The printer-defined label
        private final String mAddress;       // The ip-address of the printer
        /**
         * Defaults to false, so a new printer is disabled until setEnable(true) is called.
         */
        private boolean mEnable;

        /**
         * Package-private and not copied, so other classes in the package can add resolutions and
         * page sizes directly.
         */
        ArrayList<Resol> mResolutions = new ArrayList<Resol>();
        ArrayList<PageSize> mPageSizes = new ArrayList<PageSize>();

        public DirectPrinter(String name, String address) {
            this.mName = name;
            this.mAddress = address;
        }

        public String getName() {
            return mName;
        }

        public String getAddress() {
            return mAddress;
        }

        public boolean getEnable() {
            return mEnable;
        }

        public void setEnable(boolean enable) {
            this.mEnable = enable;
        }
    }

    /**
     * Like the other fields, this is written to the stored JSON by Gson.
     */
    private ArrayList<DirectPrinter> mPrinters;
    private String mAddress;       // The ip-address of the printer
    /**
     * Defaults to false. PrintersSharedPreference always sets it explicitly when it creates a
     * server.
     */
    private boolean mEnable;
    private boolean mManualAdded;
    private boolean mUnavailable;
    private String mErrorMessage;

    public PrinterServer(String address) {
        mPrinters = new ArrayList<DirectPrinter>();
        mAddress = address;
    }

    String getAddress() {
        return mAddress;
    }

    /**
     * Returns the live list, so callers that add to it change this server.
     */
    ArrayList<DirectPrinter> getPrinters() {
        return mPrinters;
    }

    public void addPrinter(DirectPrinter printer) {
        mPrinters.add(printer);
    }

    public void removePrinter(DirectPrinter printer) {
        mPrinters.remove(printer);
    }

    public boolean getEnable() {
        return mEnable;
    }

    public void setEnable(boolean enable) {
        this.mEnable = enable;
    }

    public boolean getUnavailable() {
        return mUnavailable;
    }

    public String getErrorMessage() {
        return mErrorMessage;
    }

    public void setUnavailable(boolean mUnavailable) {
        this.mUnavailable = mUnavailable;
    }

    public void setErrorMessage(String mErrorMessage) {
        this.mErrorMessage = mErrorMessage;
    }

    public boolean getManualAdded() {
        return mManualAdded;
    }

    public void setManualAdded(boolean mManualAdded) {
        this.mManualAdded = mManualAdded;
    }
}
