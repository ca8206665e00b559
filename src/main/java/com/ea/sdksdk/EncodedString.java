package com.ea.sdksdk;

/**
 * Text stored in bytes from offset with length chars. The low 7 bits of flags hold the encoding: 0
 * is two bytes per char with the high byte first, any other value is one byte per char. Bit 0x80
 * marks a mutable buffer.
 */
public class EncodedString {
    byte[] bytes;
    int offset;
    short length;
    byte flags;
    private static String logPrefix = null;

    static {
        if(DebugFlags.isDebug()) {
            logPrefix = "SDKString::";
        }
    }

    public EncodedString() {

    }

    /**
    * Constructs an empty mutable buffer with the given capacity (in chars) and encoding
    * (encoding 0 stores two bytes per char, any other encoding one byte per char).
    */
    public EncodedString(int capacity, int encoding) {
        if(DebugFlags.isDebug()) {
            TextManager.logMessage(logPrefix + "constructor::creating an empty SDKString for use as a buffer w/ capacity: " + capacity + " ,encoding: " + encoding, 1);
        }
        flags = (byte) (0x80 | encoding);
        // Capacity is in chars, so capacity 10 with encoding 0 allocates 20 bytes.
        bytes = new byte[capacity << (encoding == 0 ? 1 : 0)];
        offset = 0;
        length = 0;
    }

    /**
     * Creates an immutable single-byte string (encoding 1) holding the low byte of each char of s.
     * @param s A JAVA String object.
     */
    public EncodedString(String s) {
        // Only the low byte of each char is kept, and the length is truncated to short.
        this.flags = 1;
        offset = 0;
        length = (short) s.length();
        bytes = new byte[length];
        for(int i = 0; i < length; i++) {
            bytes[i] = (byte) s.charAt(i);

            if((s.charAt(i) > 127) && DebugFlags.isDebug()) {
                TextManager.logMessage(logPrefix + "constructor::char: " + s.charAt(i) + " at index: " + i + " of String: " + s + " is above ASCII range," +
                        " it's representation is undefined!", 3);
            }
        }
    }

    /**
     * Copies len chars and returns the number of bytes written to dst. Only a single-byte source
     * into a two-byte destination is widened. Every other pair is copied byte for byte. Callers in
     * this class pick the destination encoding so that a two-byte source never goes into a
     * single-byte one.
     */
    private static int copyConverted(byte[] src, int srcOs, byte[] dst, int dstOs, short len, int srcEncoding, int dstEncoding) {
        int newLen;
        int i;

        if(DebugFlags.isDebug()) {
            if((srcEncoding != dstEncoding) && (srcEncoding != 1) && (dstEncoding != 0)) {
                TextManager.logMessage(logPrefix + "convertBytes::method does not support copy from encoding: " + srcEncoding + " to encoding: " + dstEncoding + "; " +
                        "please contact the SDK team as this scenario should be protected in all public methods!", 4);
            }
        }

        // Byte count at the destination: 5 chars into encoding 0 is 10 bytes.
        newLen = len << (dstEncoding == 0 ? 1 : 0);

        if((srcEncoding != dstEncoding) && ((srcEncoding != 1) || (dstEncoding == 0))) {
            for(i = srcOs; i < srcOs + len; i++) {
                // the mask here translates the char from the signed byte to the
                // equivalent unsigned one! the lower 8 bits is all that matters.
                short unicode = (short) (src[i] & 0xFF);

                // Bytes above 127 are mapped through isoToUtfCode before being written high byte
                // first.
                if(unicode > 127) {
                    unicode = TextManager.isoToUtfCode(unicode);
                }
                dst[dstOs++] = (byte) (unicode >> 8);
                dst[dstOs++] = (byte) unicode;
            }
        } else {
            System.arraycopy(src, srcOs, dst, dstOs, newLen);
        }
        return newLen;
    }

