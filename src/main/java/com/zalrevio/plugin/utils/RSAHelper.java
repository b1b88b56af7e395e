/*
 * Encrypts a UTF-8 string with a Base64 public key and decrypts it with a Base64 private key, each
 * in one RSA block, with the ciphertext carried as one-line Base64.
 */
package com.zalrevio.plugin.utils;

import android.util.Base64;

import java.nio.charset.StandardCharsets;
import java.security.KeyFactory;
import java.security.spec.PKCS8EncodedKeySpec;
import java.security.spec.X509EncodedKeySpec;

import javax.crypto.Cipher;

/**
 * RSA/ECB/PKCS1Padding：用Base64的公钥(X.509)加密，用Base64的私钥(PKCS#8)解密，密文为Base64
 */
public class RSAHelper {

    private static final String TRANSFORMATION = "RSA/ECB/PKCS1Padding";

    public static String encrypt(String content, String key) throws Exception {
        Cipher cipher = Cipher.getInstance(TRANSFORMATION);
        cipher.init(Cipher.ENCRYPT_MODE, KeyFactory.getInstance("RSA")
                .generatePublic(new X509EncodedKeySpec(Base64.decode(key, Base64.DEFAULT))));
        // PKCS#1 padding takes 11 bytes of the block, so a 2048-bit key takes at most 256 − 11 =
        // 245 bytes of UTF-8, and longer content makes doFinal throw.
        return Base64.encodeToString(cipher.doFinal(content.getBytes(StandardCharsets.UTF_8)), Base64.NO_WRAP);
    }

    public static String decrypt(String content, String key) throws Exception {
        Cipher cipher = Cipher.getInstance(TRANSFORMATION);
        cipher.init(Cipher.DECRYPT_MODE, KeyFactory.getInstance("RSA")
                .generatePrivate(new PKCS8EncodedKeySpec(Base64.decode(key, Base64.DEFAULT))));
        // Decoding with Base64.DEFAULT also accepts input that contains line breaks.
        return new String(cipher.doFinal(Base64.decode(content, Base64.DEFAULT)), StandardCharsets.UTF_8);
    }
}
