/*
 * Holds one seed-backed wallet whose mnemonic and passphrase are kept only as a blob encrypted by
 * a DECrypterElement. Every key is derived on demand by decrypting that blob, rebuilding the
 * master key and walking a BIP32 path. The id is the master key fingerprint and also names the
 * JSON file under AppConfig.WalletsDir. Accounts are rebuilt from JSON by newAccount, and the
 * methods that change persisted state end in save().
 */
package com.evrevia.core.wallet;

import com.evrevia.app.AppConfig;
import com.evrevia.app.AppException;
import com.evrevia.app.AppResult;
import com.evrevia.core.SecureString;
import com.evrevia.core.coins.CoinID;
import com.evrevia.core.coins.CoinType;
import com.evrevia.core.crypto.DECrypterElement;
import com.evrevia.core.specs.ServiceSpec;
import com.evrevia.core.wallet.families.bitcoin.BitcoinBaseWallet;
import com.evrevia.core.wallet.families.ethereum.EthFamilyWallet;

import org.bitcoinj.core.Base58;
import org.bitcoinj.crypto.DeterministicHierarchy;
import org.bitcoinj.crypto.DeterministicKey;
import org.bitcoinj.crypto.HDKeyDerivation;
import org.bitcoinj.crypto.HDPath;
import org.bitcoinj.crypto.MnemonicCode;
import org.bitcoinj.wallet.DeterministicSeed;
import org.bouncycastle.crypto.digests.RIPEMD160Digest;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.web3j.crypto.ECKeyPair;
import org.web3j.crypto.Keys;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.security.GeneralSecurityException;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.Base64;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.stream.Collectors;

import javax.annotation.Nullable;

import static java.nio.charset.StandardCharsets.UTF_8;

public class Wallet {
    private final String mId;
    private String mName = "Wallet";
    /**
     * Encrypted UTF-8 text of the mnemonic words joined by spaces, then a newline, then the
     * passphrase, which is empty if there is none; encrypt writes this format and seed reads it.
     */
    private byte[] mSeed;
    /**
     * Copy-on-write, so iteration in save and isLoading works on a snapshot while accounts are
     * added or removed.
     */
    private final List<WalletAccount> mAccounts = new CopyOnWriteArrayList<>();

    private Wallet(String id) {
        mId = id;
    }

    public static String generateMnemonicString(int bits) {
        return new DeterministicSeed(new SecureRandom(), bits, "").getMnemonicString();
    }

    public static Wallet fromMnemonic(List<String> words, @Nullable String passphrase, DECrypterElement decrypter) throws Exception {
        // Rejects a bad word list or checksum before anything is derived or encrypted.
        MnemonicCode.INSTANCE.check(words);
        // The id comes from the plain words, so it is computed before encryption; e.g. a
        // fingerprint of 0x1a2b becomes the id 00001a2b.
        Wallet wallet = new Wallet(fingerprint(words, passphrase));
        wallet.encrypt(words, passphrase, decrypter);
        return wallet;
    }

    public static Wallet load(File file) throws Exception {
        JSONObject json = new JSONObject(Files.readString(file.toPath()));
        Wallet wallet = new Wallet(json.getString("id"));
        wallet.mName = json.getString("name");
        wallet.mSeed = Base64.getDecoder().decode(json.getString("seed"));
        JSONArray accounts = json.getJSONArray("accounts");
        for (int i = 0; i < accounts.length(); i++) {
            wallet.mAccounts.add(wallet.newAccount(accounts.getJSONObject(i)));
        }
        return wallet;
    }

    public String getId() {
        return mId;
    }

    public String getName() {
        return mName;
    }

    public void setName(String name) {
        mName = name;
    }

    public List<WalletAccount> getAccounts() {
        return mAccounts;
    }

    public boolean isLoading() {
        return mAccounts.stream().anyMatch(WalletAccount::isLoading);
    }

    public DECrypterElement getDECrypterElement() {
        return new DECrypterElement(null);
    }

    /**
     * Only test-decrypts the seed and discards the result; a GeneralSecurityException is returned
     * as a WRONG_PASSWORD result rather than thrown.
     */
    public AppResult<Boolean> checkDecrypter(DECrypterElement decrypter) {
        try {
            decrypter.decrypt(mSeed);
            return new AppResult<>(true);
        } catch (GeneralSecurityException e) {
            return new AppResult<>(new AppException("Wrong password", "WRONG_PASSWORD"));
        }
    }

    public void resetEncryption(DECrypterElement oldDecrypter, DECrypterElement newDecrypter) throws GeneralSecurityException {
        // Decrypts with the old element and re-encrypts with the new one; if decryption throws,
        // mSeed and the file stay as they were.
        mSeed = newDecrypter.encrypt(oldDecrypter.decrypt(mSeed));
        save();
    }

    public void resetEncryptionFromSeed(List<String> words, @Nullable String passphrase, DECrypterElement newDecrypter) throws Exception {
        // Accepts the phrase only when it yields the same fingerprint as this wallet's id, so a
        // different phrase cannot replace the stored seed.
        if (!mId.equals(fingerprint(words, passphrase))) {
            throw new AppException("The recovery phrase is not this wallet's", "WRONG_SEED");
        }
        encrypt(words, passphrase, newDecrypter);
        save();
    }

    public List<CoinAccount> getCoinAccounts(ServiceSpec.ServiceType serviceType) {
        return mAccounts.stream().filter(a -> a instanceof EthFamilyWallet)
                .map(a -> new CoinAccount(a, a.getCoinType())).collect(Collectors.toList());
    }

