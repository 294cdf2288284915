/*
 * Base class for one coin account inside a Wallet, built from a JSON record (id, type,
 * description, derivation path) that toJSON writes back. sync() queues doSync on one
 * single-threaded executor shared by all accounts, so syncs run one at a time in submission order.
 * doSync reads the chain height and lets the subclass fill fresh balance and transaction maps
 * through syncAddresses. It then swaps those maps in whole and tells the listener what changed.
 * Subclasses supply addresses, fee estimates, signing and the per-address sync.
 */
package com.evrevia.core.wallet;

import com.evrevia.CoreConfig;
import com.evrevia.app.AppConfig;
import com.evrevia.core.coins.CoinID;
import com.evrevia.core.coins.CoinType;
import com.evrevia.core.coins.Value;
import com.evrevia.core.crypto.DECrypterElement;
import com.evrevia.core.database.AppCursor;
import com.evrevia.core.network.ServerClientController;
import com.evrevia.core.wallet.transaction.AbstractTransaction;
import com.evrevia.core.wallet.transaction.CryptoTransaction;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import java.io.IOException;
import java.math.BigInteger;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.stream.Collectors;

import javax.annotation.Nullable;

public abstract class AbstractWallet implements WalletAccount {
    private static final Logger log = LoggerFactory.getLogger(AbstractWallet.class);
    /**
     * Static, so one account's slow sync delays the queued syncs of every other account.
     */
    private static final ExecutorService mExecutor = Executors.newSingleThreadExecutor();
    protected final Wallet mWallet;
    protected final CoinType mType;
    protected final String mPath;
    private final String mId;
    private final String mDescription;
    /**
     * Replaced wholesale by doSync and reset and never edited in place, so readers see either the
     * old map or the new one.
     */
    private volatile Map<CoinType, BigInteger> mBalances = new HashMap<>();
    private volatile Map<String, CryptoTransaction> mTransactions = new LinkedHashMap<>();
    private volatile int mHeight;
    /**
     * Counts syncs that were queued but have not finished; isLoading is true while it is above
     * zero.
     */
    private final AtomicInteger mPending = new AtomicInteger();
    private volatile WalletConnectivityStatus mStatus = WalletConnectivityStatus.DISCONNECTED;
    private volatile WalletAccountEventListener mListener;

    protected AbstractWallet(Wallet wallet, JSONObject json) throws JSONException {
        mWallet = wallet;
        // The type id must be registered in CoinID, since an unknown id gives a null type here.
        mType = CoinID.typeFromId(json.getString("type"));
        mId = json.getString("id");
        mDescription = json.optString("description", null);
        mPath = json.getString("path");
    }

    public abstract Value estimateFee(AbstractAddress to, Value amount, @Nullable String data, @Nullable BigInteger gasLimit);

    public abstract String signTransaction(AbstractAddress to, Value amount, @Nullable String data, @Nullable BigInteger gasLimit,
                                           DECrypterElement decrypter) throws Exception;

    protected abstract List<AbstractAddress> getAddresses();

    protected abstract void syncAddresses(ServerClientController client, Map<CoinType, BigInteger> balances,
                                          Map<String, CryptoTransaction> transactions) throws IOException, JSONException;

    public JSONObject toJSON() throws JSONException {
        // Writes the same keys the constructor reads, so records round-trip. A null description is
        // left out, and reading it back gives null again.
        return new JSONObject().put("id", mId).put("type", mType.getId()).put("description", mDescription).put("path", mPath);
    }

    public void setListener(WalletAccountEventListener listener) {
        mListener = listener;
    }

    public Future<?> sync() {
        // The counter rises before the task is submitted, so isLoading turns true at once. doSync
        // lowers it when the task ends, whether the sync succeeded or not.
        mPending.incrementAndGet();
        return mExecutor.submit(this::doSync);
    }

    /**
     * Clears cached state only; the connectivity status and queued syncs are left as they are,
     * which is why callers follow it with sync().
     */
    public void reset() {
        mBalances = new HashMap<>();
        mTransactions = new LinkedHashMap<>();
        mHeight = 0;
        if (mListener != null) {
            mListener.onWalletReset(this);
        }
    }

    public String broadcast(String hex) throws IOException {
        try {
            // Posts {"hex": ...} to /coins/<type id>/broadcast and returns the hash from the
            // reply, then queues a sync. A reply without a hash becomes an IOException.
            String hash = new JSONObject(getServerClient().post(coinPath("broadcast"), "{\"hex\":\"" + hex + "\"}")).getString("hash");
            sync();
            return hash;
        } catch (JSONException e) {
            throw new IOException(e);
        }
    }

    public ServerClientController getServerClient() {
        // A new client is built on each call; doSync fetches one and reuses it for its whole run.
        return new ServerClientController(AppConfig.ClientVersionAndId, CoreConfig.DEFAULT_COINS_SERVERS);
    }

    @Override
    public String getId() {
        return mId;
    }

    @Override
    public Wallet getWallet() {
        return mWallet;
    }

    @Override
    public CoinType getCoinType() {
        return mType;
    }

    @Override
    public CoinType getCoinType(String id) {
        // The account's own type is matched first, then its sub-types. With the base
        // availableSubTypesOrdered, which is empty, only the account's own id resolves.
        return mType.getId().equals(id) ? mType : availableSubTypesOrdered().stream()
                .filter(t -> t.getId().equals(id)).findFirst().orElse(null);
    }

