/*
 * Checked exception thrown by CoinType.newAddress for an unparsable address.
 */
package com.evrevia.core.exceptions;

public class AddressMalformedException extends Exception {
    public AddressMalformedException(String message) {
        super(message);
    }
}
