/*
 * Keeps the single process-wide registry of wallets loaded from disk, tracks which one is
 * selected, and routes account work (adding coins and tokens, syncing, resets, deletion) to the
 * selected wallet's accounts. The constructor loads every .json wallet file and restores the
 * selection stored in WalletConfig. Later selection changes are written back there. Methods that
 * read or change mWallets or mWallet are synchronized on this instance, while the unsynchronized
 * account helpers go through the synchronized getWalletAccounts(), which returns a copy. A
 * listener passed to setWalletAccountEventListener is pushed to every existing account and kept
 * for accounts added later.
 */
package com.evrevia.app;

import com.evrevia.CoreConfig;
import com.evrevia.core.SecureString;
import com.evrevia.core.WalletConfig;
import com.evrevia.core.coins.CoinType;
import com.evrevia.core.crypto.DECrypterElement;
import com.evrevia.core.network.ServerClientController;
import com.evrevia.core.wallet.AbstractWallet;
import com.evrevia.core.wallet.CoinAccount;
import com.evrevia.core.wallet.Wallet;
import com.evrevia.core.wallet.WalletAccount;
import com.evrevia.core.wallet.WalletAccountEventListener;
import com.evrevia.core.wallet.families.ethereum.EthFamilyWallet;
import com.google.common.util.concurrent.ThreadFactoryBuilder;

import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import java.io.File;
import java.security.GeneralSecurityException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

public class WalletApplication {
    private static final Logger log = LoggerFactory.getLogger(WalletApplication.class);
    /**
     * Created eagerly during class initialization, so the wallet files are read the first time the
     * class is used.
     */
    private static final WalletApplication INSTANCE = new WalletApplication();
    /**
     * Wallets keyed by id and kept in insertion order; selectFirstWhenNone relies on that order to
     * pick a fallback.
     */
    private final LinkedHashMap<String, Wallet> mWallets = new LinkedHashMap<>();
    private final ServerClientController mServerClient =
            new ServerClientController(AppConfig.ClientVersionAndId, CoreConfig.DEFAULT_COINS_SERVERS);
    private Wallet mWallet;
    private WalletAccountEventListener mListener;
    private ScheduledExecutorService mRatesUpdater;
    /**
     * Marked volatile because the FIO methods that read and write it are not synchronized.
     */
    private volatile String mFioSdkPublicKey;

    public static WalletApplication factory() {
        return INSTANCE;
    }

    private WalletApplication() {
        File[] files = AppConfig.WalletsDir.listFiles((dir, name) -> name.endsWith(".json"));
        // listFiles returns null when the directory is missing or unreadable, and that case is
        // treated as having no wallets.
        for (File file : files == null ? new File[0] : files) {
            // A file that fails to load is logged and skipped, so one bad file does not stop the
            // others from loading.
            try {
                Wallet wallet = Wallet.load(file);
                mWallets.put(wallet.getId(), wallet);
            } catch (Exception e) {
                log.error("cannot load " + file, e);
            }
        }
        // A stored id that matches no loaded wallet yields null here, and the next call then falls
        // back to the first wallet.
        mWallet = mWallets.get(WalletConfig.getInstance().getSelectedWalletId());
        selectFirstWhenNone();
    }

    public synchronized void startExchangeRatesUpdater() {
        // Only the first call creates the scheduler; later calls do nothing. The thread is a
        // daemon so it does not keep the JVM alive. The task runs at once and then every minute,
        // updating crypto rates before local ones.
        if (mRatesUpdater == null) {
            mRatesUpdater = Executors.newSingleThreadScheduledExecutor(new ThreadFactoryBuilder().setDaemon(true).build());
            mRatesUpdater.scheduleAtFixedRate(() -> {
                AppExchangeRates.getInstance().updateRatesCrypto();
                AppExchangeRates.getInstance().updateRatesLocal();
            }, 0, 1, TimeUnit.MINUTES);
        }
    }

    public synchronized void setWalletAccountEventListener(WalletAccountEventListener listener) {
        mListener = listener;
        // Each account is cast to AbstractWallet, so every account of every wallet must extend it.
        mWallets.values().forEach(w -> w.getAccounts().forEach(a -> ((AbstractWallet) a).setListener(listener)));
    }

    public synchronized boolean walletExists() {
        return !mWallets.isEmpty();
    }

    public synchronized LinkedHashMap<String, Wallet> getWallets() {
        // Returns a copy so callers cannot change the registry, though the Wallet objects inside
        // are shared.
        return new LinkedHashMap<>(mWallets);
    }

    public synchronized Wallet getWallet() {
        return mWallet;
    }

    public synchronized Wallet getWallet(String id) {
        return mWallets.get(id);
    }

    public synchronized void selectWallet(String walletId) {
        // An id not in mWallets leaves no wallet selected, yet the id is still written to the
        // config.
        mWallet = mWallets.get(walletId);
        WalletConfig.getInstance().setSelectedWalletId(walletId);
    }

