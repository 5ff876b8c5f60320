/*
 * Models print servers for the print service: each server keeps its address, flags for enabled,
 * unavailable and manually added state, an error message and a list of printers. Each Printer has
 * its own address, name and enable flag, plus lists of Resol and PageSize entries. The discovery
 * listener reads these lists to build the printer capabilities shown to the system.
 */
package com.telsatix.printservice;

import java.util.ArrayList;

public class PrinterServer {
    private final String mAddress;
    private boolean mEnable;
	private boolean mUnavailable;
	private boolean mManualAdded;
	private String mErrorMessage;
    /**
     * addPrinter and removePrinter change this list, and getPrinters returns this same instance,
     * so a caller's changes land here. Printer does not override equals, so removePrinter only
     * removes the exact object that was added.
     */
    private ArrayList<Printer> mPrinters = new ArrayList<Printer>();

    public PrinterServer(String address) {
        this.mAddress = address;
    }

    String getAddress() {
        return mAddress;
    }

    ArrayList<Printer> getPrinters() {
        return mPrinters;
    }

    public void addPrinter(Printer printer) {
        mPrinters.add(printer);
    }
	
	public void removePrinter(Printer printer) {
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
	
	public void setUnavailable(boolean unavailable) {
        this.mUnavailable = unavailable;
    }
	
	public void setErrorMessage(String errorMessage) {
        this.mErrorMessage = errorMessage;
    }
	
	public boolean getManualAdded() {
        return mManualAdded;
    }

    public void setManualAdded(boolean manualAdded) {
        this.mManualAdded = manualAdded;
    }
	
	
	public static final class Printer {
        private final String mAddress;
        private boolean mEnable;
		private String mName;
        /**
         * Filled by other code. The discovery listener offers one 300x300 dpi default when the
         * list is empty, and otherwise one resolution per entry.
         */
        ArrayList<Resol> mResolutions = new ArrayList<PrinterServer.Resol>();
        /**
         * When the list is empty the listener offers the ISO A, B and C series with A4 as default.
         * Otherwise it offers one size per entry whose width and height are both positive.
         */
        ArrayList<PageSize> mPageSizes = new ArrayList<PrinterServer.PageSize>();

        public Printer(String printerName, String address) {
            this.mName = printerName;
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

    public static final class Resol {
        public final String mLabel;
        /**
         * The listener replaces a value of 10 or less with 300.
         */
        public final int mHorizontalDpi;
        public final int mVerticalDpi;
        /**
         * Only the first entry with this flag set becomes the default. Later ones are only logged.
         */
        public boolean mIsDefault;
        public Resol(String label, int horizontalDpi, int verticalDpi, boolean isDefault) {
            mLabel = label;
            mHorizontalDpi = horizontalDpi;
            mVerticalDpi = verticalDpi;
            mIsDefault = isDefault;
        }
        public void setIsDefault(boolean isDefault) {
            mIsDefault = isDefault;
        }
    }

    public static final class PageSize {
        public final String mLabel;
        /**
         * Thousandths of an inch, the unit PrintAttributes.MediaSize takes.
         */
        public final int mWidthMils;
        public final int mHeightMils;
        public boolean mIsDefault;
        public PageSize(String label, int widthMils, int heightMils, boolean isDefault) {
            mLabel = label;
            mWidthMils = widthMils;
            mHeightMils = heightMils;
            mIsDefault = isDefault;
        }
        public void setIsDefault(boolean isDefault) {
            mIsDefault = isDefault;
        }
    }
}