    /**
     * Returns the char value at the specified index.
     * Single-byte chars above 127 are mapped to their Unicode value.
     * @param index An integer which is the index of the character to be returned, where the first
     * char is 0 and the last is getLength() - 1.
     * @return The char value.
     */
    public char charAt(int index) {
        short c = unitAt(index);
        // Encoding 0 already holds the Unicode value. Single-byte values above 127 are mapped.
        if((c > 127) && (getEncoding() != 0)) {
            return (char) TextManager.isoToUtfCode(c);
        }
        return (char) c;
    }

    /**
     * Appends str to the end of a mutable SDKString buffer. If the SDKString is not mutable,
     * this method is ignored; see SDKString(int,int) for creating a mutable, empty
     * SDKString buffer. If the encodings differ, the append is only executed when str is
     * single-byte (encoding 1) or this buffer is two-byte (encoding 0).
     * @param str
     * Another SDKString.
     * @return A reference to this same SDKString, which is the first parameter, to allow append chains.
     */
    public EncodedString append(EncodedString str) {
        byte encode = (byte) getEncoding();
        byte encodeStr;
        int startCopyOs;

        if(DebugFlags.isDebug()) {
            TextManager.logMessage(logPrefix + "append::appending str: " + str.toString() + " onto this: " + toString(), 1);
        }

        if(!isMutable()) {
            if(DebugFlags.isDebug()) {
                TextManager.logMessage(logPrefix + "append::this is not a mutable SDKString, cannot append. To create a mutable (buffer) SDKString, use SDKString(int,int)", 4);
            }
            return this;
        }

        encodeStr = (byte) str.getEncoding();
        // The append is refused unless the encodings match, str is encoding 1, or this buffer is
        // encoding 0.
        if((encodeStr != encode) && (encodeStr != 1) && (encode != 0)) {

            if(DebugFlags.isDebug()) {
                TextManager.logMessage(logPrefix + "append::unable to append SDKString w/ encoding: " + encodeStr + " onto SDKString w/ encoding: " + encode, 4);
            }
            return this;
        }

        // Byte position after the current content: length 3 in encoding 0 at offset 0 starts at
        // byte 6.
        startCopyOs = offset + (encode == 0 ? (length << 1) : length);

        if(DebugFlags.isDebug()) {
            int nBytesToCopy = (encode == 0 ? 2 : 1) * str.length;
            // Overflow is only reported here. The copy itself throws when the buffer is too small.
            if((startCopyOs + nBytesToCopy) > bytes.length) {
                TextManager.logMessage(logPrefix + "append::buffer overflow; this buffer has size(bytes): " + bytes.length + " , and contained: " + startCopyOs
                        + " bytes prior to appending str: " + str.toString() + " containing " + nBytesToCopy + " bytes", 4);
            }
        }

        copyConverted(str.bytes, str.offset, bytes, startCopyOs, str.length, encodeStr, encode);
        length = (short) (length + str.length);
        return this;
    }

    /**
    * Appends str to the end of a mutable SDKString buffer. If the SDKString is not mutable, this method is ignored;
    * see SDKString(int,int) for creating a mutable, empty SDKString buffer.
    * @param str A Java String
    * @return A reference to this SDKString, which is potentially larger due to the appended string (or possibly
    * unchanged if this buffer is not mutable), to allow append chains.
    */
    public EncodedString appendText(String str) {

        if(DebugFlags.isDebug()) {
            TextManager.logMessage(logPrefix + "append::appending JAVA str: " + str + " onto this: " + toString(), 1);
        }

        if(!isMutable()) {
            if(DebugFlags.isDebug()) {
                TextManager.logMessage(logPrefix + "append::append called on an immutableSDKString", 4);
            }
            return this;
        }

        // length is raised before writing so the debug bounds check in setCharAt accepts the new
        // indices.
        int os = length;
        length += str.length();
        for(int i = 0; i < str.length(); i++) {
            setCharAt(os + i, str.charAt(i));
        }

        return this;

    }

