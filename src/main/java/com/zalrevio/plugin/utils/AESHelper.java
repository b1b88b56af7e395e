/*
 * Encrypts or decrypts a whole file into another file. The output of encryptFile is a 16-byte
 * random IV followed by the CBC ciphertext, and decryptFile reads that IV back before decrypting
 * the rest.
 */
package com.zalrevio.plugin.utils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.SecureRandom;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * 文件的AES加解密：AES/CBC/PKCS5Padding，密钥为KEY的SHA-256，随机IV写在密文文件开头
 */
public class AESHelper {

    private static final String KEY = "YOUR_KEY";
    private static final int IV_LENGTH = 16;

    /**
     * Padding rounds up to the next 16-byte block, adding a full block on an exact multiple: a
     * 100-byte file becomes 16 + 112 = 128 bytes.
     */
    public static void encryptFile(File src, File dest) throws Exception {
        crypt(src, dest, Cipher.ENCRYPT_MODE);
    }

    public static void decryptFile(File src, File dest) throws Exception {
        crypt(src, dest, Cipher.DECRYPT_MODE);
    }

    private static void crypt(File src, File dest, int mode) throws Exception {
        // dest is opened and truncated before any check, so a failed decrypt leaves dest holding
        // whatever was written so far.
        try (InputStream in = new FileInputStream(src); OutputStream out = new FileOutputStream(dest)) {
            byte[] iv = new byte[IV_LENGTH];
            if (mode == Cipher.ENCRYPT_MODE) {
                new SecureRandom().nextBytes(iv);
                out.write(iv);
            } else if (in.read(iv) != IV_LENGTH) {
                throw new IllegalArgumentException("不是加密文件");
            }
            // SHA-256 yields 32 bytes, so the cipher runs as AES-256.
            byte[] key = MessageDigest.getInstance("SHA-256").digest(KEY.getBytes(StandardCharsets.UTF_8));
            Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
            cipher.init(mode, new SecretKeySpec(key, "AES"), new IvParameterSpec(iv));
            byte[] buf = new byte[8192];
            int len;
            while ((len = in.read(buf)) != -1) {
                byte[] part = cipher.update(buf, 0, len);
                // update returns null when no full block of output is ready yet.
                if (part != null)
                    out.write(part);
            }
            // 密文被改动或密钥不对时这里抛出BadPaddingException
            out.write(cipher.doFinal());
        }
    }
}