    @Override
    public String getName() {
        // A null or empty description falls back to the coin name.
        return mDescription != null && !mDescription.isEmpty() ? mDescription : getDefaultAccountName();
    }

    @Override
    public String getDefaultAccountName() {
        return mType.getName();
    }

    @Override
    public Value getBalance() {
        return getBalance(mType);
    }

    @Override
    public Value getBalance(CoinType type) {
        // A null type means the account's own coin, and a type with no synced balance reads as
        // zero.
        CoinType t = type != null ? type : mType;
        return new Value(t, mBalances.getOrDefault(t, BigInteger.ZERO));
    }

    @Override
    public AbstractAddress getReceiveAddress() {
        // Takes the last address, while getZeroAddress takes the first; both need getAddresses()
        // to be non-empty.
        return getAddresses().get(getAddresses().size() - 1);
    }

    @Override
    public AbstractAddress getZeroAddress() {
        return getAddresses().get(0);
    }

    @Override
    public boolean isConnected() {
        return mStatus == WalletConnectivityStatus.CONNECTED;
    }

    @Override
    public boolean isLoading() {
        return mPending.get() > 0;
    }

    @Override
    public int getLastBlockSeenHeight() {
        return mHeight;
    }

    @Override
    public List<CoinType> favoriteSubTypes() {
        return availableSubTypesOrdered();
    }

    @Override
    public List<CoinType> availableSubTypesOrdered() {
        return List.of();
    }

    @Override
    public AbstractTransaction getTransaction(String hash, CoinType type) {
        CryptoTransaction tx = mTransactions.get(hash);
        // A hash stored under another coin type gives null, for example a token transfer asked for
        // as the main coin.
        return tx != null && type.equals(tx.getType()) ? tx : null;
    }

    @Override
    public AppCursor<AbstractTransaction> getTransactions(CryptoTransaction.TransactionFilter filter) {
        // Filters with the account's addresses and sorts newest first by time.
        return new AppCursor<>(mTransactions.values().stream().filter(tx -> filter.matches(tx, getAddresses()))
                .sorted(Comparator.comparingLong(AbstractTransaction::getTime).reversed()).collect(Collectors.toList()));
    }

    protected JSONObject fetch(ServerClientController client, AbstractAddress address) throws IOException, JSONException {
        return new JSONObject(client.get(coinPath("address/" + address.getAddress())));
    }

    protected void addTransactions(JSONArray array, Map<String, CryptoTransaction> transactions) throws JSONException {
        for (int i = 0; i < array.length(); i++) {
            JSONObject json = array.getJSONObject(i);
            String token = json.optString("token", null);
            // A "token" field marks a token transfer; its type id is the account type id, a colon
            // and the lowercased token, the same form the token CoinType constructor builds.
            // Entries whose token is not among the account's sub-types are skipped, and a repeated
            // hash keeps the later entry.
            CoinType type = token == null ? mType : getCoinType(mType.getId() + ":" + token.toLowerCase(Locale.ROOT));
            if (type != null) {
                transactions.put(json.getString("hash"), new CryptoTransaction(json, type));
            }
        }
    }

    protected static BigInteger units(JSONObject json, String key) {
        // A missing key counts as zero; any other text must be a plain integer, or BigInteger
        // throws NumberFormatException.
        return new BigInteger(json.optString(key, "0"));
    }

    private String coinPath(String path) {
        // Type id "bitcoin.main" with path "height" gives "/coins/bitcoin.main/height".
        return "/coins/" + mType.getId() + "/" + path;
    }

    private void doSync() {
        // The old height and status are captured so the listener is told only about what this run
        // changed.
        int height = mHeight;
        WalletConnectivityStatus status = mStatus;
        boolean newBalance = false, changed = false;
        try {
            ServerClientController client = getServerClient();
            // The height is stored before syncAddresses runs, so a height change is still reported
            // when the address sync then fails.
            mHeight = new JSONObject(client.get(coinPath("height"))).getInt("height");
            Map<CoinType, BigInteger> balances = new HashMap<>();
            Map<String, CryptoTransaction> transactions = new LinkedHashMap<>();
            syncAddresses(client, balances, transactions);
            // Balances compare by value, but transactions compare only by their set of hashes, so
            // a known transaction whose details change does not trigger onWalletChanged.
            newBalance = !balances.equals(mBalances);
            changed = !transactions.keySet().equals(mTransactions.keySet());
            mBalances = balances;
            mTransactions = transactions;
            mStatus = WalletConnectivityStatus.CONNECTED;
        } catch (Exception e) {
            log.error("cannot sync account " + mId, e);
            // Any failure, including malformed JSON, keeps the previous balances and transactions
            // and marks the account disconnected.
            mStatus = WalletConnectivityStatus.DISCONNECTED;
        }
        // Runs after both the success and the failure path, so isLoading clears even after an
        // error.
        mPending.decrementAndGet();
        // Read once, so a listener swapped mid-run does not get only part of the events.
        WalletAccountEventListener listener = mListener;
        if (listener != null) {
            // Events go out in this order: new block, new balance, changed transactions, then
            // connectivity. For example, the first successful run after start moves DISCONNECTED
            // to CONNECTED and fires onConnectivityStatus.
            if (height != mHeight) {
                listener.onNewBlock(this);
            }
            if (newBalance) {
                listener.onNewBalance(this);
            }
            if (changed) {
                listener.onWalletChanged(this);
            }
            if (status != mStatus) {
                listener.onConnectivityStatus(this, mStatus);
            }
        }
    }
}
