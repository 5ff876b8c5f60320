/*
 * Defines protocol buffer nano message classes for a print exchange: a job description with page
 * ranges, a payload holding either that description or raw bytes, a result code, and a list of
 * print services with their page sizes and resolutions. Each class keeps public fields that
 * clear() resets to defaults. writeTo emits non-default fields in ascending field-number order,
 * computeSerializedSize returns the matching byte count, and mergeFrom rebuilds the message by
 * dispatching on each wire tag. The static parseFrom methods always merge into a freshly cleared
 * instance. Nested types reuse each other's emptyArray singletons as defaults for repeated fields.
 */
package com.telsatix.nano;

import com.google.protobuf.nano.CodedInputByteBufferNano;
import com.google.protobuf.nano.CodedOutputByteBufferNano;
import com.google.protobuf.nano.InternalNano;
import com.google.protobuf.nano.InvalidProtocolBufferNanoException;
import com.google.protobuf.nano.MessageNano;
import com.google.protobuf.nano.WireFormatNano;

import java.io.IOException;

/**
 * Print acts only as a namespace; every nested class is implicitly public and static, so callers
 * name them as Print.PrintInfo, Print.PageRange and so on.
 */
public interface Print {
    /**
     * Message with no declared fields; its parser consumes and discards whatever fields the input
     * holds, so an instance never carries data of its own.
     */
    final class Empty extends MessageNano {
        /**
         * Shared zero-length array created lazily by emptyArray; volatile, so a thread that sees
         * it non-null also sees the fully built array.
         */
        private static volatile Empty[] _emptyArray;

        /**
         * Double-checked lazy init: the unlocked null test keeps the common path free of locking,
         * and the second test under the library-wide lock stops two threads from each creating an
         * array. After the first call the same instance is returned every time, so callers receive
         * a shared array, not a fresh one.
         */
        public static Empty[] emptyArray() {
            if (_emptyArray == null) {
                synchronized (
                        InternalNano.LAZY_INIT_LOCK) {
                    if (_emptyArray == null) {
                        _emptyArray = new Empty[0];
                    }
                }
            }
            return _emptyArray;
        }

        public Empty() {
            // The constructor routes through clear so that a new instance and a reset instance
            // share one definition of the default state.
            clear();
        }

        public Empty clear() {
            // A cachedSize of -1 marks the serialized size as not yet computed, so the library's
            // getSerializedSize recomputes it instead of returning a stale count.
            cachedSize = -1;
            return this;
        }

        @Override
        public Empty mergeFrom(
                CodedInputByteBufferNano input)
                throws IOException {
            int tag;
            // readTag returns 0 at the end of input, which ends the loop; any other tag goes to
            // parseUnknownField, which skips its value and returns false on an end-group tag, also
            // ending the loop. Whatever bytes are read, the message stays empty.
            do {
                tag = input.readTag();
            } while (tag != 0 && WireFormatNano.parseUnknownField(input, tag));
            return this;
        }

        public static Empty parseFrom(
                byte[] data)
                throws InvalidProtocolBufferNanoException {
            // The library helper reads the whole array into the fresh instance and reports
            // malformed input as InvalidProtocolBufferNanoException instead of a plain
            // IOException.
            return MessageNano.mergeFrom(new Empty(), data);
        }

        public static Empty parseFrom(
                CodedInputByteBufferNano input)
                throws IOException {
            // Reads from the stream's current position until readTag yields 0 or an end-group tag
            // ends the merge.
            return new Empty().mergeFrom(input);
        }
    }

    /**
     * Pair of page numbers stored as field 1 and field 2, both varint-encoded int32 values; 0 is
     * the default and means the field is absent on the wire.
     */
    final class PageRange extends MessageNano {
        private static volatile PageRange[] _emptyArray;
        public int startPage;
        public int endPage;

        public static PageRange[] emptyArray() {
            if (_emptyArray == null) {
                synchronized (
                        InternalNano.LAZY_INIT_LOCK) {
                    if (_emptyArray == null) {
                        _emptyArray = new PageRange[0];
                    }
                }
            }
            return _emptyArray;
        }

        public PageRange() {
            clear();
        }

        public PageRange clear() {
            startPage = 0;
            endPage = 0;
            cachedSize = -1;
            return this;
        }

        @Override
        public void writeTo(CodedOutputByteBufferNano output)
                throws IOException {
            // Fields equal to their default 0 are omitted, so a range of 0 to 0 serializes to zero
            // bytes and still parses back identically because clear sets both fields to 0.
            if (startPage != 0) {
                // writeInt32 emits the tag and then the varint; a negative value is sign-extended
                // to a ten-byte varint, so negative numbers cost far more space than small
                // positive ones.
                output.writeInt32(1, startPage);
            }
            if (endPage != 0) {
                output.writeInt32(2, endPage);
            }
            // Whatever the base class writes goes after the declared fields.
            super.writeTo(output);
        }

