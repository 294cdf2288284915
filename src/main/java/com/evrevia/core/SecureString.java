/*
 * Holds text as a char array that destroy() overwrites, and can split it into parts without
 * building a String.
 */
package com.evrevia.core;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class SecureString {
    private char[] mChars;

    public SecureString(char[] chars) {
        mChars = chars;
    }

    public SecureString(String text) {
        this(text.toCharArray());
    }

    /**
     * Each separator closes a part, and the end of the array closes the last one. So "a b" gives
     * two parts, a trailing separator gives an empty last part, and an empty array gives one empty
     * part.
     */
    public SecureString[] split(char separator) {
        List<SecureString> parts = new ArrayList<>();
        int start = 0;
        for (int i = 0; i <= mChars.length; i++) {
            if (i == mChars.length || mChars[i] == separator) {
                parts.add(new SecureString(Arrays.copyOfRange(mChars, start, i)));
                start = i + 1;
            }
        }
        return parts.toArray(new SecureString[0]);
    }

    public boolean isEmpty() {
        return mChars.length == 0;
    }

    public String toUnsecureString() {
        return new String(mChars);
    }

    public void destroy() {
        Arrays.fill(mChars, '\0');
        mChars = new char[0];
    }
}