    public synchronized void setWalletName(String walletId, String name) {
        // Expects a registered id; an unknown one gives null here and the next line throws
        // NullPointerException.
        Wallet wallet = mWallets.get(walletId);
        wallet.setName(name);
        wallet.save();
    }

    public synchronized AppResult<Boolean> deleteWallet(Wallet wallet) {
        if (wallet == null) {
            return new AppResult<>(new AppException("No such wallet", "WALLET_NOT_FOUND"));
        }
        mWallets.remove(wallet.getId());
        wallet.delete();
        // Deleting the selected wallet clears the stored selection, then selects the first
        // remaining wallet, or none when the registry is now empty.
        if (wallet == mWallet) {
            mWallet = null;
            WalletConfig.getInstance().setSelectedWalletId(null);
            selectFirstWhenNone();
        }
        return new AppResult<>(true);
    }

    public synchronized AppResult<Wallet> createWallet(SecureString seed, SecureString passphrase,
                                                       DECrypterElement deCrypterElement, boolean select) {
        // The seed becomes a plain String here because validation and word splitting take strings.
        String phrase = seed.toUnsecureString();
        AppResult<Boolean> valid = AppHelper.isSeedPhraseValid(phrase);
        if (valid.isFailure()) {
            return new AppResult<Wallet>(valid.getException());
        }
        try {
            Wallet wallet = Wallet.fromMnemonic(AppHelper.words(phrase),
                    passphrase == null ? null : passphrase.toUnsecureString(), deCrypterElement);
            // A wallet whose id is already registered is rejected with WALLET_EXISTS. Any
            // exception, including this one, is returned as a failed AppResult rather than thrown.
            if (mWallets.containsKey(wallet.getId())) {
                throw new AppException("A wallet of this recovery phrase exists", "WALLET_EXISTS");
            }
            // The wallet is saved before it enters the registry, so a failed save leaves the
            // registry unchanged.
            wallet.save();
            mWallets.put(wallet.getId(), wallet);
            // The new wallet becomes selected when the caller asks for it or when nothing is
            // selected yet, as with the very first wallet.
            if (select || mWallet == null) {
                selectWallet(wallet.getId());
            }
            return new AppResult<>(wallet);
        } catch (Exception e) {
            return new AppResult<Wallet>(e);
        }
    }

    public synchronized SeedInfo getRecoveryPhrase(String walletId, DECrypterElement deCrypterElement)
            throws GeneralSecurityException {
        SeedInfo seedInfo = new SeedInfo();
        // An unknown id gives null here, and the next line throws NullPointerException. Errors
        // from reading the secrets with the element are not caught; they propagate as the declared
        // GeneralSecurityException.
        Wallet wallet = mWallets.get(walletId);
        seedInfo.mSeed = wallet.getMnemonic(deCrypterElement);
        seedInfo.mSeedPassphrase = wallet.getPassphrase(deCrypterElement);
        return seedInfo;
    }

    public synchronized AppResult<List<WalletAccount>> addCoins(List<CoinSettings> coins, DECrypterElement deCrypterElement) {
        // Requires a selected wallet. The element is checked before any account is added, and a
        // failed check returns its exception unchanged.
        AppResult<Boolean> unlocked = mWallet.checkDecrypter(deCrypterElement);
        if (unlocked.isFailure()) {
            return new AppResult<List<WalletAccount>>(unlocked.getException());
        }
        List<WalletAccount> added = new ArrayList<>();
        try {
            // Accounts added before an exception stay in the wallet; the failure result does not
            // roll them back.
            for (CoinSettings coin : coins) {
                CoinType type = coin.getCoinType();
                // For a sub-type, the parent account is looked up in the selected wallet and
                // created without description or custom path when missing; the token is then added
                // to it. The parent account is what goes into the result, so two tokens of one
                // parent put that account in the list twice.
                if (type.isSubType()) {
                    List<WalletAccount> parents = getWalletAccounts(List.of(type.getParentType()));
                    WalletAccount parent = parents.isEmpty()
                            ? addAccount(type.getParentType(), null, null, deCrypterElement) : parents.get(0);
                    ((EthFamilyWallet) parent).addErc20Token(type.getName(), type.getContractAddress(),
                            type.getSymbol(), type.getDecimals());
                    added.add(parent);
                } else {
                    // A non-sub-type always creates a new account, using the entry's description
                    // and custom derivation path.
                    added.add(addAccount(type, coin.getDescription(), coin.getCustomPath(), deCrypterElement));
                }
            }
            return new AppResult<>(added);
        } catch (Exception e) {
            return new AppResult<List<WalletAccount>>(e);
        }
    }

    public synchronized List<WalletAccount> getWalletAccounts() {
        // Returns a copy, empty when no wallet is selected, so callers can iterate while accounts
        // change.
        return mWallet == null ? new ArrayList<>() : new ArrayList<>(mWallet.getAccounts());
    }

