package com.zallaren.dnicall.util;

import android.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

public class AESCipher {
    // AES/ECB/PKCS5Padding, key = the UTF-8 bytes of the user's aesKey (16, 24 or 32 bytes),
    // result as Base64 without line breaks
    public static String encrypt(String key, String data) throws Exception {
        Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
        // The key's byte length selects AES-128, 192 or 256; any other length makes init throw.
        cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key.getBytes("UTF-8"), "AES"));
        // data is taken as UTF-8 bytes before encryption.
        return Base64.encodeToString(cipher.doFinal(data.getBytes("UTF-8")), Base64.NO_WRAP);
    }
}