        @Override
        protected int computeSerializedSize() {
            // The checks below must mirror writeTo condition by condition, because nested messages
            // are length-prefixed from this count before they are written. Example: startPage 5
            // and endPage 300 cost 1 tag byte plus 1 varint byte, then 1 tag byte plus 2 varint
            // bytes, 5 bytes in all.
            int size = super.computeSerializedSize();
            if (startPage != 0) {
                size += CodedOutputByteBufferNano.computeInt32Size(1, startPage);
            }
            if (endPage != 0) {
                size += CodedOutputByteBufferNano.computeInt32Size(2, endPage);
            }
            return size;
        }

        @Override
        public PageRange mergeFrom(
                CodedInputByteBufferNano input)
                throws IOException {
            while (true) {
                int tag = input.readTag();
                // A tag is the field number times 8 plus the wire type: 8 is field 1 as varint and
                // 16 is field 2 as varint. A tag of 0 marks end of input.
                switch (tag) {
                    case 0:
                        return this;
                    case 8: {
                        startPage = input.readInt32();
                        // A second occurrence of the same field overwrites the first, so the last
                        // value read wins.
                        break;
                    }
                    case 16: {
                        endPage = input.readInt32();
                        break;
                    }
                    default: {
                        // Unknown fields, including a known field number arriving with an
                        // unexpected wire type, are skipped; a false return means an end-group
                        // tag, which ends this message.
                        if (!WireFormatNano.parseUnknownField(input, tag)) {
                            return this;
                        }
                    }
                }
            }
        }

        public static PageRange parseFrom(
                byte[] data)
                throws InvalidProtocolBufferNanoException {
            return MessageNano.mergeFrom(new PageRange(), data);
        }

        public static PageRange parseFrom(
                CodedInputByteBufferNano input)
                throws IOException {
            return new PageRange().mergeFrom(input);
        }
    }

    /**
     * Describes one print job: printer and media strings, int32 settings for orientation, page
     * width and height, color and duplex, a list of page ranges, a copy count, a label and a
     * 64-bit creation time, numbered 1 to 11 on the wire.
     */
    final class PrintInfo extends MessageNano {
        private static volatile PrintInfo[] _emptyArray;
        public String printerName;
        public String mediaSize;
        public int orientation;
        public int pageSizeWidth;
        public int pageSizeHeight;
        public int colorMode;
        public int duplexMode;
        /**
         * Repeated field 8; mergeFrom replaces it with a larger array rather than writing into the
         * old one.
         */
        public PageRange[] pageRange;
        public int copies;
        public String label;
        public long creationTime;

        public static PrintInfo[] emptyArray() {
            if (_emptyArray == null) {
                synchronized (
                        InternalNano.LAZY_INIT_LOCK) {
                    if (_emptyArray == null) {
                        _emptyArray = new PrintInfo[0];
                    }
                }
            }
            return _emptyArray;
        }

        public PrintInfo() {
            clear();
        }

        public PrintInfo clear() {
            printerName = "";
            mediaSize = "";
            orientation = 0;
            pageSizeWidth = 0;
            pageSizeHeight = 0;
            colorMode = 0;
            duplexMode = 0;
            // Reuses PageRange's shared zero-length singleton, so no array is allocated per
            // instance until ranges are parsed or assigned.
            pageRange = PageRange.emptyArray();
            copies = 0;
            label = "";
            creationTime = 0L;
            cachedSize = -1;
            return this;
        }

        @Override
        public void writeTo(CodedOutputByteBufferNano output)
                throws IOException {
            // An empty string matches the default set by clear, so it counts as unset and is not
            // written.
            if (!printerName.equals("")) {
                output.writeString(1, printerName);
            }
            if (!mediaSize.equals("")) {
                output.writeString(2, mediaSize);
            }
            if (orientation != 0) {
                output.writeInt32(3, orientation);
            }
            if (pageSizeWidth != 0) {
                output.writeInt32(4, pageSizeWidth);
            }
            if (pageSizeHeight != 0) {
                output.writeInt32(5, pageSizeHeight);
            }
            if (colorMode != 0) {
                output.writeInt32(6, colorMode);
            }
            if (duplexMode != 0) {
                output.writeInt32(7, duplexMode);
            }
            // Each non-null element becomes its own length-delimited field 8 entry, in array
            // order; null slots are skipped, so they disappear after a round trip.
            if (pageRange != null && pageRange.length > 0) {
                for (int i = 0; i < pageRange.length; i++) {
                    PageRange element = pageRange[i];
                    if (element != null) {
                        output.writeMessage(8, element);
                    }
                }
            }
            if (copies != 0) {
                output.writeInt32(9, copies);
            }
            if (!label.equals("")) {
                output.writeString(10, label);
            }
            if (creationTime != 0L) {
                // writeInt64 keeps the full 64-bit value; field 11 is still a plain varint, so
                // small values take few bytes.
                output.writeInt64(11, creationTime);
            }
            super.writeTo(output);
        }

