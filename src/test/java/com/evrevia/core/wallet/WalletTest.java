/*
 * Runs wallet accounts against the stub servers, all built from the sample phrase. It checks that
 * the seed opens only with the current password and the matching phrase, that a Bitcoin account
 * syncs, honours do-not-spend outputs, signs valid inputs and keeps its change, and that an
 * Ethereum account moves an ERC-20 token. Transaction history is queried through JSON filters.
 */
package com.evrevia.core.wallet;

import com.evrevia.TestEnv;
import com.evrevia.app.AppException;
import com.evrevia.core.SecureString;
import com.evrevia.core.coins.CoinType;
import com.evrevia.core.crypto.DECrypterElement;
import com.evrevia.core.wallet.families.bitcoin.BitcoinBaseWallet;
import com.evrevia.core.wallet.families.bitcoin.UnspentOutput;
import com.evrevia.core.wallet.families.ethereum.EthFamilyWallet;
import com.evrevia.core.wallet.transaction.CryptoTransaction.TransactionFilter;

import org.bitcoinj.core.LegacyAddress;
import org.bitcoinj.core.Transaction;
import org.bitcoinj.core.Utils;
import org.bitcoinj.params.MainNetParams;
import org.bitcoinj.script.Script;
import org.bitcoinj.script.ScriptBuilder;
import org.junit.BeforeClass;
import org.junit.Test;

import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

public class WalletTest {
    private static final List<String> WORDS = Arrays.asList(TestEnv.SAMPLE_PHRASE.split(" "));
    private static final String CONTRACT = "0x7e57000000000000000000000000000000000001";
    private static final String ETH_PAYEE = "0x58a57ed9d8d624cbd12e2c467d34787555bb1b25";

    @BeforeClass
    public static void startServers() throws Exception {
        TestEnv.startServers();
    }

    @Test
    public void seedOpensOnlyWithItsPasswordAndPhrase() throws Exception {
        Wallet wallet = Wallet.fromMnemonic(WORDS, null, password("one"));
        assertTrue(wallet.checkDecrypter(password("one")).isSuccess());
        assertEquals("WRONG_PASSWORD", wallet.checkDecrypter(password("two")).getErrorCode());
        try {
            // A freshly generated 128-bit phrase is not this wallet's seed, so resetting the
            // password with it must fail with WRONG_SEED.
            wallet.resetEncryptionFromSeed(Arrays.asList(Wallet.generateMnemonicString(128).split(" ")), null, password("two"));
            fail("another seed was accepted");
        } catch (AppException e) {
            assertEquals("WRONG_SEED", e.getCode());
        }
        // Resetting with the real phrase re-encrypts under the new password, after which the old
        // password must be refused.
        wallet.resetEncryptionFromSeed(WORDS, null, password("two"));
        assertTrue(wallet.checkDecrypter(password("two")).isSuccess());
        assertTrue(wallet.checkDecrypter(password("one")).isFailure());
    }

