/*
 * Encrypts and decrypts byte arrays with a key derived from a password held as a char array. Each
 * output is a random 16-byte salt, then a random 12-byte IV, then the AES-GCM ciphertext with its
 * 128-bit tag. decrypt reads the salt and IV back from the same positions. destroy() zeroes the
 * password, after which both operations throw until setPassword is called.
 */
package com.evrevia.core.crypto;

import com.evrevia.core.SecureString;

import java.security.GeneralSecurityException;
import java.security.SecureRandom;
import java.util.Arrays;

import javax.annotation.Nullable;
import javax.crypto.Cipher;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.SecretKeySpec;

public class DECrypterElement {
    private static final int ITERATIONS = 20000;
    private static final int SALT_LENGTH = 16;
    private static final int IV_LENGTH = 12;
    private static final SecureRandom mRandom = new SecureRandom();

    private char[] mPassword;

    public DECrypterElement(@Nullable SecureString password) {
        setPassword(password);
    }

    public DECrypterElement setPassword(@Nullable SecureString password) {
        destroy();
        // A null password becomes an empty char array rather than null, so the element stays
        // usable.
        mPassword = password == null ? new char[0] : password.toUnsecureString().toCharArray();
        return this;
    }

    public void destroy() {
        if (mPassword != null) {
            Arrays.fill(mPassword, '\0');
        }
        mPassword = null;
    }

    public byte[] encrypt(byte[] data) throws GeneralSecurityException {
        byte[] out = new byte[SALT_LENGTH + IV_LENGTH];
        // The first 28 bytes are filled at random, and the same bytes serve as salt and IV for
        // this one call.
        mRandom.nextBytes(out);
        byte[] sealed = cipher(Cipher.ENCRYPT_MODE, out).doFinal(data);
        out = Arrays.copyOf(out, out.length + sealed.length);
        System.arraycopy(sealed, 0, out, SALT_LENGTH + IV_LENGTH, sealed.length);
        return out;
    }

    public byte[] decrypt(byte[] data) throws GeneralSecurityException {
        // A wrong password or altered bytes fail GCM tag verification, which throws
        // AEADBadTagException, a GeneralSecurityException.
        return cipher(Cipher.DECRYPT_MODE, data).doFinal(data, SALT_LENGTH + IV_LENGTH, data.length - SALT_LENGTH - IV_LENGTH);
    }

    private Cipher cipher(int mode, byte[] header) throws GeneralSecurityException {
        if (mPassword == null) {
            throw new GeneralSecurityException("The password was destroyed");
        }
        // PBKDF2 with HMAC-SHA256 and 20000 iterations over the stored salt gives a 256-bit AES
        // key, so the same password and header always reproduce the same key.
        byte[] key = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA256")
                .generateSecret(new PBEKeySpec(mPassword, Arrays.copyOf(header, SALT_LENGTH), ITERATIONS, 256)).getEncoded();
        Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
        cipher.init(mode, new SecretKeySpec(key, "AES"), new GCMParameterSpec(128, header, SALT_LENGTH, IV_LENGTH));
        return cipher;
    }
}
