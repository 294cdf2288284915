/*
 * Holds unlocked secrets in memory for the app session: the decrypter element in its own field,
 * and seed data as SecureString values keyed by type. All access is synchronized on the singleton.
 * destroy wipes a secret through its own destroy method and then drops the reference.
 */
package com.evrevia.app;

import com.evrevia.core.SecureString;
import com.evrevia.core.crypto.DECrypterElement;

import java.util.EnumMap;
import java.util.Map;

public class AppMemoryVault {
    public enum Type {DECRYPTER_ELEMENT, SEED, SEED_PASSPHRASE}

    private static final AppMemoryVault INSTANCE = new AppMemoryVault();
    private final Map<Type, SecureString> mData = new EnumMap<>(Type.class);
    private DECrypterElement mDECrypterElement;

    public static AppMemoryVault getInstance() {
        return INSTANCE;
    }

    public synchronized DECrypterElement getDECrypterElement() {
        return mDECrypterElement;
    }

    public synchronized void setDECrypterElement(DECrypterElement deCrypterElement) {
        mDECrypterElement = deCrypterElement;
    }

    public synchronized SecureString getData(Type type) {
        return mData.get(type);
    }

    public synchronized boolean hasData(Type type) {
        // DECRYPTER_ELEMENT is never used as a map key, so its presence is judged by the separate
        // field.
        return type == Type.DECRYPTER_ELEMENT ? mDECrypterElement != null : mData.containsKey(type);
    }

    /**
     * Null is ignored, so this cannot clear a slot; destroy does that. A new value replaces the
     * old one without calling destroy on it.
     */
    public synchronized void setSecureData(Type type, SecureString data) {
        if (data != null) {
            mData.put(type, data);
        }
    }

    /**
     * Wraps the plain string in a SecureString and delegates, so the lock is taken in the other
     * overload.
     */
    public void setSecureData(Type type, String data) {
        setSecureData(type, data == null ? null : new SecureString(data));
    }

    public synchronized void destroy(Type type) {
        if (type == Type.DECRYPTER_ELEMENT) {
            if (mDECrypterElement != null) {
                mDECrypterElement.destroy();
            }
            mDECrypterElement = null;
        } else {
            SecureString data = mData.remove(type);
            if (data != null) {
                data.destroy();
            }
        }
    }
}
