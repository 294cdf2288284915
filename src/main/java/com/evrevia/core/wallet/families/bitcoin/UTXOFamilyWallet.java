/*
 * Access to an account's unspent outputs, filterable by confirmation and a per-output do-not-spend
 * flag, plus setting that flag.
 */
package com.evrevia.core.wallet.families.bitcoin;

import java.util.Map;

public interface UTXOFamilyWallet {
    Map<String, UnspentOutput> getUnspentOutputs(boolean includeUnconfirmed, boolean includeDoNotSpend);

    UnspentOutput getUnspentOutput(String id);

    void setUnspentOutputDoNotSpent(UnspentOutput output, boolean doNotSpend);
}