    /**
     * Prepares a formatted string. The method scans this string for backslash sequences;
     * anything else is reproduced in the formatted copy.
     * A backslash followed by a char from '0' to 'Z' is replaced by repl[char - '0'],
     * two backslashes give a single backslash, and a backslash followed by anything else
     * (or at the end of the string) is copied unchanged.
     * The result keeps this string's encoding if every replacement string has the same
     * encoding or is single-byte; otherwise it is two-byte (encoding 0).
     *
     * @param repl
     * Array of replacement strings.
     * @return SDKString The prepared formated EncodedString.
     */
    public EncodedString formatWith(EncodedString repl[]) {
        EncodedString src = this;
        int literal = 0;
        // The mutable bit is dropped, so the formatted result is never mutable.
        byte srcCharset = (byte) (src.flags & 0x7f);
        EncodedString newString = new EncodedString();
        newString.flags = srcCharset;
        newString.offset = 0;

        int maxDstLength = 0;
        //find the maximum size that the formatted String might increase
        for(int i = 0; i < repl.length; i++) {
            if(repl[i] != null) {
                // Each placeholder removes two chars, so length minus 2 is the growth per
                // replacement. "a\0b" (4 chars) with repl[0]="xyz" gives 4 + 1 = 5, the length of
                // "axyzb". A placeholder used twice exceeds the estimate, and the buffer then
                // grows on demand.
                maxDstLength += repl[i].getLength() - 2;
                byte nb = (byte) (repl[i].flags & 0x7f);

                if(((nb != newString.flags) && (nb != 1))) {
                    //the formatted string is always going to be multibyte
                    newString.flags = 0;
                }
            }
        }
        int dstShift = 0;
        if(newString.flags == 0) {
            dstShift = 1;
        }
        // Addition binds tighter than the shift, so the char total is converted to bytes as a
        // whole. A negative estimate counts as 0.
        newString.bytes = new byte[(maxDstLength < 0 ? 0 : maxDstLength) + src.length << dstShift];

        int newStringLen = 0;
        int srcShift = 0;

        if(srcCharset == 0) {
            srcShift = 1;
        }

        for(int i = 0; i < src.length; i++) {
            short val;
            if(srcCharset == 0) {
                val = (short) (((0xFF & src.bytes[src.offset + (i << srcShift)]) << 8) | (0xFF & src.bytes[src.offset + (i << srcShift) + 1]));
            } else {
                val = (short) (0xFF & src.bytes[src.offset + i]);
            }

            // 92 is the backslash.
            if(val == 92) {
                int startOs;
                int length;
                int capacity;
                // substitution
                // find the next char, finish current portion
                length = i - literal;
                capacity = (length << dstShift);

                // Grows to exactly the size needed, keeping the bytes written so far.
                if((newStringLen + capacity) > newString.bytes.length) {
                    byte[] bytes = new byte[(newStringLen + capacity)];

                    System.arraycopy(newString.bytes, 0, bytes, 0, newStringLen);
                    newString.bytes = bytes;
                }
                startOs = src.offset + (literal << srcShift);
                newStringLen += copyConverted(src.bytes, startOs, newString.bytes, newStringLen, (short) length, srcCharset, newString.flags);
                i++;
                if(i < src.length) {
                    short c;

                    if(srcCharset == 0) {
                        c = (short) (((0xFF & src.bytes[src.offset + (i << srcShift)]) << 8) | (0xFF & src.bytes[src.offset + (i << srcShift) + 1]));
                    } else {
                        c = (short) (0xFF & src.bytes[src.offset + i]);
                    }
                    if(c == 92) {
                        // For a double backslash, literal points at the second one, so a single
                        // backslash is copied with the next run.
                        literal = i;
                    } else {
                        if((c < '0') || (c > 'Z')) {
                            // The backslash and this char stay in the plain run. The loop
                            // increment then steps past the char.
                            literal = i - 1;
                            continue;
                        } else {
                            // substitution!
                            //append the string replacing
                            int index = c - '0';

                            if(DebugFlags.isDebug()) {
                                if((index < 0) || (index >= repl.length) || (repl[index] == null)) {
                                    TextManager.logMessage(logPrefix + "replace::replacement string missing: SDKString repl[" + index + "]; it is needed to replace: " + this.toString(), 4);
                                }
                            }
                            // A missing or null entry is only logged in debug builds. The access
                            // here then throws.
                            if((newStringLen + (repl[index].length << dstShift)) > newString.bytes.length) {
                                byte[] bytes = new byte[(newStringLen + (repl[index].length << dstShift))];

                                System.arraycopy(newString.bytes, 0, bytes, 0, newStringLen);
                                newString.bytes = bytes;
                            }

                            newStringLen += copyConverted(repl[index].bytes, repl[index].offset, newString.bytes, newStringLen, repl[index].length,
                                    (byte) (repl[index].flags & 0x7f), newString.flags);
                            // The next plain run starts after the placeholder char.
                            literal = i + 1;
                        }

                    }
                } else {
                    // a trailing backslash is kept as a literal
                    literal = i - 1;
                }
            }
        }

        // final append of remaining portion
        int length = src.length - literal;
        if((newStringLen + (length << dstShift)) > newString.bytes.length) {
            byte[] bytes = new byte[(newStringLen + (length << dstShift))];

            System.arraycopy(newString.bytes, 0, bytes, 0, newStringLen);
            newString.bytes = bytes;
        }
        // Flushes the plain run after the last escape, or the whole string if there was none.
        newStringLen += copyConverted(src.bytes, src.offset + (literal << srcShift), newString.bytes, newStringLen, (short) length, srcCharset, newString.flags);

        //create the new array with the exact size needed
        if(newStringLen < newString.bytes.length) {
            byte[] bytes = new byte[newStringLen];

            System.arraycopy(newString.bytes, 0, bytes, 0, newStringLen);
            newString.bytes = bytes;
        }

        // Bytes back to chars: 10 bytes in encoding 0 is length 5.
        newString.length = (short) (newStringLen >> dstShift);
        return newString;
    }