        @Override
        protected int computeSerializedSize() {
            int size = super.computeSerializedSize();
            // Each string is sized as tag byte, length prefix and UTF-8 bytes; the conditions
            // match writeTo exactly.
            if (!printerName.equals("")) {
                size += CodedOutputByteBufferNano.computeStringSize(1, printerName);
            }
            if (!mediaSize.equals("")) {
                size += CodedOutputByteBufferNano.computeStringSize(2, mediaSize);
            }
            if (orientation != 0) {
                size += CodedOutputByteBufferNano.computeInt32Size(3, orientation);
            }
            if (pageSizeWidth != 0) {
                size += CodedOutputByteBufferNano.computeInt32Size(4, pageSizeWidth);
            }
            if (pageSizeHeight != 0) {
                size += CodedOutputByteBufferNano.computeInt32Size(5, pageSizeHeight);
            }
            if (colorMode != 0) {
                size += CodedOutputByteBufferNano.computeInt32Size(6, colorMode);
            }
            if (duplexMode != 0) {
                size += CodedOutputByteBufferNano.computeInt32Size(7, duplexMode);
            }
            if (pageRange != null && pageRange.length > 0) {
                for (int i = 0; i < pageRange.length; i++) {
                    PageRange element = pageRange[i];
                    if (element != null) {
                        // computeMessageSize asks the element for its own serialized size, which
                        // also refreshes that element's cachedSize used when writeMessage later
                        // writes its length prefix.
                        size += CodedOutputByteBufferNano.computeMessageSize(8, element);
                    }
                }
            }
            if (copies != 0) {
                size += CodedOutputByteBufferNano.computeInt32Size(9, copies);
            }
            if (!label.equals("")) {
                size += CodedOutputByteBufferNano.computeStringSize(10, label);
            }
            if (creationTime != 0L) {
                size += CodedOutputByteBufferNano.computeInt64Size(11, creationTime);
            }
            return size;
        }

        @Override
        public PrintInfo mergeFrom(
                CodedInputByteBufferNano input)
                throws IOException {
            while (true) {
                int tag = input.readTag();
                switch (tag) {
                    case 0:
                        return this;
                    // Length-delimited fields carry wire type 2, so string field 1 arrives as tag
                    // 10 and field 2 as 18; the varint fields 3 to 7 arrive as tags 24 through 56.
                    case 10: {
                        printerName = input.readString();
                        break;
                    }
                    case 18: {
                        mediaSize = input.readString();
                        break;
                    }
                    case 24: {
                        orientation = input.readInt32();
                        break;
                    }
                    case 32: {
                        pageSizeWidth = input.readInt32();
                        break;
                    }
                    case 40: {
                        pageSizeHeight = input.readInt32();
                        break;
                    }
                    case 48: {
                        colorMode = input.readInt32();
                        break;
                    }
                    case 56: {
                        duplexMode = input.readInt32();
                        break;
                    }
                    case 66: {
                        // Tag 66 is field 8 with wire type 2. The helper counts how many field 8
                        // entries follow back to back, including the one whose tag was just read,
                        // and then rewinds the input so they can be read here in one pass.
                        int arrayLength = WireFormatNano.getRepeatedFieldArrayLength(input, 66);
                        // Ranges already held are kept and the new ones appended, so merging two
                        // inputs concatenates their lists. Example: two ranges held and three
                        // consecutive entries give an array of 5, with i starting at 2.
                        int i = pageRange == null ? 0 : pageRange.length;
                        PageRange[] newArray =
                                new PageRange[i + arrayLength];
                        if (i != 0) {
                            System.arraycopy(pageRange, 0, newArray, 0, i);
                        }
                        // Each pass reads one element and then consumes the following tag, which
                        // the count guarantees is another 66. In the example, passes at i 2 and 3
                        // read and consume a tag; i 4 is left for the final read below.
                        for (; i < newArray.length - 1; i++) {
                            newArray[i] = new PageRange();
                            input.readMessage(newArray[i]);
                            input.readTag();
                        }
                        // Last one without readTag.
                        newArray[i] = new PageRange();
                        // The last element is read without consuming a tag, so the outer loop's
                        // readTag sees whatever tag follows the run.
                        input.readMessage(newArray[i]);
                        // The field is replaced only after every element of the run has been read.
                        pageRange = newArray;
                        break;
                    }
                    case 72: {
                        copies = input.readInt32();
                        break;
                    }
                    case 82: {
                        label = input.readString();
                        break;
                    }
                    case 88: {
                        // Tag 88 is field 11 as varint.
                        creationTime = input.readInt64();
                        break;
                    }
                    default: {
                        if (!WireFormatNano.parseUnknownField(input, tag)) {
                            return this;
                        }
                    }
                }
            }
        }

