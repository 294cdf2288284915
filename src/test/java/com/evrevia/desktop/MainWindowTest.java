package com.evrevia.desktop;

import com.evrevia.TestEnv;
import com.evrevia.app.WalletApplication;
import com.evrevia.core.SecureString;
import com.evrevia.core.network.ServerClientController;
import com.evrevia.desktop.bridge.AppTransactionBridge;
import com.evrevia.desktop.bridge.EvreviaBridge;
import com.teamdev.jxbrowser.chromium.JSObject;

import javax.swing.JTextArea;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

// the sample ledger's balances before the sweep, its history after
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MainWindowTest extends Page {
    private static final String PAYEE = "1EBuf21icKTE5m3HWVndKx2bTxvqrWCqV6";

    @Test
    public void start() throws Exception {
        // On this page window is a JSObject whose properties must be the very bridge instances the
        // app registered, checked by identity.
        JSObject window = page.executeJavaScriptAndReturnValue("window").asObject();
        assertSame(EvreviaBridge.getInstance(), window.getProperty("EvreviaBridge"));
        assertSame(w, window.getProperty("WalletApplicationBridge"));
        assertSame(AppTransactionBridge.getInstance(EvreviaBridge.getInstance()), window.getProperty("AppTransactionBridge"));
    }

    @Test
    public void balancesAndBlocksOnSync() throws Exception {
        w.resetWallet();
        // Two newBlock and two newBalance messages are awaited and joined, so the substring checks
        // pass whatever order the values arrive in.
        String s = "" + await(page, "newBlock") + await(page, "newBlock") + await(page, "newBalance") + await(page, "newBalance");
        assertTrue(s.contains(":840000") && s.contains(":19000000") && s.contains(":\"0.03\"") && s.contains(":\"1\""));
    }

    @Test
    public void createOrRestoreWallet() throws Exception {
        w.requestCreateWalletWindow();
        // shown waits for the window holding a component named phrase, and the generated phrase is
        // read from that text area before the dialog is confirmed.
        String phrase = ((JTextArea) find(shown("phrase"), named("phrase"))).getText();
        dialog("ok");
        ok("createWallet");
        assertTrue(w.checkMnemonic(phrase).isSuccess());
        // The sample phrase must be reported as not safe.
        assertFalse(w.checkMnemonicSafety(TestEnv.SAMPLE_PHRASE));
        w.requestRestoreWalletWindow();
        dialog("ok", "phrase", TestEnv.SAMPLE_PHRASE, "passphrase", "x");
        ok("restoreWallet");
        w.requestSetWalletAuthentication(false);
        dialog("ok", "password", PW, "password2", PW);
        ok("setWalletAuthentication");
        // With passphrase x the restored wallet must be selected and get an id other than
        // walletId; selectWallet below returns later tests to the sample wallet.
        JSONObject made = new JSONObject(w.restoreWallet()).getJSONObject("result");
        assertTrue(made.getBoolean("selected") && !made.getString("id").equals(walletId));
        w.selectWallet(walletId);
    }

    @Test
    public void manageWallets() throws Exception {
        // The second wallet is created through WalletApplication.factory() directly with password
        // PW, not through the bridge, and its id is read from the result.
        String other = WalletApplication.factory().createWallet(new SecureString(w.createRecoveryPhrase()), null, pw(), false)
                .getResult().getId();
        w.setWalletName(walletId, "Main");
        assertTrue(w.getWallets().contains("\"name\":\"Main\""));
        w.selectWallet(other);
        assertTrue(w.getActiveWallet().contains(other));
        // The sample wallet is selected again before the other one is deleted, and deleteWallet
        // then reports success to the page.
        w.selectWallet(walletId);
        w.deleteWallet(other);
        ok("deleteWallet");
        assertFalse(w.getWallets().contains(other));
    }

    @Test
    public void coinsAndAccounts() throws Exception {
        assertTrue(w.getSupportedCoins().contains("ethereum.main"));
        unlock();
        w.addCoins("[{\"coinType\":\"bitcoin.test\"}]");
        // The new account's id comes from the page's addCoins reply, not from the call's return.
        String id = r("addCoins").getJSONArray("result").getJSONObject(0).getString("accountId");
        assertTrue(w.getWalletAccountsAndFavorites().contains(id));
        assertTrue(w.deleteAccount(id));
        assertFalse(w.getWalletAccountsAndFavorites().contains(id));
    }

    @Test
    public void receiveAndIssuedAddresses() throws Exception {
        JSONArray issued = new JSONArray(w.getAddresses(btc));
        // Issued addresses come back spaced in groups of four characters, and the receive address
        // must be the second issued entry.
        assertEquals("1LqB GSKu X5yY Uonj xT5q GfpU sXKY YWea bA", issued.getString(0));
        assertEquals(issued.getString(1), w.getReceiveAddress(btc));
    }

    @Test
    public void transferAndExchange() throws Exception {
        String withdrawal = "0x58a57ed9d8d624cbd12e2c467d34787555bb1b25";
        // Exchanging 0.01 from btc to ethereum.main must report category EXCHANGE and a receive
        // value of 0.2.
        JSONObject exchange = new JSONObject(w.createTransaction(btc, "", withdrawal, "ethereum.main", "0.01"));
        assertEquals("EXCHANGE 0.2", exchange.getString("category") + " " + exchange.getString("receiveValue"));
        send();
        // Queries the test server's ledger directly: 200000000000000000 wei is 0.2 ether at 18
        // decimals.
        String ledger = new ServerClientController("", System.getProperty("evrevia.servers")).get("/coins/ethereum.main/address/" + withdrawal);
        assertEquals("200000000000000000", new JSONObject(ledger).getString("balance"));
        // Consumes the balance message from the exchange, so the await after the transfer gets the
        // transfer's own update.
        await(page, "newBalance");
        JSONObject transfer = new JSONObject(w.createTransaction(btc, "", PAYEE, "", "0.001"));
        assertEquals("TRANSFER 0.0000452", transfer.getString("category") + " " + transfer.getString("fee"));
        send();
        // 0.0188416 equals 0.029932, the balance sweepKey leaves, minus 0.01, minus 0.001 and
        // minus twice the 0.0000452 fee.
        assertTrue(await(page, "newBalance").toString().contains("\"balance\":\"0.0188416\""));
    }

    @Test
    public void sweepKey() throws Exception {
        String key = "L4p2b9VAf8k5aUahF1JCJUzZkgNEAqLfq8DDdQiyAprQAKSbu8hf";
        assertFalse(w.isPrivateKeyEncrypted(key));
        assertTrue(w.getSweepSupportedAccounts().contains(btc) && !w.getSweepSupportedAccounts().contains(eth));
        // This key holds no coins, so the sweep must fail on the page with ERR_NO_COINS. The
        // second key sweeps a send value of 0.029932, which after send() must be the new balance.
        w.sweepWallet(btc, "KwDiBf89QgGbjEhKnhXJuH7LrciVrZi3qYjgd9M7rFU74NMTptX4", "");
        assertEquals("ERR_NO_COINS", r("sweepWalletError").getString("errorCode"));
        w.sweepWallet(btc, key, "");
        assertEquals("0.029932", r("sweepWalletCompleteTransaction").getJSONObject("result").getString("sendValue"));
        send();
        assertTrue(await(page, "newBalance").toString().contains("\"balance\":\"0.029932\""));
    }

    @Test
    public void transactionsFilteredAndUnspentOutputs() throws Exception {
        JSONArray sent = new JSONArray(w.getTransactionsFiltered(btc, "", "{\"direction\":\"sent\"}"));
        // Only sent transactions exist for btc, and the transaction of the first unspent output
        // must be the first sent one.
        assertEquals("[]", w.getTransactionsFiltered(btc, "", "{\"direction\":\"received\"}"));
        String id = new JSONArray(w.getUnspentOutputs(btc)).getJSONObject(0).getString("id");
        assertEquals(sent.getJSONObject(0).getString("hash"), new JSONObject(w.getOutputTransaction(btc, id)).getString("hash"));
        w.setUnspentOutputDoNotSpent(btc, true, id);
        w.setOutputLabel(btc, "savings", id);
        JSONObject output = new JSONArray(w.getUnspentOutputs(btc)).getJSONObject(0);
        assertTrue(output.getBoolean("doNotSpend") && output.getString("label").equals("savings"));
        // doNotSpend is cleared again because transferAndExchange, which runs after this test,
        // spends from btc.
        w.setUnspentOutputDoNotSpent(btc, false, id);
    }

    @Test
    public void unlockAndSync() throws Exception {
        unlock();
        w.unlockAndSyncTransactions();
        ok("unlockAndSyncTransactions");
        // A second unlockAndSyncTransactions right after the first must report success false.
        w.unlockAndSyncTransactions();
        assertFalse(r("unlockAndSyncTransactions").getBoolean("success"));
    }

    @Test
    public void changePasswordFromPasswordAndFromPhrase() throws Exception {
        w.requestRestoreWalletWindow();
        // First change, from the phrase: the restore dialog takes the sample phrase and the
        // authentication dialog takes new twice, after which resetEncryption must succeed.
        dialog("ok", "phrase", TestEnv.SAMPLE_PHRASE);
        w.requestSetWalletAuthentication(true);
        dialog("ok", "password", "new", "password2", "new");
        w.resetEncryption(walletId);
        ok("resetEncryption");
        // Second change, from the password: the unlock dialog takes new, then the authentication
        // dialog sets PW again, which unlock() and later tests need.
        w.requestUnlockWalletDialog(walletId, true);
        dialog("ok", "password", "new");
        dialog("ok", "password", PW, "password2", PW);
        w.resetEncryption(walletId);
        ok("resetEncryption");
        unlock();
    }

    @Test
    public void showRecoveryPhrase() throws Exception {
        w.requestRecoveryPhraseDialog(walletId);
        dialog("ok", "password", PW);
        // After the password is entered, the text area must show the sample phrase; the dialog is
        // then closed with ok.
        assertEquals(TestEnv.SAMPLE_PHRASE, ((JTextArea) find(shown("phrase"), named("phrase"))).getText());
        dialog("ok");
    }

    @Test
    public void ratesCurrenciesAndSettings() throws Exception {
        w.updateExchangeRates();
        assertTrue(w.getRates().contains("\"BTC\":60000"));
        assertTrue(w.getCurrencyCodes().contains("\"id\":\"EUR\""));
        w.setExchangeCurrencyCode("EUR");
        assertTrue(w.getSettings().contains("EUR"));
        // After switching to EUR the BTC rate changes asynchronously, so until polls for up to 15
        // s for the 55200 value.
        until(() -> w.getRates().contains("\"BTC\":55200") ? true : null);
    }

    @Test
    public void appVersionWhatsNewAndUpdateCheck() throws Exception {
        // The first whatsNew entry must be the running version, which appVersion gives with a v
        // prefix.
        assertEquals(w.appVersion(), "v" + new JSONArray(w.whatsNew()).getJSONObject(0).getString("version"));
        // The update threshold sits between 23 and 24.
        assertTrue(w.isUpdateNeeded(24) && !w.isUpdateNeeded(23));
    }

    @Test
    public void addErc20Token() throws Exception {
        String contract = "0x7e57000000000000000000000000000000000001";
        assertTrue(w.addErc20Token(eth, contract, "Sample Token", "SMPL", "18").contains("\"type\":\"ethereum.main:" + contract));
        assertTrue(w.getWalletAccountsAndFavorites().contains("SMPL"));
        JSONArray rows = new JSONArray(w.getWalletAccountsAndFavorites());
        // The token is taken to be the last row of getWalletAccountsAndFavorites; it is removed
        // with deleteAccounts, which answers on the page.
        w.deleteAccounts(new JSONArray().put(rows.getJSONObject(rows.length() - 1)).toString());
        assertTrue(r("deleteAccounts").getBoolean("success"));
        assertFalse(w.getWalletAccountsAndFavorites().contains("SMPL"));
        // The short address 0x7e57 must be rejected with TOKEN_INVALID_CONTRACT.
        assertTrue(w.addErc20Token(eth, "0x7e57", "Bad", "BAD", "18").contains("TOKEN_INVALID_CONTRACT"));
    }

    @Test
    public void addressBookAndDomainSearch() throws Exception {
        w.setAddressName("bitcoin.main", PAYEE, "Alice");
        // Searching by the prefix ali must find the address saved under Alice, and alice.crypto
        // must resolve to the ethereum address checked below.
        w.searchWithDomains("bitcoin.main", "ali");
        assertTrue(r("searchWithDomains").toString().contains(PAYEE));
        w.searchWithDomains("ethereum.main", "alice.crypto");
        assertTrue(r("searchWithDomains").toString().contains("0x58a57ed9d8d624cbd12e2c467d34787555bb1b25"));
        w.removeAddressName("bitcoin.main", PAYEE);
        // With that entry removed, the address book must be empty.
        assertEquals("[]", w.getAllAddresses());
    }

    @Test
    public void sponsorBanner() throws Exception {
        w.getBanner("dashboard");
        assertEquals("sample-1", r("getSponsorReply").getJSONObject("result").getString("id"));
        w.bannerUserInteraction("dashboard", btc);
        w.disableSponsor("dashboard");
        w.getBanner("dashboard");
        // The domain search and its awaited reply come after the last getBanner, which gives any
        // getSponsorReply time to be listed before the list is checked.
        w.searchWithDomains("bitcoin.main", "");
        r("searchWithDomains");
        assertFalse(page.getScripts().toString().contains("getSponsorReply"));
    }
}
