/*
 * Encrypts and decrypts short strings with AES in CBC mode under a fixed 128-bit key taken from a
 * SHA-256 hash. encode puts a fresh random 16-byte IV before the ciphertext, and decode takes it
 * back off the front, so decode accepts only what encode produces.
 */
package com.pelrofen.view;

import android.util.Base64;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Keeps short texts such as the device id encrypted in the SharedPreferences: AES with the
 * library's own key, a random IV in front of the ciphertext, all as Base64 text.
 */
public class AESEncryptor {
    private static final String TRANSFORMATION = "AES/CBC/PKCS5Padding";
    private static final String KEY_SOURCE = "com.pelrofen.view.AESEncryptor";
    private static final int IV_LENGTH = 16;

    /**
     * Rebuilt on each call from the same constant, so any value encoded earlier still decodes; the
     * first 16 bytes of the hash make an AES-128 key.
     */
    private static SecretKeySpec key() throws Exception {
        byte[] hash = MessageDigest.getInstance("SHA-256")
                .digest(KEY_SOURCE.getBytes(StandardCharsets.UTF_8));
        return new SecretKeySpec(Arrays.copyOf(hash, 16), "AES");
    }

    public static String encode(String text) throws Exception {
        byte[] iv = new byte[IV_LENGTH];
        // A new IV on each call makes the same text encode differently every time.
        new SecureRandom().nextBytes(iv);
        Cipher cipher = Cipher.getInstance(TRANSFORMATION);
        cipher.init(Cipher.ENCRYPT_MODE, key(), new IvParameterSpec(iv));
        byte[] sealed = cipher.doFinal(text.getBytes(StandardCharsets.UTF_8));
        // Example: a 10-byte text pads to one 16-byte block, giving 32 bytes in all, which Base64
        // writes as 44 characters.
        byte[] out = Arrays.copyOf(iv, IV_LENGTH + sealed.length);
        System.arraycopy(sealed, 0, out, IV_LENGTH, sealed.length);
        return Base64.encodeToString(out, Base64.NO_WRAP);
    }

    public static String decode(String text) throws Exception {
        byte[] in = Base64.decode(text, Base64.NO_WRAP);
        Cipher cipher = Cipher.getInstance(TRANSFORMATION);
        // Input shorter than the 16-byte IV makes this throw.
        cipher.init(Cipher.DECRYPT_MODE, key(), new IvParameterSpec(in, 0, IV_LENGTH));
        byte[] plain = cipher.doFinal(in, IV_LENGTH, in.length - IV_LENGTH);
        return new String(plain, StandardCharsets.UTF_8);
    }
}
