package com.evrevia.core.wallet;

import com.evrevia.TestEnv;
import com.evrevia.app.AppConfig;
import com.evrevia.app.AppException;
import com.evrevia.core.SecureString;
import com.evrevia.core.coins.CoinType;
import com.evrevia.core.coins.Value;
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
import org.json.JSONObject;
import org.junit.BeforeClass;
import org.junit.Test;

import java.io.File;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.*;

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
        assertEquals(TestEnv.SAMPLE_PHRASE, wallet.getMnemonic(password("one")).toUnsecureString());
        for (List<String> words : List.of(Arrays.asList(Wallet.generateMnemonicString(128).split(" ")), WORDS)) {
            try {
                wallet.resetEncryptionFromSeed(words, words == WORDS ? "another passphrase" : null, password("two"));
                fail("another seed was accepted");
            } catch (AppException e) {
                assertEquals("WRONG_SEED", e.getCode());
            }
        }
        assertTrue(wallet.checkDecrypter(password("one")).isSuccess());
        wallet.addAccount(CoinType.BITCOIN, null, null, password("one"));
        wallet.resetEncryptionFromSeed(WORDS, null, password("two"));
        Wallet loaded = Wallet.load(new File(AppConfig.WalletsDir, wallet.getId() + ".json"));
        assertEquals(wallet.getId(), loaded.getId());
        assertTrue(loaded.checkDecrypter(password("two")).isSuccess());
        assertTrue(loaded.checkDecrypter(password("one")).isFailure());
        assertEquals("1LqBGSKuX5yYUonjxT5qGfpUsXKYYWeabA", loaded.getAccounts().get(0).getReceiveAddress().getAddress());
    }

    @Test
    public void bitcoinAccountSyncsAndSpendsAroundDoNotSpend() throws Exception {
        Wallet wallet = Wallet.fromMnemonic(WORDS, null, password("pw"));
        BitcoinBaseWallet account = (BitcoinBaseWallet) wallet.addAccount(CoinType.BITCOIN, null, null, password("pw"));
        BitcoinBaseWallet other = (BitcoinBaseWallet) wallet.addAccount(CoinType.BITCOIN, "Savings", "m/44'/0'/1'", password("pw"));
        account.sync().get();
        assertTrue(account.isConnected());
        assertEquals(840000, account.getLastBlockSeenHeight());
        assertEquals("0.03", account.getBalance().toPlainString());
        List<AbstractAddress> issued = account.getIssuedReceiveAddresses();
        assertEquals(2, issued.size());
        assertEquals(issued.get(1), account.getReceiveAddress());

        UnspentOutput kept = account.getUnspentOutputs(true, true).values().iterator().next();
        account.setUnspentOutputDoNotSpent(kept, true);
        assertFalse(account.getUnspentOutputs(true, false).containsKey(kept.getId()));
        Value amount = CoinType.BITCOIN.value("0.005");
        Value fee = account.estimateFee(other.getReceiveAddress(), amount, null, null);
        assertEquals("0.0000452", fee.toPlainString());
        String hex = account.signTransaction(other.getReceiveAddress(), amount, null, null, password("pw"));
        Transaction tx = new Transaction(MainNetParams.get(), Utils.HEX.decode(hex));
        tx.getInput(0).getScriptSig().correctlySpends(tx, 0, null, null, ScriptBuilder.createOutputScript(
                LegacyAddress.fromBase58(MainNetParams.get(), issued.get(0).getAddress())), Script.ALL_VERIFY_FLAGS);
        String hash = account.broadcast(hex);
        account.sync().get();
        other.sync().get();
        assertEquals("0.0249548", account.getBalance().toPlainString());
        assertEquals(List.of(kept.getId(), hash + ":1"), List.copyOf(account.getUnspentOutputs(false, true).keySet()));
        assertEquals(issued.get(1), account.getUnspentOutput(hash + ":1").getAddress());
        assertEquals(3, account.getIssuedReceiveAddresses().size());
        assertEquals("0.005", other.getBalance().toPlainString());
        assertEquals("Savings", other.getName());

        assertEquals(List.of(hash), hashes(account, "{\"direction\": \"sent\"}"));
        assertEquals(List.of(), hashes(account, "{\"direction\": \"received\"}"));
        assertEquals(List.of(hash), hashes(other, "{\"direction\": \"received\", \"search\": \"" + hash.substring(10, 20) + "\"}"));
        assertEquals(List.of(), hashes(other, "{\"direction\": \"sent\"}"));
    }

    @Test
    public void ethereumTokenSendMovesTheToken() throws Exception {
        Wallet wallet = Wallet.fromMnemonic(WORDS, null, password("pw"));
        EthFamilyWallet account = (EthFamilyWallet) wallet.addAccount(CoinType.ETHEREUM, null, null, password("pw"));
        CoinType token = account.addErc20Token("Sample Token", CONTRACT, "SMPL", 18).getCoinType();
        account.sync().get();
        assertEquals("1", account.getBalance().toPlainString());
        assertEquals("1000", account.getBalance(token).toPlainString());
        AbstractAddress payee = CoinType.ETHEREUM.newAddress(ETH_PAYEE);
        Value amount = token.value("250");
        assertEquals("0.0013", account.estimateFee(payee, amount, null, null).toPlainString());
        String hash = account.broadcast(account.signTransaction(payee, amount, null, null, password("pw")));
        account.sync().get();
        assertEquals("750", account.getBalance(token).toPlainString());
        assertEquals("0.9987", account.getBalance().toPlainString());
        assertEquals(1, account.getNonce().intValue());
        JSONObject reply = new JSONObject(account.getServerClient().get("/coins/ethereum.main/address/" + ETH_PAYEE));
        assertEquals("250000000000000000000", reply.getJSONObject("tokens").getString(CONTRACT));

        assertEquals(List.of(hash), hashes(account, "{\"search\": \"" + ETH_PAYEE.substring(5, 15).toUpperCase() + "\"}"));
        assertEquals(List.of(hash), hashes(account, "not json"));
        assertEquals(List.of(hash), hashes(account, "{\"search\": \"\", \"direction\": \"sent\"}"));
        assertEquals(List.of(), hashes(account, "{\"search\": \"nothing like it\"}"));
        assertEquals(List.of(), account.getTransactions(new TransactionFilter(CoinType.ETHEREUM, null)).toList());
        assertEquals(hash, account.getTransactions(new TransactionFilter(token, "")).toList().get(0).getHashAsString());
    }

    private static List<String> hashes(WalletAccount account, String filterData) {
        return account.getTransactions(new TransactionFilter(null, filterData)).toList().stream()
                .map(tx -> tx.getHashAsString()).toList();
    }

    private static DECrypterElement password(String password) {
        return new DECrypterElement(new SecureString(password));
    }
}