        public static PrintInfo parseFrom(
                byte[] data)
                throws InvalidProtocolBufferNanoException {
            return MessageNano.mergeFrom(new PrintInfo(), data);
        }

        public static PrintInfo parseFrom(
                CodedInputByteBufferNano input)
                throws IOException {
            return new PrintInfo().mergeFrom(input);
        }
    }

    /**
     * Holds one of two alternatives in a single slot: a PrintInfo as field 1 or raw bytes as field
     * 2. printContentTypeCase_ records which one is present, 0 meaning neither, and every getter,
     * writer and parser branches on it.
     */
    final class PrintContent extends MessageNano {
        private static volatile PrintContent[] _emptyArray;
        /**
         * Field numbers of the two alternatives, matching the numbers written by writeTo and the
         * tags 10 and 18 handled in mergeFrom.
         */
        public static final int PRINTINFO_FIELD_NUMBER = 1;
        public static final int CONTENT_FIELD_NUMBER = 2;
        /**
         * Holds a PrintInfo when the case is 1 and a byte array when it is 2; the casts in the
         * accessors and in writeTo rely on the two fields staying in step.
         */
        private Object printContentType_;
        private int printContentTypeCase_ = 0;

        public int getPrintContentTypeCase() {
            return this.printContentTypeCase_;
        }

        /**
         * Resets the case and the value together, so no object stays reachable under case 0.
         */
        public PrintContent clearPrintContentType() {
            this.printContentTypeCase_ = 0;
            this.printContentType_ = null;
            return this;
        }

        public static PrintContent[] emptyArray() {
            if (_emptyArray == null) {
                synchronized (
                        InternalNano.LAZY_INIT_LOCK) {
                    if (_emptyArray == null) {
                        _emptyArray = new PrintContent[0];
                    }
                }
            }
            return _emptyArray;
        }

        public boolean hasPrintInfo() {
            return this.printContentTypeCase_ == 1;
        }

        /**
         * Returns null, not a default instance, when bytes or nothing is selected.
         */
        public PrintInfo getPrintInfo() {
            if (this.printContentTypeCase_ == 1) {
                return (PrintInfo) this.printContentType_;
            }
            return null;
        }

        /**
         * Selecting PrintInfo drops any byte payload, since both alternatives share one slot.
         */
        public PrintContent setPrintInfo(PrintInfo value) {
            if (value == null) {
                throw new NullPointerException();
            }
            this.printContentTypeCase_ = 1;
            this.printContentType_ = value;
            return this;
        }

        public boolean hasContent() {
            return this.printContentTypeCase_ == 2;
        }

        public byte[] getContent() {
            if (this.printContentTypeCase_ == 2) {
                return (byte[]) this.printContentType_;
            }
            // When bytes are not selected, the library's shared empty byte array is returned
            // instead of null.
            return WireFormatNano.EMPTY_BYTES;
        }

        /**
         * Selecting bytes drops any PrintInfo held in the same slot.
         */
        public PrintContent setContent(byte[] value) {
            this.printContentTypeCase_ = 2;
            this.printContentType_ = value;
            return this;
        }

        public PrintContent() {
            clear();
        }

        public PrintContent clear() {
            clearPrintContentType();
            cachedSize = -1;
            return this;
        }

        @Override
        public void writeTo(CodedOutputByteBufferNano output)
                throws IOException {
            // Only the alternative matching the case is written, so at most one of fields 1 and 2
            // appears; a zero-length byte array is still written, because the case, not the
            // length, decides.
            if (this.printContentTypeCase_ == 1) {
                output.writeMessage(1, (PrintInfo) this.printContentType_);
            }
            if (this.printContentTypeCase_ == 2) {
                output.writeBytes(
                        2, (byte[]) this.printContentType_);
            }
            super.writeTo(output);
        }

        @Override
        protected int computeSerializedSize() {
            int size = super.computeSerializedSize();
            if (this.printContentTypeCase_ == 1) {
                // A PrintInfo counts its own size plus a tag byte and a length prefix; these
                // branches must match writeTo.
                size += CodedOutputByteBufferNano.computeMessageSize(
                        1, (PrintInfo) this.printContentType_);
            }
            if (this.printContentTypeCase_ == 2) {
                size += CodedOutputByteBufferNano.computeBytesSize(
                        2, (byte[]) this.printContentType_);
            }
            return size;
        }