    @Test
    public void bitcoinAccountSyncsAndSpendsAroundDoNotSpend() throws Exception {
        Wallet wallet = Wallet.fromMnemonic(WORDS, null, password("pw"));
        BitcoinBaseWallet account = (BitcoinBaseWallet) wallet.addAccount(CoinType.BITCOIN, null, null, password("pw"));
        // A second account on an explicit path in the same wallet serves as an in-wallet receiver.
        BitcoinBaseWallet other = (BitcoinBaseWallet) wallet.addAccount(CoinType.BITCOIN, null, "m/44'/0'/1'", password("pw"));
        account.sync().get();
        // The 0.03 balance and the two issued receive addresses come from the stub ledger; the
        // current receive address is the second one.
        assertEquals("0.03", account.getBalance().toPlainString());
        List<AbstractAddress> issued = account.getIssuedReceiveAddresses();
        assertEquals(2, issued.size());
        assertEquals(issued.get(1), account.getReceiveAddress());

        UnspentOutput kept = account.getUnspentOutputs(true, true).values().iterator().next();
        account.setUnspentOutputDoNotSpent(kept, true);
        // With the second flag false, outputs marked do-not-spend are left out, so the marked
        // output cannot be chosen as an input.
        assertFalse(account.getUnspentOutputs(true, false).containsKey(kept.getId()));
        String hex = account.signTransaction(other.getReceiveAddress(), CoinType.BITCOIN.value("0.005"), null, null,
                password("pw"));
        Transaction tx = new Transaction(MainNetParams.get(), Utils.HEX.decode(hex));
        // Verifies that input 0 correctly spends a pay-to-address output of the first issued
        // address, with all script checks on.
        tx.getInput(0).getScriptSig().correctlySpends(tx, 0, null, null, ScriptBuilder.createOutputScript(
                LegacyAddress.fromBase58(MainNetParams.get(), issued.get(0).getAddress())), Script.ALL_VERIFY_FLAGS);
        String hash = account.broadcast(hex);
        account.sync().get();
        other.sync().get();
        // 0.03 less 0.005 sent leaves 0.025; the lower 0.0249548 means 0.0000452 went to the fee.
        assertEquals("0.0249548", account.getBalance().toPlainString());
        // Only the kept output and the change output at index 1 of the new transaction remain
        // unspent.
        assertEquals(List.of(kept.getId(), hash + ":1"), List.copyOf(account.getUnspentOutputs(false, true).keySet()));
        // Change goes back to the current receive address, not to a new address.
        assertEquals(issued.get(1), account.getUnspentOutput(hash + ":1").getAddress());
        assertEquals("0.005", other.getBalance().toPlainString());

        assertEquals(List.of(hash), hashes(account, null, "{\"direction\": \"sent\"}"));
        // The search text is a 10-character slice of the hash, so a partial hash must match.
        assertEquals(List.of(hash), hashes(other, null, "{\"direction\": \"received\", \"search\": \"" + hash.substring(10, 20) + "\"}"));
        assertEquals(List.of(), hashes(other, null, "{\"direction\": \"sent\"}"));
    }

    @Test
    public void ethereumTokenSendMovesTheToken() throws Exception {
        Wallet wallet = Wallet.fromMnemonic(WORDS, null, password("pw"));
        EthFamilyWallet account = (EthFamilyWallet) wallet.addAccount(CoinType.ETHEREUM, null, null, password("pw"));
        CoinType token = account.addErc20Token("Sample Token", CONTRACT, "SMPL", 18).getCoinType();
        account.sync().get();
        assertEquals("1", account.getBalance().toPlainString());
        // The token's balance is tracked apart from the account's own coin balance.
        assertEquals("1000", account.getBalance(token).toPlainString());
        AbstractAddress payee = CoinType.ETHEREUM.newAddress(ETH_PAYEE);
        String hash = account.broadcast(account.signTransaction(payee, token.value("250"), null, null, password("pw")));
        account.sync().get();
        assertEquals("750", account.getBalance(token).toPlainString());
        // A token send still costs the account's own coin: 1 drops to 0.9987, a fee of 0.0013.
        assertEquals("0.9987", account.getBalance().toPlainString());

        // The search is an upper-cased slice of the payee address, so address search ignores hex
        // case.
        assertEquals(List.of(hash), hashes(account, null, "{\"search\": \"" + ETH_PAYEE.substring(5, 15).toUpperCase() + "\"}"));
        assertEquals(List.of(), hashes(account, null, "{\"search\": \"nothing like it\"}"));
        account.broadcast(account.signTransaction(payee, CoinType.ETHEREUM.value("0.1"), null, null, password("pw")));
        account.sync().get();
        // After a plain coin send, filtering by the token type with an empty filter returns only
        // the token transaction.
        assertEquals(List.of(hash), hashes(account, token, ""));
    }

    /**
     * Returns the hashes of the transactions that match the filter, in the order the account lists
     * them; a null type means no coin restriction.
     */
    private static List<String> hashes(WalletAccount account, CoinType type, String filterData) {
        return account.getTransactions(new TransactionFilter(type, filterData)).toList().stream()
                .map(tx -> tx.getHashAsString()).toList();
    }

    private static DECrypterElement password(String password) {
        return new DECrypterElement(new SecureString(password));
    }
}
