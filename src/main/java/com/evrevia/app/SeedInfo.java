/*
 * A read-only view of a seed and its passphrase as SecureString values; code in this package sets
 * the fields.
 */
package com.evrevia.app;

import com.evrevia.core.SecureString;

public class SeedInfo {
    SecureString mSeed;
    SecureString mSeedPassphrase;

    public SecureString getSeed() {
        return mSeed;
    }

    public SecureString getSeedPassphrase() {
        return mSeedPassphrase;
    }
}
