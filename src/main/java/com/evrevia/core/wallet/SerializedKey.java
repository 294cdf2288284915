/*
 * Parses a text private key in one of two formats: strings starting with "6P" are read as BIP38
 * encrypted keys against main network parameters, and anything else as WIF. Exactly one of the two
 * fields is set after construction, and a parse failure becomes KeyFormatException carrying the
 * library's message.
 */
package com.evrevia.core.wallet;

import org.bitcoinj.core.AddressFormatException;
import org.bitcoinj.core.DumpedPrivateKey;
import org.bitcoinj.core.ECKey;
import org.bitcoinj.crypto.BIP38PrivateKey;
import org.bitcoinj.params.MainNetParams;

import javax.annotation.Nullable;

public class SerializedKey {
    private DumpedPrivateKey mWif;
    private BIP38PrivateKey mBip38;

    public SerializedKey(String text) throws KeyFormatException {
        try {
            if (text.startsWith("6P")) {
                mBip38 = BIP38PrivateKey.fromBase58(MainNetParams.get(), text);
            } else {
                mWif = DumpedPrivateKey.fromBase58(null, text);
            }
        } catch (AddressFormatException e) {
            throw new KeyFormatException("Neither a WIF nor a BIP38 key: " + e.getMessage());
        }
    }

    public boolean isEncrypted() {
        return mBip38 != null;
    }

    public ECKey getKey(@Nullable String password) throws BIP38PrivateKey.BadPassphraseException {
        // A null password is passed on as the empty string, and a wrong passphrase surfaces as
        // BadPassphraseException; WIF keys ignore the password.
        return mBip38 != null ? mBip38.decrypt(password == null ? "" : password) : mWif.getKey();
    }

    public static class KeyFormatException extends Exception {
        public KeyFormatException(String message) {
            super(message);
        }
    }
}
