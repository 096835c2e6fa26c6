/*
 * Encrypts strings with AES in CBC mode with PKCS5 padding, using the UTF-8 bytes of a key string
 * directly as the AES key. A fresh random 16-byte IV is placed in front of the ciphertext and the
 * whole is Base64 encoded; decrypt splits that layout apart again. Both paths build the key the
 * same way, so the same key string must be given to both.
 */
package com.syrono.gfacalc.encrypt;

import android.util.Base64;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.SecureRandom;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * AES/CBC加密：密钥为key字符串的字节（16/24/32字节），随机IV放在密文前，整体Base64编码
 */
public class AES_CBC {
    private static final String transformation = "AES/CBC/PKCS5Padding";
    private static final int iv_size = 16;

    private AES_CBC(){}

    // 加密，返回Base64(IV+密文)
    public static String encrypt(String key, String text) throws GeneralSecurityException {
        byte[] iv = new byte[iv_size];
        new SecureRandom().nextBytes(iv);
        Cipher cipher = Cipher.getInstance(transformation);
        cipher.init(Cipher.ENCRYPT_MODE, secret_key(key), new IvParameterSpec(iv));
        byte[] encrypted = cipher.doFinal(text.getBytes(StandardCharsets.UTF_8));
        // copyOf makes the array full length with the IV at the front, then the ciphertext fills
        // from offset 16; e.g. a 5-byte text pads to 16 bytes, giving 32 bytes before Base64.
        byte[] result = Arrays.copyOf(iv, iv_size + encrypted.length);
        System.arraycopy(encrypted, 0, result, iv_size, encrypted.length);
        return Base64.encodeToString(result, Base64.NO_WRAP);
    }

    // 解密encrypt的结果
    public static String decrypt(String key, String text) throws GeneralSecurityException {
        byte[] data;
        try {
            data = Base64.decode(text, Base64.NO_WRAP);
        } catch (IllegalArgumentException e) {
            throw new GeneralSecurityException(e);
        }
        // At least one byte must follow the IV; a ciphertext is made of whole 16-byte blocks, so
        // 16 bytes or fewer cannot hold one.
        if (data.length <= iv_size)
            throw new GeneralSecurityException("text too short");
        Cipher cipher = Cipher.getInstance(transformation);
        cipher.init(Cipher.DECRYPT_MODE, secret_key(key), new IvParameterSpec(data, 0, iv_size));
        return new String(cipher.doFinal(data, iv_size, data.length - iv_size), StandardCharsets.UTF_8);
    }

    private static SecretKeySpec secret_key(String key) {
        return new SecretKeySpec(key.getBytes(StandardCharsets.UTF_8), "AES");
    }
}