    /**
     * Sets the char at the specifed index.
     * @param index The index of the char to set
     * @param c The char value
     */
    public void setCharAt(int index, char c) {
        if(!isMutable()) {
            if(DebugFlags.isDebug()) {
                TextManager.logMessage(logPrefix + "setCharAt::this method cannot be called on an immutableSDKString.  To create a mutable (buffer) SDKString, use SDKString(int,int)", 4);
            }
            return;
        }

        if(DebugFlags.isDebug()) {
            TextManager.logMessage(logPrefix + "setCharAt::setting the char at index: " + index + " of SDKString (mutable): " + toString() + " to: " + c, 1);

            if(index >= getLength() || index < 0) {
                TextManager.logMessage(logPrefix + "setCharAt::index out of bounds: " + index + " , this.length(): " + getLength(), 4);
            }
        }
        byte enc = (byte) getEncoding();
        short unicode = (short) c;

        // Single-byte encodings store chars above 127 through utfToIsoCode. Encoding 0 writes the
        // high byte first.
        if((unicode > 127) && (enc != 0)) {
            unicode = TextManager.utfToIsoCode(unicode);
        }

        int bOs = index;
        if(enc == 0) {
            bOs <<= 1;
        }
        bOs += offset;
        if(enc == 0) {
            bytes[bOs++] = (byte) (unicode >> 8);
        }
        bytes[bOs] = (byte) unicode;
    }

    /**
     * Returns whether this string is a mutable buffer.
     * @return true if the mutable flag is set
     */
    public boolean isMutable() {
        // flags is a signed byte, so bit 0x80 makes it negative, and the sign-extended bits fail
        // the mask test.
        return (flags & ~0x7f) != 0;
    }

