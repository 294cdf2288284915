/*
 * Exposes the receive addresses an account has issued so far.
 */
package com.evrevia.core.wallet;

import java.util.List;

public interface MultiAddressAccount {
    List<AbstractAddress> getIssuedReceiveAddresses();
}
