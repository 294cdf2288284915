/*
 * Static helpers for detecting the OS from the os.name property and for formatting addresses and
 * fiat amounts.
 */
package com.evrevia.core.util;

import com.evrevia.core.coins.Value;
import com.evrevia.core.wallet.AbstractAddress;

import com.google.common.base.Splitter;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.Locale;

public class GenericUtils {
    public static boolean isWindows() {
        return osName().startsWith("windows");
    }

    public static boolean isMacOsX() {
        return osName().startsWith("mac");
    }

    public static String addressSplitToGroups(AbstractAddress address) {
        // Cuts the address into 4-character groups joined by spaces, so "abcdefghij" becomes "abcd
        // efgh ij".
        return String.join(" ", Splitter.fixedLength(4).split(address.getAddress()));
    }

    public static String formatFiatValue(Value value, int maxDecimals, int minDecimals) {
        // Rounds half-up to maxDecimals, drops trailing zeros, then pads back to at least
        // minDecimals. For example, 12345 units at 2 decimals with max 1 and min 2 become 123.5
        // and then "123.50".
        BigDecimal amount = new BigDecimal(value.getUnits(), value.getType().getDecimals())
                .setScale(maxDecimals, RoundingMode.HALF_UP).stripTrailingZeros();
        return amount.setScale(Math.max(amount.scale(), minDecimals)).toPlainString();
    }

    private static String osName() {
        return System.getProperty("os.name", "").toLowerCase(Locale.ROOT);
    }
}
