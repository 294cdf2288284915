/*
 * Three connection states passed to WalletAccountEventListener.onConnectivityStatus.
 */
package com.evrevia.core.wallet;

public enum WalletConnectivityStatus { CONNECTED, LOADING, DISCONNECTED }