        @Override
        public PrintContent mergeFrom(
                CodedInputByteBufferNano input)
                throws IOException {
            while (true) {
                int tag = input.readTag();
                switch (tag) {
                    case 0:
                        return this;
                    case 10: {
                        // If a PrintInfo is already selected, the new data is merged into it, so
                        // two field 1 entries combine their fields; otherwise a fresh PrintInfo
                        // replaces whatever the slot held, bytes included.
                        if (this.printContentTypeCase_ != 1) {
                            this.printContentType_ = new PrintInfo();
                        }
                        input.readMessage((PrintInfo) printContentType_);
                        this.printContentTypeCase_ = 1;
                        break;
                    }
                    case 18: {
                        // Bytes replace any earlier alternative outright; unlike field 1, nothing
                        // is merged.
                        this.printContentType_ = input.readBytes();
                        this.printContentTypeCase_ = 2;
                        break;
                    }
                    default: {
                        if (!WireFormatNano.parseUnknownField(input, tag)) {
                            return this;
                        }
                    }
                }
            }
        }

        public static PrintContent parseFrom(
                byte[] data)
                throws InvalidProtocolBufferNanoException {
            return MessageNano.mergeFrom(new PrintContent(), data);
        }

        public static PrintContent parseFrom(
                CodedInputByteBufferNano input)
                throws IOException {
            return new PrintContent().mergeFrom(input);
        }
    }

    /**
     * Carries a single int32 result as field 1; a result of 0 is not written, so an empty message
     * parses back as 0.
     */
    final class PrintResponse extends MessageNano {
        private static volatile PrintResponse[] _emptyArray;
        public int result;

        public static PrintResponse[] emptyArray() {
            if (_emptyArray == null) {
                synchronized (
                        InternalNano.LAZY_INIT_LOCK) {
                    if (_emptyArray == null) {
                        _emptyArray = new PrintResponse[0];
                    }
                }
            }
            return _emptyArray;
        }

        public PrintResponse() {
            clear();
        }

        public PrintResponse clear() {
            result = 0;
            cachedSize = -1;
            return this;
        }

        @Override
        public void writeTo(CodedOutputByteBufferNano output)
                throws IOException {
            if (result != 0) {
                output.writeInt32(1, result);
            }
            super.writeTo(output);
        }

        @Override
        protected int computeSerializedSize() {
            int size = super.computeSerializedSize();
            if (result != 0) {
                size += CodedOutputByteBufferNano.computeInt32Size(1, result);
            }
            return size;
        }

        @Override
        public PrintResponse mergeFrom(
                CodedInputByteBufferNano input)
                throws IOException {
            while (true) {
                int tag = input.readTag();
                switch (tag) {
                    case 0:
                        return this;
                    // Tag 8 is field 1 as varint; any other tag is skipped below.
                    case 8: {
                        result = input.readInt32();
                        break;
                    }
                    default: {
                        if (!WireFormatNano.parseUnknownField(input, tag)) {
                            return this;
                        }
                    }
                }
            }
        }

        public static PrintResponse parseFrom(
                byte[] data)
                throws InvalidProtocolBufferNanoException {
            return MessageNano.mergeFrom(new PrintResponse(), data);
        }

        public static PrintResponse parseFrom(
                CodedInputByteBufferNano input)
                throws IOException {
            return new PrintResponse().mergeFrom(input);
        }
    }

    /**
     * Describes one page size: a label, widthMils and heightMils as int32 fields, and an isDefault
     * flag as field 4.
     */
    final class PageSize extends MessageNano {
        private static volatile PageSize[] _emptyArray;
        public String label;
        public int widthMils;
        public int heightMils;
        public boolean isDefault;

        public static PageSize[] emptyArray() {
            if (_emptyArray == null) {
                synchronized (
                        InternalNano.LAZY_INIT_LOCK) {
                    if (_emptyArray == null) {
                        _emptyArray = new PageSize[0];
                    }
                }
            }
            return _emptyArray;
        }

        public PageSize() {
            clear();
        }

        public PageSize clear() {
            label = "";
            widthMils = 0;
            heightMils = 0;
            isDefault = false;
            cachedSize = -1;
            return this;
        }

        @Override
        public void writeTo(CodedOutputByteBufferNano output)
                throws IOException {
            if (!this.label.equals("")) {
                output.writeString(1, this.label);
            }
            if (this.widthMils != 0) {
                output.writeInt32(2, this.widthMils);
            }
            if (this.heightMils != 0) {
                output.writeInt32(3, this.heightMils);
            }
            // false is the default and is omitted; true is written as a one-byte varint, so with
            // its tag the flag costs 2 bytes.
            if (this.isDefault != false) {
                output.writeBool(4, this.isDefault);
            }
            super.writeTo(output);
        }

