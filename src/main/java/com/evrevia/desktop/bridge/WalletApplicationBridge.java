/*
 * Exposes the wallet application to a JavaScript front end. Each public method takes plain strings
 * from the script side, resolves accounts, coin types or wallets through the shared
 * WalletApplication, and returns JSON text or pushes a result back through EvreviaBridge. Slow
 * work and work that uses secrets is queued on a single-thread executor and answered later with
 * executeCallback under a fixed method name, so those tasks run one at a time in submission order.
 * Secrets (decrypter elements, seed, seed passphrase) are staged by setter methods in
 * AppMemoryVault or mNewDECrypterElement before the action that consumes them, and the consuming
 * actions clear what they used in a finally block. Core wallet events arrive through a listener
 * registered at construction and are forwarded to the script side as newBlock, newBalance and
 * walletChanged messages.
 */
package com.evrevia.desktop.bridge;

import com.evrevia.CoreConfig;
import com.evrevia.app.AppAddressBook;
import com.evrevia.app.AppBanners;
import com.evrevia.app.AppConfig;
import com.evrevia.app.AppException;
import com.evrevia.app.AppExchange;
import com.evrevia.app.AppExchangeRates;
import com.evrevia.app.AppHelper;
import com.evrevia.app.AppMemoryVault;
import com.evrevia.app.AppResult;
import com.evrevia.app.AppTransaction;
import com.evrevia.app.CoinSettings;
import com.evrevia.app.Exchanger;
import com.evrevia.app.SeedInfo;
import com.evrevia.app.SweepWallet;
import com.evrevia.app.WalletApplication;
import com.evrevia.core.SecureString;
import com.evrevia.core.WalletConfig;
import com.evrevia.core.coins.CoinID;
import com.evrevia.core.coins.CoinType;
import com.evrevia.core.coins.Value;
import com.evrevia.core.crypto.DECrypterElement;
import com.evrevia.core.database.AppCursor;
import com.evrevia.core.exceptions.AddressMalformedException;
import com.evrevia.core.network.ServerClientController;
import com.evrevia.core.util.GenericUtils;
import com.evrevia.core.wallet.AbstractAddress;
import com.evrevia.core.wallet.AbstractWallet;
import com.evrevia.core.wallet.CoinAccount;
import com.evrevia.core.wallet.MultiAddressAccount;
import com.evrevia.core.wallet.SerializedKey;
import com.evrevia.core.wallet.Wallet;
import com.evrevia.core.wallet.WalletAccount;
import com.evrevia.core.wallet.WalletAccountEventListener;
import com.evrevia.core.wallet.WalletConnectivityStatus;
import com.evrevia.core.wallet.families.bitcoin.BitcoinBaseWallet;
import com.evrevia.core.wallet.families.bitcoin.UTXOFamilyWallet;
import com.evrevia.core.wallet.families.bitcoin.UnspentOutput;
import com.evrevia.core.wallet.families.ethereum.ERC20Token;
import com.evrevia.core.wallet.families.ethereum.EthFamilyWallet;
import com.evrevia.core.wallet.transaction.AbstractTransaction;
import com.evrevia.core.wallet.transaction.CryptoTransaction;
import com.evrevia.desktop.App;
import com.evrevia.desktop.dialogs.CreateWalletDialog;
import com.evrevia.desktop.dialogs.PasswordDialog;
import com.evrevia.desktop.dialogs.RecoveryPhraseDialog;
import com.evrevia.desktop.dialogs.RestoreWalletDialog;
import com.evrevia.desktop.dialogs.UnlockWalletDialog;
import com.evrevia.sponsor.Sponsors;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Currency;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.stream.Collector;

import javax.annotation.Nullable;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Methods return either a JSON string at once or nothing, with the answer arriving later as a
 * named callback; callers must know which style each method uses.
 */
public class WalletApplicationBridge {
    private static final Logger log = LoggerFactory.getLogger(WalletApplicationBridge.class);
    /**
     * Set by the first getInstance call; the check and the assignment are not synchronized, so the
     * first call is expected to happen on one thread.
     */
    private static WalletApplicationBridge mInstance;
    private final EvreviaBridge mBridge;
    private WalletApplication mWApp;
    /**
     * Only one worker thread, so queued tasks such as addCoins, resetEncryption and the sweep
     * never overlap, and a task queued from inside another task waits until the running one
     * finishes.
     */
    ExecutorService mExecutor = Executors.newSingleThreadExecutor();
    /**
     * The replacement credential for resetEncryption; it must be set through
     * setNewDecrypterElement before resetEncryption runs, and both reset paths destroy it when the
     * wallet call ends, whether it succeeds or throws.
     */
    private DECrypterElement mNewDECrypterElement;

    /**
     * Filled once by the static block below when the class loads; no method re-reads the coin list
     * afterwards.
     */
    private static final JSONArray COIN_TYPES_ARRAY = new JSONArray();
    /**
     * A raw Collector that starts from an empty JSONArray and appends each stream element with
     * put; because it is raw, collect returns Object and callers must cast. The combiner is only
     * used by parallel streams, and the streams shown here are sequential.
     */
    private static Collector jsonArrayCollector = Collector.of(
            JSONArray::new,
            JSONArray::put,
            JSONArray::put
    );

    static {
        // Each supported coin becomes an object with type, symbol, name and icon; a JSONException
        // skips only that coin and logs a message without the exception.
        CoinID.getSupportedCoins().forEach( t -> {
            try {
                JSONObject coinTypeJson = new JSONObject();
                // Subtypes also get subtype true and the parent's id, so a token entry can be
                // linked to the coin it runs on.
                if (t.isSubType()) {
                    coinTypeJson.put("subtype", true);
                    coinTypeJson.put("parent", t.getParentType().getId());
                }
                coinTypeJson.put("type", t.getId()).put("symbol", t.getSymbol()).put("name", t.getName());
                coinTypeJson.put("icon",t.getIcon());
                COIN_TYPES_ARRAY.put(coinTypeJson);
            } catch (JSONException e) {
                log.error("error fetching types");
            }
        });
    }

    /**
     * Later calls ignore their argument and return the instance built with the first bridge passed
     * in.
     */
    public static WalletApplicationBridge getInstance(EvreviaBridge evreviaBridge) {
        if (mInstance == null) {
            mInstance = new WalletApplicationBridge(evreviaBridge);
        }
        return mInstance;
    }

    /**
     * The listener is registered before the rate updater starts, so events raised as soon as the
     * wallet application runs are already forwarded to the script side.
     */
    public WalletApplicationBridge(EvreviaBridge evreviaBridge) {
        mBridge = evreviaBridge;
        mWApp = WalletApplication.factory();
        addWalletListener();
        mWApp.startExchangeRatesUpdater();
    }
    /**
     * Runs both refreshes on the caller's thread and blocks until they return, unlike
     * setExchangeCurrencyCode, which queues the same two calls.
     */
    public void updateExchangeRates(){
        AppExchangeRates.getInstance().updateRatesCrypto();
        AppExchangeRates.getInstance().updateRatesLocal();
    }