    /**
     * Formats this string with the given text as the only replacement string.
     * @param format the replacement text
     * @return the formatted EncodedString
     */
    public EncodedString format(String format) {
        // Only a "\0" placeholder in this string has a replacement. Other digits or letters find
        // no entry.
        EncodedString[] es = {new EncodedString(format)};

        return formatWith(es);
    }

    /**
     * Returns the raw unsigned code unit without ISO mapping.
     */
    short unitAt(int index) {
        if(getEncoding() == 0) {
            int bOs;

            bOs = offset + (index << 1);
            return (short) (((0xFF & bytes[bOs]) << 8) | (0xFF & bytes[bOs + 1]));
        }
        return (short) (0xFF & bytes[offset + index]);

    }


    public int capacity() {
        // Capacity in chars, not bytes.
        return (getEncoding() == 0 ? bytes.length >> 1 : bytes.length);
    }

    public EncodedString formatWithOne(EncodedString p) {
        EncodedString[] params = {p};
        return formatWith(params);
    }

    /**
     * Sets the length of this EncodedString, so it can be used in cases you are filling the buffer of
     * a mutable EncodedString before.
     * @param len The new length
     */
    public void setLength(int len) {
        if(!isMutable()) {
            if(DebugFlags.isDebug()) {
                TextManager.logMessage(logPrefix + "setLength::this method cannot be called on an immutableSDKString.  To create a mutable (buffer) SDKString, use SDKString(int,int)", 4);
            }
            return;
        }

        if(DebugFlags.isDebug()) {
            TextManager.logMessage(logPrefix + "setLength::setting the length of SDKString (mutable): " + toString() + " to: " + len, 1);

            if(len > capacity() || len < 0) {
                TextManager.logMessage(logPrefix + "setLength::the specified length is out of bounds, capacity: " + capacity(), 4);
            }
        }
        // Outside debug builds no range check is made, and len is truncated to short.
        length = (short) len;
    }

    public int getLength() {
        return length;
    }

    public int getEncoding() {
        // Masks off the mutable bit.
        return flags & 0x7f;
    }

    @Override
    public String toString() {
        StringBuffer s = new StringBuffer();

        for(int i = 0; i < this.length; i++) {
            s.append(charAt(i));
        }

        return s.toString();

    }

    public EncodedString copy() {
        // Concatenating with an empty string yields a new array. The copy is never mutable, even
        // when this is a buffer.
        return this.concat(new EncodedString(""));
    }

    /**
     * Concatenates a string to this string. It creates a new string combining the current
     * string, followed by the passed SDKString. Note that the returned concatenated string
     * is not the same as invoking append (which modifies an existing mutable string).
     * Unlike append, this method Works with immutable strings.
     * @param str EncodedString the string to concat
     * @return Returns a new EncodedString concatenation of the first EncodedString and the passed EncodedString.
     */
    public EncodedString concat(EncodedString str) {
        EncodedString dstString;
        int splitPos;

        if(DebugFlags.isDebug()) {
            TextManager.logMessage(logPrefix + "concat::concatenating '" + str.toString() + "' onto '" + this.toString() + "'", 1);
        }

        byte enc1 = (byte) getEncoding();
        byte enc2 = (byte) str.getEncoding();
        dstString = new EncodedString();

        // The combined length is stored as short.
        dstString.length = (short) (length + str.length);
        dstString.offset = 0;
        //the new EncodedString keeps the encoding of the first string if the encodings
        //match or str is single-byte, otherwise it becomes two-byte
        if((enc1 != enc2) && (enc2 != 1)) {
            dstString.flags = 0;
        } else {
            dstString.flags = enc1;
        }
        dstString.bytes = new byte[dstString.flags == 0 ? (dstString.length << 1) : dstString.length];

        //copy the bytes
        splitPos = copyConverted(bytes, offset, dstString.bytes, 0, length, enc1, dstString.flags);
        copyConverted(str.bytes, str.offset, dstString.bytes, splitPos, str.length, enc2, dstString.flags);

        return dstString;
    }
}
