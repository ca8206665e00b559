/*
 * Checks placeholder formatting and appending for EncodedString, both in its one-byte form and in
 * a two-byte form built by hand.
 */
package com.ea.sdksdk;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class EncodedStringTest {

    /** A two-byte string that starts 2 bytes into its buffer, as the strings of a chunk do. */
    private static EncodedString twoByte(final String s) {
        final EncodedString e = new EncodedString();
        e.bytes = new byte[2 + 2 * s.length()];
        for (int i = 0; i < s.length(); i++) {
            // Each character's low byte goes at 3 + 2i and its high byte stays 0. For "pay", p
            // goes at 3, a at 5 and y at 7.
            e.bytes[3 + 2 * i] = (byte)s.charAt(i);
        }
        e.offset = 2;
        e.length = (short)s.length();
        e.flags = 0;
        return e;
    }

    @Test
    public void formatsPlaceholdersInBothEncodings() {
        final EncodedString[] args = {new EncodedString("Ann"), new EncodedString("42")};
        // A backslash before a digit takes that argument, two backslashes give one, and a
        // backslash before x stays as written.
        assertEquals("Ann has 42 \\ coins\\x", new EncodedString("\\0 has \\1 \\\\ coins\\x").formatWith(args).toString());
        final EncodedString wide = twoByte("pay \\0!").formatWith(args);
        assertEquals("pay Ann!", wide.toString());
        // Formatting a two-byte string leaves its flags at 0.
        assertEquals(0, wide.flags);
    }

    @Test
    public void appendsAcrossEncodings() {
        final EncodedString buffer = new EncodedString(20, 0);
        buffer.append(new EncodedString("Day "));
        buffer.append(twoByte("12"));
        buffer.appendText("!");
        assertEquals("Day 12!", buffer.toString());
        assertEquals(7, buffer.getLength());
    }
}