    /**
     * Cache for getSupportedCoins: built on the first call and reused, so later changes to
     * CoreConfig.SUPPORTED_COINS would not show up in its output.
     */
    private JSONArray mSupportedCoins;
    public String getSupportedCoins(){
        if(mSupportedCoins != null)
            return mSupportedCoins.toString(); // return cached value

        mSupportedCoins = new JSONArray();
        for(CoinType coinType : CoreConfig.SUPPORTED_COINS){
            mSupportedCoins.put(mBridge.coinTypeToJSON(coinType));
        }
        return mSupportedCoins.toString();
    }
    /**
     * Not cached: the test coin list is converted again on every call.
     */
    public String getSupportedTestCoins(){
        JSONArray supportedTestCoins = new JSONArray();
        for (CoinType coinType : CoreConfig.SUPPORTED_TEST_COINS){
            supportedTestCoins.put(mBridge.coinTypeToJSON(coinType));
        }
        return supportedTestCoins.toString();
    }

    /**
     * Cache for getSupportedCoinsWithSubTypes; if no coin has subtypes it caches an empty array,
     * which is non-null and so is still reused.
     */
    private JSONArray mSupportedCoinsWithSubType;
    public String getSupportedCoinsWithSubTypes() {
        if(mSupportedCoinsWithSubType != null)
            return mSupportedCoinsWithSubType.toString(); // return cached value
        // Keeps only coins with subtypes, in the order of CoreConfig.SUPPORTED_COINS.
        mSupportedCoinsWithSubType = new JSONArray();
        for(CoinType coinType : CoreConfig.SUPPORTED_COINS){
            if (coinType.hasSubTypes()) {
                mSupportedCoinsWithSubType.put(mBridge.coinTypeToJSON(coinType));
            }
        }
        return mSupportedCoinsWithSubType.toString();
    }

    /**
     * getWalletAccounts takes a collection of types, so the single type parsed from coinId is
     * wrapped in a one-element list.
     */
    public String getWalletAccountsForType (String coinId) {
        CoinType coinType = CoinID.typeFromId(coinId);
        ArrayList<CoinType> coinTypes = new ArrayList<>();
        coinTypes.add(coinType);
        List<WalletAccount> walletAccounts = mWApp.getWalletAccounts(coinTypes);
        JSONArray arr = new JSONArray();
        for (WalletAccount account: walletAccounts) {
            arr.put(mBridge.accountToJSON(account));
        }
        return arr.toString();
    }

    /**
     * Expects a JSON array of objects such as {"id":"acc1","coinType":"someCoin"}; every row is
     * turned into a CoinAccount before any deletion starts, and the outcome is reported only
     * through the deleteAccounts callback as true or false.
     */
    public void deleteAccounts (String accountsJsonAsString) {
        mExecutor.submit(new Runnable() {
            @Override
            public void run() {
                ArrayList <CoinAccount> coinAccounts = new ArrayList<>();
                try {
                    JSONArray jsonArrayAccounts = new JSONArray(accountsJsonAsString);
                    for (int i=0; i< jsonArrayAccounts.length(); i++) {
                        JSONObject row = jsonArrayAccounts.getJSONObject(i);
                        // optString returns an empty string for a missing key, so a row with no id
                        // or coinType reaches the lookups below with "".
                        String accountId = row.optString("id");
                        String accountCoinType = row.optString("coinType");
                        CoinType coinType = CoinID.typeFromId(accountCoinType);
                        WalletAccount walletAccount = mWApp.getWalletAccount(accountId);

                        coinAccounts.add( new CoinAccount(walletAccount, coinType) );
                    }
                    // All pairs go to one call, so a parse error in any row (bad JSON, a
                    // non-object entry) throws before this line and no account from the batch is
                    // touched.
                    mWApp.deleteCoinAccounts(coinAccounts);
                    mBridge.executeCallback("deleteAccounts", new AppResult(true));
                } catch (Exception e) {
                    e.printStackTrace();
                    mBridge.executeCallback("deleteAccounts", new AppResult(false));
                }
            }
        });
    }

    /**
     * Runs on the caller's thread and returns false, deleting nothing, when the id matches no
     * account.
     */
    public boolean deleteAccount (String id){
        if (mWApp.getWalletAccount(id) != null) {
            mWApp.deleteAccount(mWApp.getWalletAccount(id));
            return true;
        }
        
        return false;
    }

    /**
     * Builds the preview of a prepared transaction; "id" holds the sending account's id, not a
     * transaction hash.
     */
    JSONObject appTransactionToJson(AppTransaction appTransaction) throws JSONException {
        JSONObject tx = new JSONObject();
        tx.put("id", appTransaction.getWalletAccountFrom().getId());
        // receiveValue is included only for EXCHANGE transactions, since a plain transfer has a
        // single value.
        if (appTransaction.getCategory().equals(AppTransaction.TransactionCategory.EXCHANGE)) {
            tx.put("receiveValue", appTransaction.getReceiveValue());
        }
        tx.put("sendValue", appTransaction.getSendValue().toPlainString());
        tx.put("addressTo", appTransaction.getReceiverAddress().toString());
        tx.put("category", appTransaction.getCategory().toString());
        tx.put("coinTypeFrom", mBridge.coinTypeToJSON(appTransaction.getCoinTypeFrom()));
        tx.put("coinTypeTo", mBridge.coinTypeToJSON(appTransaction.getCoinTypeTo()));
        // A missing fee is reported as the string "0", so the script side always gets a fee field.
        tx.put("fee", appTransaction.getFee() !=null ? appTransaction.getFee().toPlainString(): "0");
        tx.put("feeError", appTransaction.getFeeError());

        return tx;
    }

    /**
     * Used as the mapper in getAddresses, so issued addresses are shown in the same grouped form
     * as getReceiveAddress.
     */
    protected String addressToString(AbstractAddress address) {
        return GenericUtils.addressSplitToGroups(address);
    }

    /**
     * Logs the message together with the exception (createTransaction passes null when there is
     * none) and returns {"method": ..., "error": ...}; this object is the error shape every
     * JSON-returning method here produces.
     */
    private JSONObject getError(String methodName, String errorMessage, Exception e) {
        log.error(errorMessage, e);
        JSONObject json = new JSONObject();
        try {
            json.put("method", methodName);
            json.put("error", errorMessage);
        } catch (JSONException e1) {
            e1.printStackTrace();
        }
        return json;
    }

