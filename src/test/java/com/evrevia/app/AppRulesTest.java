/*
 * Exercises app-level rules against the stub servers. The rules cover seed phrase checks and their
 * error codes, the validation and fee flag of prepared transactions, exchange quotes, sweeping a
 * loose key, reloading wallets from disk, domain lookup and banners. One shared wallet with a
 * Bitcoin and an Ethereum account is created once and synced, and the tests draw on its Bitcoin
 * balance from the stub ledger.
 */
package com.evrevia.app;

import com.evrevia.TestEnv;
import com.evrevia.core.SecureString;
import com.evrevia.core.coins.CoinType;
import com.evrevia.core.crypto.DECrypterElement;
import com.evrevia.core.wallet.AbstractAddress;
import com.evrevia.core.wallet.SerializedKey;
import com.evrevia.core.wallet.Wallet;
import com.evrevia.core.wallet.families.bitcoin.BitcoinBaseWallet;

import org.bitcoinj.core.ECKey;
import org.bitcoinj.core.LegacyAddress;
import org.bitcoinj.crypto.MnemonicCode;
import org.bitcoinj.params.MainNetParams;
import org.junit.BeforeClass;
import org.junit.Test;

import java.io.File;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

public class AppRulesTest {
    private static final String PAYEE = "1EBuf21icKTE5m3HWVndKx2bTxvqrWCqV6";
    private static WalletApplication app;
    private static Wallet wallet;
    private static BitcoinBaseWallet btc;

    @BeforeClass
    public static void createSampleWallet() throws Exception {
        TestEnv.startServers();
        app = WalletApplication.factory();
        wallet = app.createWallet(new SecureString(TestEnv.SAMPLE_PHRASE), null, pw("pw"), true).getResult();
        // get(0) is the Bitcoin account, the first of the two coin settings passed in.
        btc = (BitcoinBaseWallet) app.addCoins(List.of(new CoinSettings(CoinType.BITCOIN, null, null),
                new CoinSettings(CoinType.ETHEREUM, "", null)), pw("pw")).getResult().get(0);
        // Syncing first gives the Bitcoin account the stub ledger's balance, which the transfer
        // and sweep tests spend.
        btc.sync().get();
    }

    @Test
    public void phrasesGetTheirOwnErrorCodes() throws Exception {
        // 16 bytes of entropy give a 12-word phrase with a valid checksum and no repeated words,
        // so every safety check passes.
        String safe = String.join(" ", MnemonicCode.INSTANCE.toMnemonic(new byte[]{1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13, 14, 15, 16}));
        assertTrue(AppHelper.isSeedPhraseSafe(safe).isSuccess());
        assertEquals("SEED_INVALID_LENGTH", AppHelper.isSeedPhraseValid("abandon abandon").getErrorCode());
        // Replacing the last word with one outside the word list must be reported as an invalid
        // word, not as a bad checksum.
        assertEquals("SEED_INVALID_WORD", AppHelper.isSeedPhraseValid(safe.replaceFirst("\\w+$", "evrevia")).getErrorCode());
        assertEquals("SEED_INVALID_CHECKSUM", AppHelper.isSeedPhraseSafe("abandon ".repeat(12)).getErrorCode());
        // 4 bytes of entropy give a 3-word phrase that is valid but too short to count as safe.
        String threeWords = String.join(" ", MnemonicCode.INSTANCE.toMnemonic(new byte[4]));
        assertEquals("SEED_TOO_SHORT", AppHelper.isSeedPhraseSafe(threeWords).getErrorCode());
        // The sample phrase is used to build wallets elsewhere, yet it still fails the safety
        // check because it repeats a word.
        assertEquals("SEED_REPEATED_WORDS", AppHelper.isSeedPhraseSafe(TestEnv.SAMPLE_PHRASE).getErrorCode());
    }

    @Test
    public void preparedTransactionsCheckReceiverAmountAndFee() throws Exception {
        AbstractAddress payee = CoinType.BITCOIN.newAddress(PAYEE);
        // The checks run in order: receiver, then amount, then balance. Each input below breaks
        // only one of them, so each gets its own code.
        assertEquals("NO_RECEIVER_ADDRESS", transfer(null, "0.001").prepareTransaction().getErrorCode());
        assertEquals("INVALID_AMOUNT", transfer(payee, "0").prepareTransaction().getErrorCode());
        assertEquals("INSUFFICIENT_FUNDS", transfer(payee, "1").prepareTransaction().getErrorCode());
        // Sending the whole balance passes the balance check, but the fee, being in the same coin,
        // pushes the total past the balance, so preparation succeeds with the fee flag set.
        AppTransaction all = transfer(payee, btc.getBalance().toPlainString());
        assertTrue(all.prepareTransaction().isSuccess());
        assertTrue(all.getFeeError());
        AppTransaction exchange = new AppTransaction.Builder().setExchanger(AppExchange.getInstance().getExchanger("shapeshift"))
                .setTransactionCategory(AppTransaction.TransactionCategory.EXCHANGE).setAccountFrom(btc)
                .setCoinTypeFrom(CoinType.BITCOIN).setCoinTypeTo(CoinType.ETHEREUM).setReceiverAddress(payee)
                .setSendValue(CoinType.BITCOIN.value("0.01")).build();
        assertTrue(exchange.prepareTransaction().isSuccess());
        // The expected receive value comes from the rate that the stub exchange server returns for
        // this pair.
        assertEquals("0.2", exchange.getReceiveValue().toPlainString());
    }