        @Override
        protected int computeSerializedSize() {
            int size = super.computeSerializedSize();
            if (!this.label.equals("")) {
                size += CodedOutputByteBufferNano.computeStringSize(1, this.label);
            }
            if (this.widthMils != 0) {
                size += CodedOutputByteBufferNano.computeInt32Size(2, this.widthMils);
            }
            if (this.heightMils != 0) {
                size += CodedOutputByteBufferNano.computeInt32Size(3, this.heightMils);
            }
            if (this.isDefault != false) {
                size += CodedOutputByteBufferNano.computeBoolSize(4, this.isDefault);
            }
            return size;
        }

        @Override
        public PageSize mergeFrom(
                CodedInputByteBufferNano input)
                throws IOException {
            while (true) {
                int tag = input.readTag();
                switch (tag) {
                    case 0:
                        return this;
                    case 10: {
                        this.label = input.readString();
                        break;
                    }
                    case 16: {
                        this.widthMils = input.readInt32();
                        break;
                    }
                    case 24: {
                        this.heightMils = input.readInt32();
                        break;
                    }
                    case 32: {
                        // Tag 32 is field 4 as varint; readBool treats any nonzero varint as true.
                        this.isDefault = input.readBool();
                        break;
                    }
                    default: {
                        if (!WireFormatNano.parseUnknownField(input, tag)) {
                            return this;
                        }
                    }
                }
            }
        }

        public static PageSize parseFrom(
                byte[] data)
                throws InvalidProtocolBufferNanoException {
            return MessageNano.mergeFrom(new PageSize(), data);
        }

        public static PageSize parseFrom(
                CodedInputByteBufferNano input)
                throws IOException {
            return new PageSize().mergeFrom(input);
        }
    }

    /**
     * Describes one resolution as horizontal and vertical dpi int32 values plus an isDefault flag,
     * fields 1 to 3.
     */
    final class Resolution extends MessageNano {
        private static volatile Resolution[] _emptyArray;
        public int horizontalDpi;
        public int verticalDpi;
        public boolean isDefault;

        public static Resolution[] emptyArray() {
            if (_emptyArray == null) {
                synchronized (
                        InternalNano.LAZY_INIT_LOCK) {
                    if (_emptyArray == null) {
                        _emptyArray = new Resolution[0];
                    }
                }
            }
            return _emptyArray;
        }

        public Resolution() {
            clear();
        }

        public Resolution clear() {
            horizontalDpi = 0;
            verticalDpi = 0;
            isDefault = false;
            cachedSize = -1;
            return this;
        }

        @Override
        public void writeTo(CodedOutputByteBufferNano output)
                throws IOException {
            if (this.horizontalDpi != 0) {
                output.writeInt32(1, this.horizontalDpi);
            }
            if (this.verticalDpi != 0) {
                output.writeInt32(2, this.verticalDpi);
            }
            if (this.isDefault != false) {
                output.writeBool(3, this.isDefault);
            }
            super.writeTo(output);
        }

        @Override
        protected int computeSerializedSize() {
            int size = super.computeSerializedSize();
            if (this.horizontalDpi != 0) {
                size += CodedOutputByteBufferNano.computeInt32Size(1, this.horizontalDpi);
            }
            if (this.verticalDpi != 0) {
                size += CodedOutputByteBufferNano.computeInt32Size(2, this.verticalDpi);
            }
            if (this.isDefault != false) {
                size += CodedOutputByteBufferNano.computeBoolSize(3, this.isDefault);
            }
            return size;
        }

        @Override
        public Resolution mergeFrom(
                CodedInputByteBufferNano input)
                throws IOException {
            while (true) {
                int tag = input.readTag();
                switch (tag) {
                    case 0:
                        return this;
                    case 8: {
                        this.horizontalDpi = input.readInt32();
                        break;
                    }
                    case 16: {
                        this.verticalDpi = input.readInt32();
                        break;
                    }
                    case 24: {
                        // Tag 24 is field 3 as varint here, while in PageSize the same flag is
                        // field 4 at tag 32; field numbers are per message.
                        this.isDefault = input.readBool();
                        break;
                    }
                    default: {
                        if (!WireFormatNano.parseUnknownField(input, tag)) {
                            return this;
                        }
                    }
                }
            }
        }

        public static Resolution parseFrom(
                byte[] data)
                throws InvalidProtocolBufferNanoException {
            return MessageNano.mergeFrom(new Resolution(), data);
        }

        public static Resolution parseFrom(
                CodedInputByteBufferNano input)
                throws IOException {
            return new Resolution().mergeFrom(input);
        }
    }

    /**
     * Carries a repeated string field 1 of names and a repeated field 2 of PrintServ messages. The
     * two arrays are filled independently; nothing here pairs a name with a PrintServ by index.
     */
    final class PrintServices extends MessageNano {
        private static volatile PrintServices[] _emptyArray;
        public String[] name;
        public PrintServ[] printService;

        public static PrintServices[] emptyArray() {
            if (_emptyArray == null) {
                synchronized (
                        InternalNano.LAZY_INIT_LOCK) {
                    if (_emptyArray == null) {
                        _emptyArray = new PrintServices[0];
                    }
                }
            }
            return _emptyArray;
        }