    /**
     * Forwards only balance, block and wallet-changed events; transaction-confidence, reset,
     * favorite and connectivity events are received and dropped.
     */
    private void addWalletListener () {
        mWApp.setWalletAccountEventListener(new WalletAccountEventListener() {
            @Override
            public void onNewBalance(WalletAccount account) {
                sendBalance(account);
            }

            @Override
            public void onNewBlock(WalletAccount account) {

                // Blocks seen while the account is still loading are not forwarded; only blocks
                // arriving after loading ends become newBlock messages.
                if (!account.isLoading()) {
                    sendBlock(account);
                }
            }

            @Override
            public void onTransactionConfidenceChanged(WalletAccount account, AbstractTransaction tx) {
            }

            @Override
            public void onWalletChanged(WalletAccount account) {
                sendWalletChanged(account);
            }

            @Override
            public void onWalletReset(WalletAccount account) {

            }

            @Override
            public void onFavoriteAdded(CoinType subType) {

            }

            @Override
            public void onFavoriteRemoved(CoinType subType) {

            }

            @Override
            public void onConnectivityStatus(WalletAccount account, WalletConnectivityStatus connectivityStatus) {

            }
        });
    }

    /**
     * Sends {"method":"newBlock","result":[status]} with the account's status JSON; if building it
     * throws, an error object is sent in its place so the script side still receives a message.
     */
    private void sendBlock(WalletAccount account) {
        log.info("new block "+account.getLastBlockSeenHeight());

        try {
            mBridge.sendDataToJS(new JSONObject()
                    .put("method", "newBlock")
                    .put("result", new JSONArray()
                            .put(mBridge.accountStatusToJSON(account))));
        } catch (JSONException e) {
            mBridge.sendDataToJS(getError("sendBlock", "error sending new block for account "+account.getDefaultAccountName() , e));
        }
    }

    /**
     * Same message shape as sendBlock, but the result carries the full account JSON, which
     * includes the new balance.
     */
    private void sendBalance(WalletAccount account) {
        log.info("new balance "+account.getBalance().toPlainString());
        try {
            mBridge.sendDataToJS(new JSONObject()
                    .put("method", "newBalance")
                    .put("result", new JSONArray()
                            .put(mBridge.accountToJSON(account))));
        } catch (JSONException e) {
            mBridge.sendDataToJS(getError("sendBalance", "error sending new balance for account "+account.getDefaultAccountName() , e));
        }
    }

    /**
     * Uses the status JSON, like newBlock, rather than the full account JSON used by newBalance.
     */
    private void sendWalletChanged(WalletAccount account) {
        log.info("wallet changed "+account.getName());

        try {
            mBridge.sendDataToJS(new JSONObject()
                    .put("method", "walletChanged")
                    .put("result", new JSONArray()
                            .put(mBridge.accountStatusToJSON(account))));
        } catch (JSONException e) {
            mBridge.sendDataToJS(getError("sendBalance", "error sending new balance for account "+account.getDefaultAccountName() , e));
        }
    }

    /**
     * Passes null as the coin type to transactionToJson; on a JSONException nothing is sent to the
     * script side and the failure is only logged with the transaction hash.
     */
    private void sendTransaction(AbstractWallet pocket, AbstractTransaction tx) {
        try {
            JSONObject response = new JSONObject().put("method", "newTransaction")
                    .put("result", new JSONArray()
                            .put(mBridge.transactionToJson(pocket, null, tx)));
            mBridge.sendDataToJS(response);
        } catch (JSONException e) {
            log.error("error sending new transaction " + tx.getHashAsString(), e);
        }
    }

    /**
     * The new currency code is applied at once on the caller's thread, while both rate refreshes
     * are queued on the executor so the caller does not wait for the network.
     */
    public void setExchangeCurrencyCode(String currencyCode) {
        AppExchangeRates.getInstance().setExchangeCurrencyCode(currencyCode);
        mExecutor.submit(new Runnable() {
            @Override
            public void run() {
                AppExchangeRates.getInstance().updateRatesCrypto();
                AppExchangeRates.getInstance().updateRatesLocal();
            }
        });
    }