    @Test
    public void sweepMovesAKeysCoinsIntoTheAccount() throws Exception {
        ECKey key = new ECKey();
        String wif = key.getPrivateKeyAsWiF(MainNetParams.get());
        // Funds a freshly generated key's address from the shared account, so the sweep has
        // exactly one known amount to collect.
        AppTransaction fund = transfer(CoinType.BITCOIN.newAddress(LegacyAddress.fromKey(MainNetParams.get(), key).toString()), "0.005");
        assertTrue(fund.prepareTransaction().isSuccess());
        assertTrue(fund.sendTransaction(pw("pw")).isSuccess());
        AppTransaction sweep = (AppTransaction) sweep(wif, null);
        // The swept amount is 0.0000384 below the 0.005 sent to the key.
        assertEquals("0.0049616", sweep.getSendValue().toPlainString());
        assertTrue(sweep.sendTransaction(null).isSuccess());
        // Once swept, the key's address is empty, so a second sweep must report NO_COINS instead
        // of completing.
        assertEquals(SweepWallet.Error.NO_COINS, sweep(wif, null));
        // An encrypted key opened with the wrong password must report WRONG_PASSWORD.
        assertEquals(SweepWallet.Error.WRONG_PASSWORD, sweep("6PAQVSxfhzgttKsh4bkvtllVNRR1Qlst2qLp3N0Jjc5D5okIow5Pl2ReTv", "wrong"));
    }

    @Test
    public void walletsAreReadBackFromDisk() throws Exception {
        // A wrong password must make addCoins fail, so the shared wallet still holds only its two
        // accounts for the count below.
        assertTrue(app.addCoins(List.of(new CoinSettings(CoinType.BITCOIN_TEST, null, null)), pw("wrong")).isFailure());
        app.createWallet(new SecureString(TestEnv.SAMPLE_PHRASE), new SecureString("other"), pw("pw"), false);
        Set<String> ids = new HashSet<>();
        // Every file in the wallets folder must load as a wallet, and their ids must match exactly
        // the wallets the app holds in memory.
        for (File file : AppConfig.WalletsDir.listFiles()) {
            ids.add(Wallet.load(file).getId());
        }
        assertEquals(app.getWallets().keySet(), ids);
        assertEquals(2, Wallet.load(new File(AppConfig.WalletsDir, wallet.getId() + ".json")).getAccounts().size());
    }

    @Test
    public void domainsAndBanners() throws Exception {
        // The domain is resolved by the stub servers to the PAYEE address.
        assertEquals(PAYEE, AppAddressBook.getInstance().searchWithDomains(CoinType.BITCOIN, "alice.crypto").getResult().get(0).getAddress());
        assertNotNull(AppBanners.getInstance().getRandomBanner("dashboard"));
        // After its placement is disabled, no banner may be returned for it.
        AppBanners.getInstance().disableBanner("dashboard");
        assertNull(AppBanners.getInstance().getRandomBanner("dashboard"));
    }

    private static AppTransaction transfer(AbstractAddress to, String amount) {
        return new AppTransaction.Builder().setAccountFrom(btc).setCoinTypeFrom(CoinType.BITCOIN)
                .setCoinTypeTo(CoinType.BITCOIN).setReceiverAddress(to).setSendValue(CoinType.BITCOIN.value(amount)).build();
    }

    /**
     * The outcome is read right after startSweeping returns, so this helper expects the callbacks
     * to have run by then; if neither ran, it returns null.
     */
    private static Object sweep(String key, String password) throws Exception {
        Object[] outcome = new Object[1];
        new SweepWallet(btc.getServerClient(), btc, new SerializedKey(key), password, new SweepWallet.OnSweepStatusUpdate() {
            public void status(SweepWallet.TxStatus status) {
            }

            public void error(SweepWallet.Error error, AppResult appResult) {
                outcome[0] = error;
            }

            public void complete(AppTransaction appTransaction) {
                outcome[0] = appTransaction;
            }
        }).startSweeping();
        return outcome[0];
    }

    private static DECrypterElement pw(String password) {
        return new DECrypterElement(new SecureString(password));
    }
}