        public PrintServices() {
            clear();
        }

        public PrintServices clear() {
            // Uses the library's shared empty string array as the default.
            name = WireFormatNano.EMPTY_STRING_ARRAY;
            printService = PrintServ.emptyArray();
            cachedSize = -1;
            return this;
        }

        @Override
        public void writeTo(CodedOutputByteBufferNano output)
                throws IOException {
            // Each non-null name becomes its own field 1 entry; null entries are dropped.
            if (name != null && name.length > 0) {
                for (int i = 0; i < name.length; i++) {
                    String element = name[i];
                    if (element != null) {
                        output.writeString(1, element);
                    }
                }
            }
            if (printService != null && printService.length > 0) {
                for (int i = 0; i < printService.length; i++) {
                    PrintServ element = printService[i];
                    if (element != null) {
                        output.writeMessage(2, element);
                    }
                }
            }
            super.writeTo(output);
        }

        @Override
        protected int computeSerializedSize() {
            int size = super.computeSerializedSize();
            if (name != null && name.length > 0) {
                // Strings are sized without their tag, and one tag byte is added per counted
                // string, since tag 10 fits in 1 byte. Example: names "A" and "BC" take 2 and 3
                // bytes with their length prefixes, plus 2 tag bytes, 7 in all; a null third entry
                // adds nothing.
                int dataCount = 0;
                int dataSize = 0;
                for (int i = 0; i < name.length; i++) {
                    String element = name[i];
                    if (element != null) {
                        dataCount++;
                        dataSize += CodedOutputByteBufferNano.computeStringSizeNoTag(element);
                    }
                }
                size += dataSize;
                size += 1 * dataCount;
            }
            if (printService != null && printService.length > 0) {
                for (int i = 0; i < printService.length; i++) {
                    PrintServ element = printService[i];
                    if (element != null) {
                        size += CodedOutputByteBufferNano.computeMessageSize(2, element);
                    }
                }
            }
            return size;
        }

        @Override
        public PrintServices mergeFrom(
                CodedInputByteBufferNano input)
                throws IOException {
            while (true) {
                int tag = input.readTag();
                // End of input is tested before the switch instead of as a case; the effect
                // matches the other parsers.
                if (tag == 0) {
                    return this;
                }
                switch (tag) {
                    case 10: {
                        // Same run scheme as the message arrays: count the consecutive tag 10
                        // entries, append them after the names already held, consume the tag
                        // between entries but not after the last.
                        int arrayLength = WireFormatNano.getRepeatedFieldArrayLength(input, 10);
                        int i = name == null ? 0 : name.length;
                        String[] newArray =
                                new String[i + arrayLength];
                        if (i != 0) {
                            System.arraycopy(name, 0, newArray, 0, i);
                        }
                        for (; i < newArray.length - 1; i++) {
                            newArray[i] = input.readString();
                            // Consumes the tag, known to be another 10, that precedes the next
                            // string.
                            input.readTag();
                        }
                        // Last one without readTag.
                        newArray[i] = input.readString();
                        name = newArray;
                        break;
                    }
                    case 18: {
                        // Tag 18 is field 2 length-delimited; each PrintServ is read as a nested
                        // message whose own mergeFrom parses its page sizes and resolutions.
                        int arrayLength = WireFormatNano.getRepeatedFieldArrayLength(input, 18);
                        int i = printService == null ? 0 : printService.length;
                        PrintServ[] newArray =
                                new PrintServ[i + arrayLength];
                        if (i != 0) {
                            System.arraycopy(printService, 0, newArray, 0, i);
                        }
                        for (; i < newArray.length - 1; i++) {
                            newArray[i] = new PrintServ();
                            input.readMessage(newArray[i]);
                            input.readTag();
                        }
                        // Last one without readTag.
                        newArray[i] = new PrintServ();
                        input.readMessage(newArray[i]);
                        printService = newArray;
                        break;
                    }
                    default: {
                        if (!WireFormatNano.parseUnknownField(input, tag)) {
                            return this;
                        }
                    }
                }
            }
        }

        public static PrintServices parseFrom(
                byte[] data)
                throws InvalidProtocolBufferNanoException {
            return MessageNano.mergeFrom(new PrintServices(), data);
        }

        public static PrintServices parseFrom(
                CodedInputByteBufferNano input)
                throws IOException {
            return new PrintServices().mergeFrom(input);
        }
    }

    /**
     * Describes one print service by name, with a list of page sizes as field 2 and a list of
     * resolutions as field 3.
     */
    final class PrintServ extends MessageNano {
        private static volatile PrintServ[] _emptyArray;
        public String name;
        public PageSize[] pageSize;
        public Resolution[] resolution;

