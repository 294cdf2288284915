/*
 * Checks core rules that need no servers: amounts parse to exact smallest units, addresses are
 * validated per coin family and network, the decrypter opens sealed data only with the right live
 * password, and pasted private keys are read as plain WIF or password-protected BIP38.
 */
package com.evrevia.core;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.evrevia.core.coins.CoinType;
import com.evrevia.core.crypto.DECrypterElement;
import com.evrevia.core.exceptions.AddressMalformedException;
import com.evrevia.core.wallet.SerializedKey;

import org.bitcoinj.params.MainNetParams;
import org.junit.Test;

import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;

public class CoreRulesTest {

    @Test
    public void amountsParseToSmallestUnits() {
        // Bitcoin has 8 decimals, so 1.5 becomes 150,000,000 units; Ethereum's 18 decimals make 18
        // fractional digits exactly one unit.
        assertEquals(BigInteger.valueOf(150_000_000L), CoinType.BITCOIN.value("1.5").getUnits());
        assertEquals(BigInteger.ONE, CoinType.ETHEREUM.value("0.000000000000000001").getUnits());
        // Trailing zeros are dropped when the value is printed back.
        assertEquals("0.25", CoinType.BITCOIN.value("0.2500").toPlainString());
        // Nine fractional digits exceed Bitcoin's 8 decimals, and a comma is not a decimal
        // separator; both must throw instead of being rounded or reread.
        for (String bad : new String[]{"0.000000001", "1,5"}) {
            try {
                CoinType.BITCOIN.value(bad);
                fail("accepted " + bad);
            } catch (IllegalArgumentException expected) {
            }
        }
    }

    @Test
    public void addressesAreCheckedPerCoinFamily() throws AddressMalformedException {
        CoinType.BITCOIN.newAddress("1BvBMSEYstWetqTFn5Au4m4GFg7xJaNVN2");
        CoinType.BITCOIN_TEST.newAddress("mipcBbFg9gMiCh81Kj8tqqdgoZub1ZJRfn");
        CoinType.ETHEREUM.newAddress("0x52908400098527886E0F7030069857D2E4169EE7");
        // The same address with its last character changed must fail its checksum.
        assertMalformed(CoinType.BITCOIN, "1BvBMSEYstWetqTFn5Au4m4GFg7xJaNVN3");
        // A testnet address is refused for the main Bitcoin coin, so the network is part of the
        // check.
        assertMalformed(CoinType.BITCOIN, "mipcBbFg9gMiCh81Kj8tqqdgoZub1ZJRfn");
        // The Ethereum address is one hex digit short of 40 and must be refused.
        assertMalformed(CoinType.ETHEREUM, "0x52908400098527886E0F7030069857D2E4169EE");
    }

    @Test
    public void decrypterNeedsTheRightPassword() throws GeneralSecurityException {
        byte[] seed = "abandon about".getBytes(StandardCharsets.UTF_8);
        byte[] sealed = new DECrypterElement(new SecureString("right")).encrypt(seed);
        try {
            // A wrong password must throw instead of returning garbage bytes.
            new DECrypterElement(new SecureString("wrong")).decrypt(sealed);
            fail("wrong password decrypted");
        } catch (GeneralSecurityException expected) {
        }
        assertArrayEquals(seed, new DECrypterElement(new SecureString("right")).decrypt(sealed));
        DECrypterElement destroyed = new DECrypterElement(new SecureString("right"));
        destroyed.destroy();
        try {
            // The data is sealed with a null password, so destroying a decrypter must not leave it
            // acting like one with no password.
            destroyed.decrypt(new DECrypterElement(null).encrypt(seed));
            fail("a destroyed password decrypted");
        } catch (GeneralSecurityException expected) {
        }
    }

    @Test
    public void pastedKeysAreWifOrBip38() throws Exception {
        SerializedKey wif = new SerializedKey("5HueCGU8rMjxEXxiPuD5BDku4MkFqeZyd4dZ1jvhTVqvbTLvyTJ");
        assertFalse(wif.isEncrypted());
        // An unencrypted key needs no password; null is passed.
        assertEquals("0c28fca386c7a227600b2fe50b7cae11ec86d3bf1fbe471be89827e19d72aa1d",
                wif.getKey(null).getPrivateKeyAsHex());
        SerializedKey bip38 = new SerializedKey("6PYNKZ1EAgYgmQfmNVamxyXVWHzK5s6DGhwP4J5o44cvXdoY7sRzhtpUeo");
        assertTrue(bip38.isEncrypted());
        // The encrypted key opens only with its passphrase and must re-encode to this exact WIF.
        assertEquals("L44B5gGEpqEDRS9vVPz7QT35jcBG2r3CZwSwQ4fCewXAhAhqGVpP",
                bip38.getKey("TestingOneTwoThree").getPrivateKeyAsWiF(MainNetParams.get()));
        try {
            new SerializedKey("not a key");
            fail("accepted a non-key");
        } catch (SerializedKey.KeyFormatException expected) {
        }
    }

    private static void assertMalformed(CoinType type, String address) {
        try {
            type.newAddress(address);
            fail(type.getId() + " accepted " + address);
        } catch (AddressMalformedException expected) {
        }
    }
}