    public List<WalletAccount> getWalletAccounts(List<CoinType> types) {
        // An account matches a type when its getCoinType(id) resolves that id, meaning the type is
        // the account's own coin or one of its sub-types. A token type therefore finds its parent
        // account.
        return getWalletAccounts().stream().filter(a -> types.stream().anyMatch(t -> a.getCoinType(t.getId()) != null))
                .collect(Collectors.toList());
    }

    public WalletAccount getWalletAccount(String id) {
        // Searches only the selected wallet and returns null when no account there has the id.
        return getWalletAccounts().stream().filter(a -> a.getId().equals(id)).findFirst().orElse(null);
    }

    public void deleteAccount(WalletAccount account) {
        account.getWallet().removeAccount(account);
    }

    public void deleteCoinAccounts(List<CoinAccount> coinAccounts) {
        for (CoinAccount coinAccount : coinAccounts) {
            // A sub-type entry removes only the token from its parent account; any other entry
            // removes the whole account from its wallet.
            if (coinAccount.getCoinType().isSubType()) {
                ((EthFamilyWallet) coinAccount.getWalletAccount()).removeErc20Token(coinAccount.getCoinType());
            } else {
                deleteAccount(coinAccount.getWalletAccount());
            }
        }
    }

    /**
     * This method, like refreshAccount, only queues a sync on the shared account executor and
     * returns before the sync runs.
     */
    public void startConnection(WalletAccount account) {
        ((AbstractWallet) account).sync();
    }

    public void refreshAccount(WalletAccount account) {
        ((AbstractWallet) account).sync();
    }

    /**
     * Cached balances and transactions are cleared first, so the queued sync rebuilds them from
     * the server.
     */
    public void resetAccount(WalletAccount account) {
        ((AbstractWallet) account).reset();
        ((AbstractWallet) account).sync();
    }

    public void resetWallet() {
        getWalletAccounts().forEach(this::resetAccount);
    }

    /**
     * Accounts are refreshed only when the element passes the check, and the check's result is
     * returned either way.
     */
    public AppResult<Boolean> unlockAndSyncTransactions(DECrypterElement deCrypterElement) {
        AppResult<Boolean> unlocked = getWallet().checkDecrypter(deCrypterElement);
        if (unlocked.isSuccess()) {
            getWalletAccounts().forEach(this::refreshAccount);
        }
        return unlocked;
    }

    public String getFioAddressParentCryptoAddress(String address, String chainCode, String tokenCode) {
        try {
            // Any failure, including a network error or a reply without fio_address, yields an
            // empty string.
            return new JSONObject(mServerClient.get("/fio/address?public_address=" + address + "&chain_code="
                    + chainCode + "&token_code=" + tokenCode)).optString("fio_address", "");
        } catch (Exception e) {
            return "";
        }
    }

    public AppResult<Boolean> setFioWalletKeysOnSdk(String fioAddressOrPublicKey, DECrypterElement deCrypterElement,
                                                    boolean isPublicKey) {
        try {
            // The wallet's own FIO public key is compared with the wanted key, which is either the
            // given key or the owner key the server reports for the given FIO address. Only on a
            // match is it stored; a mismatch or any error becomes a failed result.
            String key = getWallet().getFioPublicKey(deCrypterElement);
            String wanted = isPublicKey ? fioAddressOrPublicKey : new JSONObject(mServerClient.get(
                    "/fio/owner?fio_address=" + fioAddressOrPublicKey)).getString("fio_public_key");
            if (!key.equals(wanted)) {
                throw new AppException("The wallet's FIO key does not match", "FIO_KEY_MISMATCH");
            }
            mFioSdkPublicKey = key;
            return new AppResult<>(true);
        } catch (Exception e) {
            return new AppResult<Boolean>(e);
        }
    }

    public void removeFioWalletKeyFromSdk(String fioAddressOrPublicKey, boolean isPublicKey) {
        // Clears the key stored by setFioWalletKeysOnSdk.
        mFioSdkPublicKey = null;
    }

    public String getFioSdkPublicKey() {
        return mFioSdkPublicKey;
    }

    private WalletAccount addAccount(CoinType type, String description, String customPath,
                                     DECrypterElement deCrypterElement) throws Exception {
        // Requires a selected wallet. The listener is attached before the first sync is queued, so
        // events from that sync reach it.
        AbstractWallet account = (AbstractWallet) mWallet.addAccount(type, description, customPath, deCrypterElement);
        account.setListener(mListener);
        account.sync();
        return account;
    }

    private void selectFirstWhenNone() {
        // Picks the first wallet in insertion order; selectWallet also writes its id to the
        // config.
        if (mWallet == null && !mWallets.isEmpty()) {
            selectWallet(mWallets.keySet().iterator().next());
        }
    }
}