        public static PrintServ[] emptyArray() {
            if (_emptyArray == null) {
                synchronized (
                        InternalNano.LAZY_INIT_LOCK) {
                    if (_emptyArray == null) {
                        _emptyArray = new PrintServ[0];
                    }
                }
            }
            return _emptyArray;
        }

        public PrintServ() {
            clear();
        }

        public PrintServ clear() {
            name = "";
            // Both repeated fields start as their class's shared empty array.
            pageSize = PageSize.emptyArray();
            resolution = Resolution.emptyArray();
            cachedSize = -1;
            return this;
        }

        @Override
        public void writeTo(CodedOutputByteBufferNano output)
                throws IOException {
            if (!this.name.equals("")) {
                output.writeString(1, this.name);
            }
            // All page sizes are written before any resolution; parsing also accepts the two
            // interleaved, because each run of entries is appended separately.
            if (this.pageSize != null && this.pageSize.length > 0) {
                for (int i = 0; i < this.pageSize.length; i++) {
                    PageSize element = this.pageSize[i];
                    if (element != null) {
                        output.writeMessage(2, element);
                    }
                }
            }
            if (this.resolution != null && this.resolution.length > 0) {
                for (int i = 0; i < this.resolution.length; i++) {
                    Resolution element = this.resolution[i];
                    if (element != null) {
                        output.writeMessage(3, element);
                    }
                }
            }
            super.writeTo(output);
        }

        @Override
        protected int computeSerializedSize() {
            int size = super.computeSerializedSize();
            if (!this.name.equals("")) {
                size += CodedOutputByteBufferNano.computeStringSize(1, this.name);
            }
            if (this.pageSize != null && this.pageSize.length > 0) {
                for (int i = 0; i < this.pageSize.length; i++) {
                    PageSize element = this.pageSize[i];
                    if (element != null) {
                        size += CodedOutputByteBufferNano.computeMessageSize(2, element);
                    }
                }
            }
            if (this.resolution != null && this.resolution.length > 0) {
                for (int i = 0; i < this.resolution.length; i++) {
                    Resolution element = this.resolution[i];
                    if (element != null) {
                        size += CodedOutputByteBufferNano.computeMessageSize(3, element);
                    }
                }
            }
            return size;
        }

        @Override
        public PrintServ mergeFrom(
                CodedInputByteBufferNano input)
                throws IOException {
            while (true) {
                int tag = input.readTag();
                switch (tag) {
                    case 0:
                        return this;
                    case 10: {
                        this.name = input.readString();
                        break;
                    }
                    case 18: {
                        // Each run of consecutive tag 18 entries is appended; if page sizes arrive
                        // split by resolutions, the later run lands after the earlier one, keeping
                        // wire order.
                        int arrayLength = WireFormatNano.getRepeatedFieldArrayLength(input, 18);
                        int i = this.pageSize == null ? 0 : this.pageSize.length;
                        PageSize[] newArray =
                                new PageSize[i + arrayLength];
                        if (i != 0) {
                            System.arraycopy(this.pageSize, 0, newArray, 0, i);
                        }
                        for (; i < newArray.length - 1; i++) {
                            newArray[i] = new PageSize();
                            input.readMessage(newArray[i]);
                            input.readTag();
                        }
                        // Last one without readTag.
                        newArray[i] = new PageSize();
                        input.readMessage(newArray[i]);
                        this.pageSize = newArray;
                        break;
                    }
                    case 26: {
                        // Same appending pattern for field 3 at tag 26; the array is reallocated
                        // and copied once per run, not once per element.
                        int arrayLength = WireFormatNano.getRepeatedFieldArrayLength(input, 26);
                        int i = this.resolution == null ? 0 : this.resolution.length;
                        Resolution[] newArray =
                                new Resolution[i + arrayLength];
                        if (i != 0) {
                            System.arraycopy(this.resolution, 0, newArray, 0, i);
                        }
                        for (; i < newArray.length - 1; i++) {
                            newArray[i] = new Resolution();
                            input.readMessage(newArray[i]);
                            input.readTag();
                        }
                        // Last one without readTag.
                        newArray[i] = new Resolution();
                        input.readMessage(newArray[i]);
                        this.resolution = newArray;
                        break;
                    }
                    default: {
                        if (!WireFormatNano.parseUnknownField(input, tag)) {
                            return this;
                        }
                    }
                }
            }
        }

        public static PrintServ parseFrom(
                byte[] data)
                throws InvalidProtocolBufferNanoException {
            return MessageNano.mergeFrom(new PrintServ(), data);
        }

        public static PrintServ parseFrom(
                CodedInputByteBufferNano input)
                throws IOException {
            // Starts from a cleared instance, so the result holds only what the stream supplies.
            return new PrintServ().mergeFrom(input);
        }
    }
}
