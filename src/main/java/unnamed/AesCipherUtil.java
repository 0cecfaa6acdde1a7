package unnamed;

import android.util.Base64;

import java.nio.charset.Charset;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.SecretKey;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class AesCipherUtil {

    // AES-256 key bytes (placeholder)
    public static final int[] KEY_SOURCE = {0x00,0x00,0x00,0x00,0x00,0x00,0x00,0x00,0x00,0x00,0x00,0x00,0x00,0x00,0x00,0x00,0x00,0x00,0x00,0x00,0x00,0x00,0x00,0x00,0x00,0x00,0x00,0x00,0x00,0x00,0x00,0x00};
    // IV bytes (placeholder)
    public static final int[] IV_SOURCE = {0x00,0x00,0x00,0x00,0x00,0x00,0x00,0x00,0x00,0x00,0x00,0x00,0x00,0x00,0x00,0x00};

    public static final Charset UTF16_LE = Charset.forName("UTF-16LE");

    public static final byte[] IV  = new byte[IV_SOURCE.length];
    public static final byte[] KEY = new byte[KEY_SOURCE.length];

    static {
        for (int i = 0; i < IV_SOURCE.length; i++) {
            final int value = IV_SOURCE[i];
            IV[i] = (byte)(value  & 0xFF);
        }

        for (int i = 0; i < KEY_SOURCE.length; i++) {
            final int value = KEY_SOURCE[i];
            KEY[i] = (byte)(value  & 0xFF);
        }
    }

    /**
     * Decrypt a string in AES CBC PKCS7
     * @param s Base64 encoded string
     * @return Returns the UTF-16 string
     * @throws InvalidAlgorithmParameterException
     * @throws InvalidKeyException
     * @throws NoSuchAlgorithmException
     * @throws BadPaddingException
     * @throws IllegalBlockSizeException
     * @throws NoSuchPaddingException
     */
    public static String decrypt(String s) throws
            InvalidAlgorithmParameterException,
            InvalidKeyException,
            NoSuchAlgorithmException,
            BadPaddingException,
            IllegalBlockSizeException,
            NoSuchPaddingException {
        final byte[] encrypted = Base64.decode(s, Base64.DEFAULT);
        return new String(runAesCipher(Cipher.DECRYPT_MODE, encrypted, KEY, IV), UTF16_LE);
    }

    /**
     * Encrypt a string in AES CBC PKCS7
     * @param s UTF-16, 2 Byte little endian
     * @return Returns the Base64 encoded string
     * @throws InvalidAlgorithmParameterException
     * @throws InvalidKeyException
     * @throws NoSuchAlgorithmException
     * @throws BadPaddingException
     * @throws IllegalBlockSizeException
     * @throws NoSuchPaddingException
     */
    public static String encrypt(String s) throws
            InvalidAlgorithmParameterException,
            InvalidKeyException,
            NoSuchAlgorithmException,
            BadPaddingException,
            IllegalBlockSizeException,
            NoSuchPaddingException {

        final byte[] data = s.getBytes(UTF16_LE);
        final byte[] buffer = runAesCipher(Cipher.ENCRYPT_MODE, data, KEY, IV);
        return Base64.encodeToString(buffer, Base64.NO_WRAP);
    }

    /**
     * Run an AES CBC PKCS7 encryption or decryption
     * @param action ENCRYPT_MODE or DECRYPT_MODE
     * @param buffer Input data buffer
     * @param key_ Secret key
     * @param iv_ AES initialization vector
     * @return Returns the data buffer
     * @throws InvalidAlgorithmParameterException
     * @throws InvalidKeyException
     * @throws NoSuchAlgorithmException
     * @throws BadPaddingException
     * @throws IllegalBlockSizeException
     * @throws NoSuchPaddingException
     */
    public static byte[] runAesCipher(int action, byte[] buffer, byte[] key_, byte[] iv_) throws
            InvalidAlgorithmParameterException,
            InvalidKeyException,
            NoSuchAlgorithmException,
            BadPaddingException,
            IllegalBlockSizeException,
            NoSuchPaddingException {

        final Cipher cipher = Cipher.getInstance("AES/CBC/PKCS7Padding");
        final SecretKey key = new SecretKeySpec(key_, "AES");
        final IvParameterSpec iv = new IvParameterSpec(iv_);

        cipher.init(action, key, iv);
        return cipher.doFinal(buffer);
    }
}