    public WalletAccount addAccount(CoinType type, @Nullable String description, @Nullable String customPath,
                                    DECrypterElement decrypter) throws Exception {
        boolean bitcoin = type.getNetworkParameters() != null;
        // A null or empty custom path falls back to BIP44. UTXO coins stop at the account level,
        // e.g. m/44'/5'/0' for index 5, so addresses come from the stored extended public key.
        // Other coins go down to m/44'/5'/0'/0/0 and keep only that one address.
        String path = customPath != null && !customPath.isEmpty() ? customPath
                : "m/44'/" + type.getBip44Index() + "'/0'" + (bitcoin ? "" : "/0/0");
        DeterministicKey key = deriveKey(path, decrypter);
        JSONObject json = new JSONObject().put("id", UUID.randomUUID().toString()).put("type", type.getId())
                .put("description", description).put("path", path);
        if (bitcoin) {
            json.put("accountKey", key.serializePubB58(type.getNetworkParameters()));
        } else {
            json.put("address", "0x" + Keys.getAddress(ECKeyPair.create(key.getPrivKey())));
        }
        // The account is built from the same JSON shape that load() reads, then added and saved,
        // so a reload gives the same account.
        WalletAccount account = newAccount(json);
        mAccounts.add(account);
        save();
        return account;
    }

    public void removeAccount(WalletAccount account) {
        mAccounts.remove(account);
        save();
    }

    public void save() {
        try {
            JSONArray accounts = new JSONArray();
            for (WalletAccount account : mAccounts) {
                // Each account must be an AbstractWallet, which supplies toJSON; any other
                // WalletAccount makes this cast throw ClassCastException.
                accounts.put(((AbstractWallet) account).toJSON());
            }
            JSONObject json = new JSONObject().put("id", mId).put("name", mName).put("accounts", accounts)
                    .put("seed", Base64.getEncoder().encodeToString(mSeed));
            AppConfig.WalletsDir.mkdirs();
            Files.writeString(file().toPath(), json.toString());
        } catch (IOException | JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    public void delete() {
        file().delete();
    }

    public DeterministicKey deriveKey(String path, DECrypterElement decrypter) throws GeneralSecurityException {
        String[] seed = seed(decrypter);
        DeterministicKey master = masterKey(Arrays.asList(seed[0].split(" ")), seed[1]);
        // Apostrophes become H for HDPath's hardened notation, e.g. m/44'/0' becomes m/44H/0H. The
        // path is absolute, and missing levels are created.
        return new DeterministicHierarchy(master).get(HDPath.parsePath(path.replace('\'', 'H')), false, true);
    }

    public String getFioPublicKey(DECrypterElement decrypter) throws GeneralSecurityException {
        // data holds the public key followed by 20 spare bytes for its RIPEMD-160 digest.
        byte[] pubKey = deriveKey("m/44'/235'/0'/0/0", decrypter).getPubKey(), data = Arrays.copyOf(pubKey, pubKey.length + 20);
        RIPEMD160Digest digest = new RIPEMD160Digest();
        digest.update(pubKey, 0, pubKey.length);
        digest.doFinal(data, pubKey.length);
        // Keeps only the first 4 digest bytes as a checksum, e.g. a 33-byte key gives 37
        // Base58-encoded bytes after the FIO prefix.
        return "FIO" + Base58.encode(Arrays.copyOf(data, pubKey.length + 4));
    }

    public SecureString getMnemonic(DECrypterElement decrypter) throws GeneralSecurityException {
        return new SecureString(seed(decrypter)[0]);
    }

    public SecureString getPassphrase(DECrypterElement decrypter) throws GeneralSecurityException {
        return new SecureString(seed(decrypter)[1]);
    }

    private WalletAccount newAccount(JSONObject json) throws JSONException {
        CoinType type = CoinID.typeFromId(json.getString("type"));
        return type.getNetworkParameters() != null ? new BitcoinBaseWallet(this, json) : new EthFamilyWallet(this, json);
    }

    private void encrypt(List<String> words, @Nullable String passphrase, DECrypterElement decrypter) throws GeneralSecurityException {
        // A null passphrase is stored as empty, so the blob always contains the newline that seed
        // splits on.
        mSeed = decrypter.encrypt((String.join(" ", words) + "\n" + (passphrase == null ? "" : passphrase)).getBytes(UTF_8));
    }

    private String[] seed(DECrypterElement decrypter) throws GeneralSecurityException {
        // Splitting with limit 2 keeps newlines inside the passphrase and still gives two elements
        // when the passphrase is empty, because a positive limit keeps trailing empty strings.
        return new String(decrypter.decrypt(mSeed), UTF_8).split("\n", 2);
    }

    private File file() {
        return new File(AppConfig.WalletsDir, mId + ".json");
    }

    private static String fingerprint(List<String> words, @Nullable String passphrase) {
        // A null passphrase counts as empty, matching encrypt, so a phrase always maps to the same
        // id; the fingerprint int is printed as 8 lowercase hex digits.
        return String.format("%08x", masterKey(words, passphrase == null ? "" : passphrase).getFingerprint());
    }

    private static DeterministicKey masterKey(List<String> words, String passphrase) {
        return HDKeyDerivation.createMasterPrivateKey(MnemonicCode.toSeed(words, passphrase));
    }
}