    /**
     * Wraps the crypto rates under the current currency code, for example {"EUR": {...}}; returns
     * null if the object cannot be built.
     */
    public String getRates() {
        try {
            JSONObject rates = AppExchangeRates.getInstance().getRatesCrypto();
            return new JSONObject().put(AppExchangeRates.getInstance().getExchangeCurrencyCode(), rates).toString();
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Lists the currencies that have local rates, in sorted key order, each as {id, name,
     * selected}, with the active code marked selected.
     */
    public String getCurrencyCodes() {
        JSONObject rates = AppExchangeRates.getInstance().getRatesLocal();
        JSONArray currencies = new JSONArray();
        if (rates != null) {
            Iterator<String> keys = rates.sortedKeys();
            String currentExchangeCode = AppExchangeRates.getInstance().getExchangeCurrencyCode();
            while (keys.hasNext()) {
                String key = keys.next();
                String name = key;
                try {
                    // Currency.getInstance throws for codes that are not ISO 4217 currencies; the
                    // empty catch keeps the raw code as the display name in that case.
                    Currency currency = Currency.getInstance(key);
                    name = currency.getDisplayName(Locale.getDefault());
                } catch(Exception e) {
                }

                // Applied after the locale lookup, so a BTC key is always shown as "Bitcoin"
                // whatever the lookup produced.
                if(key.equalsIgnoreCase("BTC")) {
                    name = "Bitcoin";
                }

                try {
                    JSONObject currencyObj = new JSONObject();
                    currencyObj.put("id", key);
                    currencyObj.put("name", name);
                    // Matched case-insensitively, so "eur" and "EUR" both select the EUR entry; a
                    // null current code throws here and the catch drops that entry.
                    currencyObj.put("selected", currentExchangeCode.equalsIgnoreCase(key));
                    currencies.put(currencyObj);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        } else {
            // With no local rates loaded, a single USD entry marked selected is returned, whatever
            // code is configured.
            try {
                String key = "USD";
                JSONObject currencyObj = new JSONObject();
                currencyObj.put("id", key);
                Currency currency = Currency.getInstance(key);
                currencyObj.put("name", currency.getDisplayName(Locale.getDefault()));
                currencyObj.put("selected", true);
                currencies.put(currencyObj);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return currencies.toString();
    }

    /**
     * Returns {"localSymbol": code}; org.json's put with a null value stores nothing, so a null
     * code or a failed put both yield "{}".
     */
    public String getSettings() {
        JSONObject params = new JSONObject();
        try {
            params = new JSONObject().put("localSymbol", AppExchangeRates.getInstance().getExchangeCurrencyCode());
        } catch (JSONException e) {

        }
        return params.toString();
    }

    public static int appBuildNumber(){
        return App.APP_BUILD_NUMBER;
    }
    public String appVersion() {
        return App.APP_VERSION;
    }
    public String whatsNew(){
        return App.APP_WHATS_NEW;
    }

    /**
     * Strictly lower: a local build of 150 against a remote 151 needs an update, while equal
     * numbers do not.
     */
    public boolean isUpdateNeeded(int remoteBuildNumber){
        return appBuildNumber() < remoteBuildNumber;
    }

    public int coreVersion(){
        return 220;
    }

    public boolean walletExists() {
        return mWApp.walletExists();
    }

    /**
     * An unknown id is ignored without any reply.
     */
    public void startConnection(String accountId) {
        if (mWApp.getWalletAccount(accountId) != null) {
            mWApp.startConnection(mWApp.getWalletAccount(accountId));
        }
    }

    /**
     * The lookup result is used directly, so an unknown id throws NullPointerException; the same
     * holds for isLoading(String).
     */
    public boolean isConnected(String accountId) {
        return mWApp.getWalletAccount(accountId).isConnected();
    }

    public boolean isLoading(String accountId) {
        return mWApp.getWalletAccount(accountId).isLoading();
    }

    public String getWalletAccounts() {
        // The cast is needed because the raw jsonArrayCollector makes collect return Object.
        JSONArray accounts = (JSONArray) mWApp.getWalletAccounts().stream().map(mBridge::accountToJSON).collect(jsonArrayCollector);
        return accounts.toString();
    }

    /**
     * Produces a flat array: each account's entry followed by one entry per favorite subtype, so
     * an account with two favorite tokens adds three entries.
     */
    public String getWalletAccountsAndFavorites() {
        JSONArray accounts = new JSONArray();
        List<WalletAccount> walletAccounts = mWApp.getWalletAccounts();
        if (walletAccounts != null) {
            for (WalletAccount account : walletAccounts) {
                accounts.put(mBridge.accountToJSON(account));
                List<CoinType> types = account.favoriteSubTypes();
                if (types != null) {
                    for (CoinType type : types) {
                        accounts.put(mBridge.accountToJSON(account, type));
                    }
                }
            }
        }
        return accounts.toString();
    }

    /**
     * Returns {id, coinType, isRegisteredOnFio}; the lookup uses the account's zero address, the
     * chain symbol (the parent's symbol for a subtype) and the coin's own symbol, and counts the
     * coin as registered when the returned address is non-empty.
     */
    private JSONObject fioInformationOfCoinToJSON(WalletAccount account, CoinType coinType) {
        JSONObject object = new JSONObject();
        try {
            object.put("id", account.getId());
            object.put("coinType", coinType.getId());
            boolean isCoinOnFio = !mWApp.getFioAddressParentCryptoAddress(account.getZeroAddress().getAddress(), coinType.isSubType() ? coinType.getParentType().getSymbol() : coinType.getSymbol(), coinType.getSymbol()).isEmpty();
            object.put("isRegisteredOnFio", isCoinOnFio);
        } catch (Exception e) {
            e.printStackTrace();
            try {
                object.put("isRegisteredOnFio", false);
            } catch (JSONException jsonException) {
                jsonException.printStackTrace();
            }
        }
        return object;
    }

    /**
     * Walks accounts and favorite subtypes in the same order as getWalletAccountsAndFavorites and
     * delivers the list through the isCoinOnFioRegistered callback, since each lookup may be slow.
     */
    public void getAccountsRegisteredOnFioAddress() {
        mExecutor.submit(new Runnable() {
            @Override
            public void run() {
                ArrayList<JSONObject> array = new ArrayList<>();
                List<WalletAccount> walletAccounts = mWApp.getWalletAccounts();
                if (walletAccounts != null) {
                    for (WalletAccount account : walletAccounts) {
                        array.add( fioInformationOfCoinToJSON(account, account.getCoinType()) );
                        List<CoinType> types = account.favoriteSubTypes();
                        if (types != null) {
                            for (CoinType type : types) {
                                array.add( fioInformationOfCoinToJSON(account, type) );
                            }
                        }
                    }
                }
                mBridge.executeCallback("isCoinOnFioRegistered", new AppResult(array));
            }
        });
    }

    /**
     * An unknown account id hands null to accountToJSON; the coin type lets the same account be
     * shown as one of its subtypes.
     */
    public String getAccount(String accountId, String coinTypeId) {
        CoinType coinType = CoinID.typeFromId(coinTypeId);
        return mBridge.accountToJSON(mWApp.getWalletAccount(accountId), coinType).toString();
    }

    /**
     * Only multi-address accounts have issued receive addresses; any other account, or an unknown
     * id, returns null rather than an empty array.
     */
    public String getAddresses(String accountId) {
        WalletAccount account = mWApp.getWalletAccount(accountId);
        if (account != null && account instanceof MultiAddressAccount) {
            MultiAddressAccount multiAddressAccount = (MultiAddressAccount) account;
            Collection<AbstractAddress> addresses = multiAddressAccount.getIssuedReceiveAddresses();
            return addresses.stream().map(this::addressToString).collect(jsonArrayCollector).toString();
        }
        return null;
    }

    public String getReceiveAddress(String accountId) {
        return GenericUtils.addressSplitToGroups(mWApp.getWalletAccount(accountId).getReceiveAddress());
    }

    /**
     * Prepares a send or exchange and keeps it in AppTransactionBridge for a later step; it
     * returns the preview JSON, or an error object whose "error" key tells the caller that
     * preparation failed.
     */
    public String createTransaction(String accountId, String senderType, String destination, String destinationType, String amount) {
        WalletAccount from = mWApp.getWalletAccount(accountId);
        if (from == null) {
            return getError("createTransaction", "account " + accountId + " does not exist", null).toString();
        }
        AppTransaction.Builder builder = new AppTransaction.Builder();
        CoinType sType = null;
        // An empty senderType, or one the account does not know, falls back to the account's main
        // coin type.
        if (!"".equals(senderType)) {
            sType = from.getCoinType(senderType);
        }
        if (sType == null) {
            sType = from.getCoinType();
        }
        CoinType dType = null;
        // The destination type is looked up globally by id, but an empty or unknown id still falls
        // back to the sending account's main type, not to any global default.
        if (!"".equals(destinationType)) {
            dType = CoinID.typeFromId(destinationType);
        }
        if (dType == null) {
            dType = from.getCoinType();
        }

        // Types are compared by identity; sending an account's main coin to one of its tokens, for
        // example, gives different types and takes the exchange path with the exchanger registered
        // as "shapeshift".
        if (dType != sType) {
            Exchanger ex = AppExchange.getInstance().getExchanger("shapeshift");
            builder.setExchanger(ex);
            builder.setTransactionCategory(AppTransaction.TransactionCategory.EXCHANGE);
        } else {
            builder.setTransactionCategory(AppTransaction.TransactionCategory.TRANSFER);
        }
        builder.setAccountFrom(from);
        builder.setCoinTypeFrom(sType);
        builder.setCoinTypeTo(dType);
        try {
            // The destination is parsed with the destination type, so in an exchange the address
            // must be valid for the coin being received.
            AbstractAddress address = dType.newAddress(destination);
            builder.setReceiverAddress(address);
        } catch (AddressMalformedException e) {
            return getError("createTransaction", "malformed destination address: " + destination, e).toString();
        }
        Value value = sType.value(amount);
        builder.setSendValue(value);

        AppTransaction tx = builder.build();
        AppResult result = tx.prepareTransaction();

        if (result.isSuccess()) {
            // The prepared transaction is stored before serializing, so it is registered even if
            // building the preview JSON fails.
            AppTransactionBridge.getInstance(mBridge).setAppTransaction(tx);
            try {
                return appTransactionToJson(tx).toString();
            } catch (JSONException e) {
                return getError("createTransaction", "error preparing transaction: " + result.getErrorCode(), e).toString();
            }
        }
        return getError("createTransaction", "error preparing transaction: " + result.getErrorCode(), result.getException()).toString();
    }

    public String getBalance(String accountId) {
        return mWApp.getWalletAccount(accountId).getBalance().toPlainString();
    }

    /**
     * The subtype is resolved through the account, so only subtypes that account knows are
     * accepted; an unknown account id throws NullPointerException.
     */
    public String getBalance(String accountId, String subTypeId) {
        WalletAccount account = mWApp.getWalletAccount(accountId);
        CoinType subType = account.getCoinType(subTypeId);
        return account.getBalance(subType).toPlainString();
    }

    /**
     * Runs on the caller's thread; the phrase is returned to the script side and not stored here.
     */
    public String createRecoveryPhrase() {
        log.info("Clicked generate a new mnemonic");
        return Wallet.generateMnemonicString(256);
    }

    /**
     * Needs the active decrypter element, set through setActiveDecrypterElement, and destroys it
     * in finally whether or not decryption worked; on failure an empty SeedInfo is returned.
     */
    public SeedInfo getRecoveryPhraseInfo(String walletId) {
        SeedInfo seedInfo = new SeedInfo();
        try {
            seedInfo = mWApp.getRecoveryPhrase(walletId, AppMemoryVault.getInstance().getDECrypterElement());
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            // please destroy
            AppMemoryVault.getInstance().destroy(AppMemoryVault.Type.DECRYPTER_ELEMENT);
        }
        return seedInfo;
    }

    /**
     * The deleteWallet callback receives whatever result the wallet application returns for the
     * deletion.
     */
    public void deleteWallet(String walletId) {
        mExecutor.submit(new Runnable() {
            @Override
            public void run() {
                mBridge.executeCallback("deleteWallet", mWApp.deleteWallet(mWApp.getWallet(walletId)));
            }
        });
    }

    /**
     * Runs on the caller's thread and consumes the seed and passphrase staged through setSeed and
     * setSeedPassphrase; only those two are cleared here, and the decrypter element stays in the
     * vault.
     */
    public String restoreWallet() {
        String result;
        SecureString seed = AppMemoryVault.getInstance().getData(AppMemoryVault.Type.SEED);
        SecureString bip39Passphrase = AppMemoryVault.getInstance().getData(AppMemoryVault.Type.SEED_PASSPHRASE);
        try {

            result = mBridge.appResultToString(mWApp.createWallet(
                    seed,
                    bip39Passphrase,
                    AppMemoryVault.getInstance().getDECrypterElement(), true));
        } catch (Exception e) {
            e.printStackTrace();
            // Any exception during creation is turned into a plain false result for the script
            // side, after printing the stack trace.
            result = mBridge.appResultToString(new AppResult(false));
        } finally {
            AppMemoryVault.getInstance().destroy(AppMemoryVault.Type.SEED);
            AppMemoryVault.getInstance().destroy(AppMemoryVault.Type.SEED_PASSPHRASE);
        }

        return result;
    }

    public AppResult checkMnemonic(String mnemonic){
        return AppHelper.isSeedPhraseValid(mnemonic);
    }

    public boolean checkMnemonicSafety(String mnemonic) {
        return AppHelper.isSeedPhraseSafe(mnemonic).isSuccess();
    }

    /**
     * Expects an array of objects with a required coinType and an optional description and
     * customPath; the outcome arrives through the addCoins callback.
     */
    public void addCoins(String coinSettingsJson) {
        try {
                mExecutor.submit(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            JSONArray coinsSettings = new JSONArray(coinSettingsJson);
                            ArrayList<CoinSettings> cSettings= new ArrayList<CoinSettings>();
                            for (int i=0; i<coinsSettings.length(); i++){
                                try {
                                    JSONObject coinSetting = coinsSettings.getJSONObject(i);
                                    CoinType coinType = CoinID.typeFromId(coinSetting.getString("coinType"));
                                    // optString with a null default makes an absent field arrive
                                    // at CoinSettings as null rather than as an empty string.
                                    String description = coinSetting.optString("description", null);
                                    String customPath   = coinSetting.optString("customPath", null);
                                    cSettings.add(new CoinSettings(coinType, description, customPath));
                                } catch (JSONException e){
                                }
                            }
                            mBridge.executeCallback("addCoins", mWApp.addCoins(cSettings, AppMemoryVault.getInstance().getDECrypterElement()));
                            // The return comes after the callback, and the finally block still
                            // runs, so the decrypter element is destroyed on success as well; the
                            // false callback below is reached only after an exception.
                            return;
                        } catch (Exception e){
                            log.error("error adding coins", e);
                        } finally {
                            AppMemoryVault.getInstance().destroy(AppMemoryVault.Type.DECRYPTER_ELEMENT);
                        }
                        mBridge.executeCallback("addCoins", new AppResult(false));
                    }
                });

        } catch (Exception e) {
            mBridge.executeCallback("addCoins", new AppResult(e));
        }
    }

    public void refreshAccount(String accountId) {
        WalletAccount account = mWApp.getWalletAccount(accountId);
        if (account != null) {
            mWApp.refreshAccount(account);
        }
    }

    public void resetWallet() {
        mWApp.resetWallet();
    }

    public void resetAccount(String accountId) {
        WalletAccount account = mWApp.getWalletAccount(accountId);
        if (account != null) {
            mWApp.resetAccount(account);
        }
    }

    /**
     * Re-encrypts the wallet from the current credential in the vault to the staged new one; both
     * are destroyed in finally, then the outcome is sent through the resetEncryption callback.
     */
    private void resetEncryptionFromPassword(String walletId) {
        mExecutor.submit(new Runnable() {
            @Override
            public void run() {
                AppResult appResult;
                try {
                    mWApp.getWallet(walletId).resetEncryption(
                            AppMemoryVault.getInstance().getDECrypterElement(),
                            mNewDECrypterElement);
                    appResult = new AppResult(true);
                } catch (Exception e){
                    appResult = new AppResult(e);
                } finally {
                    AppMemoryVault.getInstance().destroy(AppMemoryVault.Type.DECRYPTER_ELEMENT);
                    mNewDECrypterElement.destroy();
                }

                mBridge.executeCallback("resetEncryption", appResult);
            }
        });
    }

    /**
     * Same as the password path, but proves ownership with the staged seed and optional passphrase
     * instead of the current credential.
     */
    private void resetEncryptionFromSeed(String walletId) {
        mExecutor.submit(new Runnable() {
            @Override
            public void run() {
                AppResult appResult;
                try {
                    List<String> seedWords = new ArrayList<String>();
                    SecureString seed = AppMemoryVault.getInstance().getData(AppMemoryVault.Type.SEED);
                    SecureString seedPassphrase = AppMemoryVault.getInstance().getData(AppMemoryVault.Type.SEED_PASSPHRASE);

                    // Splitting on single spaces and dropping empty pieces turns "w1  w2" into
                    // ["w1", "w2"], so extra spaces do not create empty words.
                    for (SecureString word : seed.split(' ')) {
                        if (!word.isEmpty()) {
                            seedWords.add(word.toUnsecureString());
                        }
                    }

                    mWApp.getWallet(walletId).resetEncryptionFromSeed(
                            seedWords, seedPassphrase != null ? seedPassphrase.toUnsecureString() : null,
                            mNewDECrypterElement
                    );
                    appResult = new AppResult(true);
                } catch (Exception e){
                    appResult = new AppResult(e);
                } finally {
                    AppMemoryVault.getInstance().destroy(AppMemoryVault.Type.SEED);
                    AppMemoryVault.getInstance().destroy(AppMemoryVault.Type.SEED_PASSPHRASE);
                    mNewDECrypterElement.destroy();
                }

                mBridge.executeCallback("resetEncryption", appResult);
            }
        });
    }

    /**
     * The path is chosen by whether a seed is staged in the vault, so a seed left from an earlier
     * step would select the seed path; restoreWallet and the seed path both clear the seed to
     * prevent that.
     */
    public void resetEncryption(String walletId) {
        if (AppMemoryVault.getInstance().hasData(AppMemoryVault.Type.SEED)) {
            resetEncryptionFromSeed(walletId);
        } else {
            resetEncryptionFromPassword(walletId);
        }
    }

    /**
     * Needs the active decrypter element in the vault; it is destroyed in finally, and any
     * exception becomes an error result for the unlockAndSyncTransactions callback.
     */
    public void unlockAndSyncTransactions() {
        mExecutor.submit(new Runnable() {
            @Override
            public void run() {
                AppResult appResult;
                try {
                    appResult = mWApp.unlockAndSyncTransactions(
                            AppMemoryVault.getInstance().getDECrypterElement());
                } catch (Exception e){
                    appResult = new AppResult(e);
                } finally {
                    AppMemoryVault.getInstance().destroy(AppMemoryVault.Type.DECRYPTER_ELEMENT);
                }
                mBridge.executeCallback("unlockAndSyncTransactions", appResult);
            }
        });
    }

    /**
     * Returns false when no wallet is selected rather than failing.
     */
    public boolean isLoading() {
        Wallet wallet = mWApp.getWallet();
        if (wallet != null) {
            return wallet.isLoading();
        }

        return false;
    }

    /**
     * Checks run in order (numeric decimals, non-empty name, non-empty symbol, a contract address
     * valid for the parent coin, an Ethereum-family account), and the first failure is returned as
     * an AppResult with its error code; the parent id must name an existing account, because the
     * lookup result is used without a null check.
     */
    public String addErc20Token (String parent, String contractAddress, String name, String symbol, String tokenDecimals) {
        WalletAccount account = mWApp.getWalletAccount(parent);
        try {
            int decimals;
            try {
                // A non-numeric value such as "18a" fails here with TOKEN_INVALID_DECIMALS before
                // any other field is checked.
                decimals = Integer.parseInt(tokenDecimals);
            } catch (NumberFormatException e) {
                throw new AppException("Invalid decimals", "TOKEN_INVALID_DECIMALS");
            }
            if (name.isEmpty()) {
                throw new AppException("Invalid name", "TOKEN_INVALID_NAME");
            }
            if (symbol.isEmpty()) {
                throw new AppException("Invalid symbol", "TOKEN_INVALID_SYMBOL");
            }
            try {
                // The address is parsed only to validate it, using the parent account's coin type;
                // the parsed result is discarded.
                account.getCoinType().newAddress(contractAddress);
            } catch (AddressMalformedException e) {
                e.printStackTrace();
                throw new AppException("Invalid contract address", "TOKEN_INVALID_CONTRACT");
            }

            try {
                if (!(account instanceof EthFamilyWallet)) {
                    throw new AppException("Unsupported wallet", "UNSUPPORTED_WALLET");
                }
                ERC20Token token = ((EthFamilyWallet)account).addErc20Token(name, contractAddress, symbol, decimals);
                return mBridge.appResultToString(new AppResult(token.getCoinType()));
            } catch (JSONException | NullPointerException e){
                throw new AppException("Error adding contract", "TOKEN_ERROR_CONTRACT");
            } catch (AddressMalformedException e) {
                throw new AppException("Invalid contract address", "TOKEN_INVALID_CONTRACT");
            }
        } catch (AppException e) {
            return mBridge.appResultToString(new AppResult(e));
        }
    }

    /**
     * Accounts outside the UTXO family, and unknown ids, return "[]" because the list stays empty.
     */
    public String getUnspentOutputs(String accountId){
        WalletAccount account = mWApp.getWalletAccount(accountId);
        ArrayList <UnspentOutput> unspentOutputs = new ArrayList<>();
        JSONArray arr = new JSONArray();
        if (account instanceof UTXOFamilyWallet) {
            unspentOutputs = new ArrayList<> (((UTXOFamilyWallet) account).getUnspentOutputs(true, true).values());
        }
        for (UnspentOutput unspentOutput: unspentOutputs ) {
            arr.put(mBridge.unspentOutputToJSON(unspentOutput, account));
        }
        return arr.toString();
    }

    /**
     * Always returns the account JSON, so the caller gets the refreshed state in one call; for
     * non-UTXO accounts nothing changes.
     */
    public String setUnspentOutputDoNotSpent(String accountId, boolean isDoNotSpend, String id) {
        WalletAccount account = mWApp.getWalletAccount(accountId);
        if (account instanceof UTXOFamilyWallet) {
            UnspentOutput unspentOutput = ((UTXOFamilyWallet) account).getUnspentOutput(id);
            ((UTXOFamilyWallet)account).setUnspentOutputDoNotSpent(unspentOutput, isDoNotSpend);
        }

        return mBridge.accountToJSON(account).toString();
    }

    public void setOutputLabel (String accountId, String label, String id) {
        WalletAccount account = mWApp.getWalletAccount(accountId);
        if (account instanceof UTXOFamilyWallet) {
            UnspentOutput unspentOutput = ((UTXOFamilyWallet) account).getUnspentOutput(id);
            // The label is kept in WalletConfig for this account and output, not on the output
            // object itself.
            WalletConfig.getInstance().setOutputLabel(account, unspentOutput, label);
        }
    }

    /**
     * Finds the transaction that created the given unspent output, looked up under the account's
     * main coin type; returns null for non-UTXO accounts or when the transaction is not found.
     */
    public String getOutputTransaction(String accountId, String id) {
        WalletAccount account = mWApp.getWalletAccount(accountId);
        if (account instanceof UTXOFamilyWallet) {
            UnspentOutput unspentOutput = ((UTXOFamilyWallet) account).getUnspentOutput(id);
            String txID = unspentOutput.getTxHash().toString();
            if (txID!=null) {
                AbstractTransaction tx = account.getTransaction(txID, account.getCoinType());
                if (tx != null) {
                    return mBridge.transactionToJson((AbstractWallet) account, account.getCoinType(), tx).toString();
                }
            }
        }

        return null;
    }

    public void setAddressName (String coinTypeID, String address, String label) {
        CoinType coinType = CoinID.typeFromId(coinTypeID);
        // Subtypes are mapped to their parent, so a token and its chain share one address-book
        // entry for the same address.
        if (coinType.isSubType()) {
            coinType = coinType.getParentType();
        }
        try {
            AbstractAddress abstractAddress = coinType.newAddress(address);

            // A null or empty label removes the name instead of storing an empty one.
            if (label!= null && !label.isEmpty()) {
                AppAddressBook.getInstance().setAddressName(abstractAddress, label);
            } else {
                AppAddressBook.getInstance().removeAddressName(abstractAddress);
            }
        } catch (AddressMalformedException e) {
            e.printStackTrace();
        }
    }

    public void removeAddressName (String coinTypeID, String address) {
        CoinType coinType = CoinID.typeFromId(coinTypeID);
        if (coinType.isSubType()) {
            coinType = coinType.getParentType();
        }
        try {
            AbstractAddress abstractAddress = coinType.newAddress(address);
            AppAddressBook.getInstance().removeAddressName(abstractAddress);
        } catch (AddressMalformedException e) {
            e.printStackTrace();
        }
    }

    public String getAllAddresses(){
        ArrayList<AppAddressBook.AppAddress> addresses = AppAddressBook.getInstance().getAllAddresses();
        JSONArray arr = new JSONArray();
        for(AppAddressBook.AppAddress address: addresses) {
            arr.put(mBridge.appAddressToJSON(address));
        }
        return arr.toString();
    }

    /**
     * Maps subtypes to their parent, like setAddressName, and returns the search result through
     * the searchWithDomains callback.
     */
    public void searchWithDomains(String coinTypeId, String name) {
        CoinType coinType = CoinID.typeFromId(coinTypeId);
        if (coinType.isSubType()) {
            coinType = coinType.getParentType();
        }
        // The anonymous Runnable can only capture effectively final locals, and coinType is
        // reassigned above, so a final copy is captured instead.
        CoinType finalCoinType = coinType;
        mExecutor.submit(new Runnable() {
            @Override
            public void run() {
                AppResult<ArrayList<AppAddressBook.AppAddress>> addresses = AppAddressBook.getInstance().searchWithDomains(finalCoinType, name
                );
                mBridge.executeCallback("searchWithDomains", addresses);
            }
        });
    }

    /**
     * Returns null rather than "[]" when there are no wallets, so callers must check for null.
     */
    public String getWallets(){
        LinkedHashMap<String, Wallet>  wallets = mWApp.getWallets();
        JSONArray arr = new JSONArray();
        for(Wallet wallet: wallets.values())
        {
            arr.put(mBridge.walletToJSON(wallet));
        }
        return arr.length() != 0 ? arr.toString() : null;
    }

    public void setWalletName (String walletId, String name) {
        mWApp.setWalletName(walletId, name);
    }

    public void selectWallet(String walletId){
        mWApp.selectWallet(walletId);
    }

    /**
     * Serializes whatever wallet the application reports as current, the one chosen by
     * selectWallet.
     */
    public String getActiveWallet() {

        return mBridge.walletToJSON(mWApp.getWallet()).toString();
    }

    /**
     * The filter gets a coin type only when coinId names a subtype of the account; the main coin
     * or an unknown id gives null, and an unknown account id throws NullPointerException.
     */
    public String getTransactionsFiltered(String accountId, String coinId, String filterData) {
        WalletAccount account = mWApp.getWalletAccount(accountId);
        CoinType coinType;
        if (account.getCoinType(coinId) != null && account.getCoinType(coinId).isSubType()) {
            coinType = account.getCoinType(coinId);
        } else {
            coinType = null;
        }

        CryptoTransaction.TransactionFilter filter = new CryptoTransaction.TransactionFilter(coinType, filterData);
        AppCursor cursor = account.getTransactions(filter);

        // Each cursor row is cast to AbstractTransaction and serialized with the account cast to
        // AbstractWallet, using the bridge's own collector.
        JSONArray jsonArray = (JSONArray) cursor.toList().stream()
                .map(transaction -> mBridge.transactionToJson((AbstractWallet) account, coinType, (AbstractTransaction) transaction))
                .collect(EvreviaBridge.jsonArrayCollector);

        return jsonArray.toString();
    }

    /**
     * An unparseable key also returns false, so false does not by itself mean the key is a valid
     * unencrypted one.
     */
    public Boolean isPrivateKeyEncrypted(String privateKey) {
        try {
            SerializedKey key = new SerializedKey(privateKey);
            return key.isEncrypted();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * Includes an account when its main type is sweepable, and also adds a separate entry for each
     * sweepable subtype the account offers, not only favorites; accounts are read from
     * WalletApplication.factory() rather than the stored instance.
     */
    public String getSweepSupportedAccounts() {
        JSONArray supportedAccounts = new JSONArray();
        List<WalletAccount> accounts = WalletApplication.factory().getWalletAccounts();
        List<CoinType> validTypes = SweepWallet.getSupportedCoinTypes();

        for (WalletAccount account: accounts) {
            if (validTypes.contains(account.getCoinType())) {
                supportedAccounts.put(mBridge.accountToJSON(account));
            }
            List<CoinType> types = account.availableSubTypesOrdered();
            for (CoinType subType: types) {
                if (validTypes.contains(subType)) {
                    supportedAccounts.put(mBridge.accountToJSON(account, subType));
                }
            }
        }
        return supportedAccounts.toString();
    }

    /**
     * The key format is checked on the caller's thread so a bad key fails at once through
     * sweepWalletError; only UTXO-family accounts are swept, and the work itself runs on the
     * executor.
     */
    public void sweepWallet(String accountId, String privateKey, String keyPassword) {
        SerializedKey serializedKey;
        try {
            serializedKey = new SerializedKey(privateKey);
        } catch (SerializedKey.KeyFormatException e) {
            e.printStackTrace();
            mBridge.executeCallback("sweepWalletError", new AppResult(new AppException("Unknown private key format.", "ERR_UNKNOWN_KEY_FORMAT")));
            return;
        }

        WalletAccount account = mWApp.getWalletAccount(accountId);
        if (account instanceof UTXOFamilyWallet) {

            mExecutor.submit(new Runnable() {
                @Override
                public void run() {
                    // A new server client is built for every sweep, using the default coin
                    // servers.
                    ServerClientController serverClientController = new ServerClientController(AppConfig.ClientVersionAndId, CoreConfig.DEFAULT_COINS_SERVERS);
                    SweepWallet sweep = new SweepWallet(
                            serverClientController,
                            (BitcoinBaseWallet) account,
                            serializedKey,
                            keyPassword,
                            new SweepWallet.OnSweepStatusUpdate() {
                                @Override
                                public void status(SweepWallet.TxStatus status) {
                                    // Status, error and completion reports are queued on the
                                    // executor; if SweepWallet reports from inside startSweeping
                                    // on this same thread, those messages are delivered only after
                                    // startSweeping returns.
                                    mExecutor.submit(new Runnable() {
                                        @Override
                                        public void run() {
                                            mBridge.executeCallback("sweepWalletStatus", new AppResult(status.name()));
                                        }
                                    });
                                }

                                @Override
                                public void error(SweepWallet.Error error, @Nullable AppResult appResult) {
                                    mExecutor.submit(new Runnable() {
                                        @Override
                                        public void run() {
                                            // An AppResult that carries a result is forwarded as
                                            // it is; otherwise the error enum is turned into an
                                            // AppException so the script side always gets an
                                            // error.
                                            if (appResult != null && appResult.getResult() != null) {
                                                mBridge.executeCallback("sweepWalletError", appResult);
                                            } else {
                                                mBridge.executeCallback("sweepWalletError", new AppResult(error.toAppException()));
                                            }
                                        }
                                    });
                                }

                                @Override
                                public void complete(AppTransaction appTransaction) {
                                    mExecutor.submit(new Runnable() {
                                        @Override
                                        public void run() {
                                            // The swept transaction is stored in
                                            // AppTransactionBridge before the script side hears of
                                            // it, so follow-up calls can find it.
                                            AppTransactionBridge.getInstance(mBridge).setAppTransaction(appTransaction);
                                            mBridge.executeCallback("sweepWalletCompleteTransaction", new AppResult(appTransaction));
                                        }
                                    });
                                }
                            }
                    );
                    sweep.startSweeping();
                }
            });

        } else {
            mBridge.executeCallback("sweepWalletError", new AppResult(new AppException("Trying to sweep non supported wallet.", "ERR_NON_SUPPORTED_WALLET")));
        }
    }

    /**
     * No callback is sent when no banner is returned, so the script side must not wait for a
     * reply.
     */
    public void getBanner(String bannerId) {
        mExecutor.submit(new Runnable() {
            @Override
            public void run() {
                Sponsors.Sponsor sponsor = AppBanners.getInstance().getRandomBanner(bannerId);
                if (sponsor != null) {
                    mBridge.executeCallback("getSponsorReply", new AppResult(sponsor));
                }
            }
        });
    }


    /**
     * Runs on the caller's thread and calls getRandomBanner again rather than reusing the banner
     * delivered by getBanner; nothing is opened when there is no banner or the link for this
     * account is null.
     */
    public void bannerUserInteraction(String bannerId, String accountId) {
        WalletAccount account = mWApp.getWalletAccount(accountId);
        Sponsors.Sponsor sponsor = AppBanners.getInstance().getRandomBanner(bannerId);
        if (sponsor != null) {
            String bannerUrl = sponsor.getLink(account);
            if (bannerUrl != null) {
                mBridge.openUrlInBrowser(bannerUrl);
            }
        }
    }

    public void disableSponsor(String bannerId) {
        AppBanners.getInstance().disableBanner(bannerId);
    }

    /**
     * The previous element is destroyed before the new one is stored, so the vault never holds
     * two.
     */
    public void setActiveDecrypterElement(DECrypterElement deCrypterElement) {
        AppMemoryVault.getInstance().destroy(AppMemoryVault.Type.DECRYPTER_ELEMENT);
        AppMemoryVault.getInstance().setDECrypterElement(deCrypterElement);
    }

    /**
     * Destroys the staged element and drops the reference; safe to call when nothing is staged.
     */
    public void clearNewWalletAuthentication() {
        if (mNewDECrypterElement != null) {
            mNewDECrypterElement.destroy();
        }
        mNewDECrypterElement = null;
    }

    /**
     * Clears any earlier staged element first, so replacing it also destroys the old one.
     */
    public void setNewDecrypterElement(DECrypterElement deCrypterElement) {
        clearNewWalletAuthentication();
        mNewDECrypterElement = deCrypterElement;
    }

    /**
     * Destroy-then-set keeps only the newest seed in the vault; restoreWallet and the seed reset
     * path consume it.
     */
    public void setSeed(SecureString seed) {
        AppMemoryVault.getInstance().destroy(AppMemoryVault.Type.SEED);
        AppMemoryVault.getInstance().setSecureData(AppMemoryVault.Type.SEED, seed);
    }

    /**
     * The passphrase is handed to the vault as a plain String and replaces any earlier one.
     */
    public void setSeedPassphrase(String seedPassphrase) {
        AppMemoryVault.getInstance().destroy(AppMemoryVault.Type.SEED_PASSPHRASE);
        AppMemoryVault.getInstance().setSecureData(AppMemoryVault.Type.SEED_PASSPHRASE, seedPassphrase);
    }

    /**
     * Each request method only constructs the dialog; the bridge keeps no reference to it.
     */
    public void requestUnlockWalletDialog(String walletId, Boolean isChangeAuthentication){
       new UnlockWalletDialog(walletId, isChangeAuthentication);
    }

    public void requestRecoveryPhraseDialog(String walletId){
        new RecoveryPhraseDialog(walletId);
    }

    public void requestSetWalletAuthentication(Boolean isChangeAuthentication){
        new PasswordDialog(isChangeAuthentication) ;
    }

    public void requestRestoreWalletWindow(){
        new RestoreWalletDialog();
    }
    public void requestCreateWalletWindow(){
        new CreateWalletDialog();
    }
}
