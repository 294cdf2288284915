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
import org.bitcoinj.crypto.*;
import org.bouncycastle.crypto.digests.RIPEMD160Digest;
import org.json.*;
import org.web3j.crypto.Keys;
import org.web3j.utils.Numeric;

import java.io.*;
import java.nio.ByteBuffer;
import java.nio.CharBuffer;
import java.nio.file.Files;
import java.security.GeneralSecurityException;
import java.security.SecureRandom;
import java.util.*;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.stream.Collectors;

import javax.annotation.Nullable;

import static java.nio.charset.StandardCharsets.UTF_8;

public class Wallet {
    private final String mId;
    private String mName = "Wallet";
    private byte[] mMnemonic, mPassphrase;
    private final List<WalletAccount> mAccounts = new CopyOnWriteArrayList<>();

    private Wallet(String id) {
        mId = id;
    }

    public static String generateMnemonicString(int bits) {
        byte[] entropy = new byte[bits / 8];
        new SecureRandom().nextBytes(entropy);
        try {
            return String.join(" ", MnemonicCode.INSTANCE.toMnemonic(entropy));
        } catch (MnemonicException.MnemonicLengthException e) {
            throw new IllegalArgumentException(e);
        }
    }

    public static Wallet fromMnemonic(List<String> words, @Nullable String passphrase, DECrypterElement decrypter) throws Exception {
        MnemonicCode.INSTANCE.check(words);
        Wallet wallet = new Wallet(fingerprint(words, passphrase));
        wallet.encrypt(words, passphrase, decrypter);
        return wallet;
    }

    public static Wallet load(File file) throws Exception {
        JSONObject json = new JSONObject(Files.readString(file.toPath()));
        Wallet wallet = new Wallet(json.getString("id"));
        wallet.mName = json.getString("name");
        wallet.mMnemonic = Base64.getDecoder().decode(json.getString("mnemonic"));
        wallet.mPassphrase = Base64.getDecoder().decode(json.getString("passphrase"));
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

    public AppResult<Boolean> checkDecrypter(DECrypterElement decrypter) {
        try {
            decrypter.decrypt(mMnemonic);
            return new AppResult<>(true);
        } catch (GeneralSecurityException e) {
            return new AppResult<>(new AppException("Wrong password", "WRONG_PASSWORD"));
        }
    }

    public void resetEncryption(DECrypterElement oldDecrypter, DECrypterElement newDecrypter) throws GeneralSecurityException {
        byte[] mnemonic = oldDecrypter.decrypt(mMnemonic), passphrase = oldDecrypter.decrypt(mPassphrase);
        mMnemonic = newDecrypter.encrypt(mnemonic);
        mPassphrase = newDecrypter.encrypt(passphrase);
        Arrays.fill(mnemonic, (byte) 0);
        Arrays.fill(passphrase, (byte) 0);
        save();
    }

    public void resetEncryptionFromSeed(List<String> words, @Nullable String passphrase, DECrypterElement newDecrypter) throws Exception {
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
        String path = customPath != null && !customPath.isEmpty() ? customPath
                : "m/44'/" + type.getBip44Index() + "'/0'" + (bitcoin ? "" : "/0/0");
        DeterministicKey key = deriveKey(path, decrypter);
        JSONObject json = new JSONObject().put("id", UUID.randomUUID().toString()).put("type", type.getId())
                .put("description", description).put("path", path);
        if (bitcoin) {
            json.put("accountKey", key.serializePubB58(type.getNetworkParameters()));
        } else {
            byte[] pubKey = key.getPubKeyPoint().getEncoded(false);
            json.put("address", Numeric.toHexString(Keys.getAddress(Arrays.copyOfRange(pubKey, 1, pubKey.length))));
        }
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
                accounts.put(((AbstractWallet) account).toJSON());
            }
            Base64.Encoder base64 = Base64.getEncoder();
            JSONObject json = new JSONObject().put("id", mId).put("name", mName).put("accounts", accounts)
                    .put("mnemonic", base64.encodeToString(mMnemonic)).put("passphrase", base64.encodeToString(mPassphrase));
            AppConfig.WalletsDir.mkdirs();
            Files.writeString(file().toPath(), json.toString());
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    public void delete() {
        file().delete();
    }

    public DeterministicKey deriveKey(String path, DECrypterElement decrypter) throws GeneralSecurityException {
        SecureString mnemonic = getMnemonic(decrypter), passphrase = getPassphrase(decrypter);
        DeterministicKey master = masterKey(Arrays.asList(mnemonic.toUnsecureString().split(" ")), passphrase.toUnsecureString());
        mnemonic.destroy();
        passphrase.destroy();
        return new DeterministicHierarchy(master).get(HDPath.parsePath(path.replace('\'', 'H')), false, true);
    }

    public String getFioPublicKey(DECrypterElement decrypter) throws GeneralSecurityException {
        byte[] pubKey = deriveKey("m/44'/235'/0'/0/0", decrypter).getPubKey(), hash = new byte[20];
        RIPEMD160Digest digest = new RIPEMD160Digest();
        digest.update(pubKey, 0, pubKey.length);
        digest.doFinal(hash, 0);
        byte[] data = Arrays.copyOf(pubKey, pubKey.length + 4);
        System.arraycopy(hash, 0, data, pubKey.length, 4);
        return "FIO" + Base58.encode(data);
    }

    public SecureString getMnemonic(DECrypterElement decrypter) throws GeneralSecurityException {
        return secureString(decrypter.decrypt(mMnemonic));
    }

    public SecureString getPassphrase(DECrypterElement decrypter) throws GeneralSecurityException {
        return secureString(decrypter.decrypt(mPassphrase));
    }

    private WalletAccount newAccount(JSONObject json) throws JSONException {
        CoinType type = CoinID.typeFromId(json.getString("type"));
        return type.getNetworkParameters() != null ? new BitcoinBaseWallet(this, json) : new EthFamilyWallet(this, json);
    }

    private void encrypt(List<String> words, @Nullable String passphrase, DECrypterElement decrypter) throws GeneralSecurityException {
        mMnemonic = decrypter.encrypt(String.join(" ", words).getBytes(UTF_8));
        mPassphrase = decrypter.encrypt((passphrase == null ? "" : passphrase).getBytes(UTF_8));
    }

    private File file() {
        return new File(AppConfig.WalletsDir, mId + ".json");
    }

    private static String fingerprint(List<String> words, @Nullable String passphrase) {
        return String.format("%08x", masterKey(words, passphrase == null ? "" : passphrase).getFingerprint());
    }

    private static DeterministicKey masterKey(List<String> words, String passphrase) {
        return HDKeyDerivation.createMasterPrivateKey(MnemonicCode.toSeed(words, passphrase));
    }

    private static SecureString secureString(byte[] data) {
        CharBuffer chars = UTF_8.decode(ByteBuffer.wrap(data));
        Arrays.fill(data, (byte) 0);
        return new SecureString(Arrays.copyOf(chars.array(), chars.limit()));
    }
}
