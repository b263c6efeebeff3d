/*
 * Callers set the key, mode and text, then call getResult(), which builds a new cipher each time.
 * The text is UTF-8 on the plain side and Base64 without line breaks on the other.
 */
package com.obteria.macyandlarry.util;

import android.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESedeKeySpec;

/** Triple-DES (ECB, PKCS5 padding) with a 24-character key; mode 1 encrypts to Base64, any other decrypts Base64. */
public class StringCipher {
    private String key;
    private int mode;
    private String plainText;

    public void setKey(String key) { this.key = key; }

    public void setMode(int mode) { this.mode = mode; }

    public void setPlainText(String plainText) { this.plainText = plainText; }

    public String getResult() throws Exception {
        SecretKeyFactory factory = SecretKeyFactory.getInstance("DESede");
        Cipher cipher = Cipher.getInstance("DESede/ECB/PKCS5Padding");
        if (mode == 1) {
            // DESedeKeySpec uses the first 24 bytes of the key's UTF-8 form and throws when there
            // are fewer.
            cipher.init(Cipher.ENCRYPT_MODE, factory.generateSecret(new DESedeKeySpec(key.getBytes("UTF-8"))));
            return Base64.encodeToString(cipher.doFinal(plainText.getBytes("UTF-8")), Base64.NO_WRAP);
        }
        cipher.init(Cipher.DECRYPT_MODE, factory.generateSecret(new DESedeKeySpec(key.getBytes("UTF-8"))));
        // Input that is not valid Base64 makes decode throw IllegalArgumentException.
        return new String(cipher.doFinal(Base64.decode(plainText, Base64.NO_WRAP)), "UTF-8");
    }
}
