/*
 * Encrypts text with AES in CBC mode using a fixed key and IV held as constants, returning the
 * ciphertext as lowercase hex bytes, and decrypts such hex back to raw plaintext bytes. Because
 * the cipher runs without padding, encrypt first pads the text with spaces to a 16-byte multiple,
 * and decrypt returns those trailing spaces along with the text. The one Cipher instance is
 * re-initialised on each call, so a single object should not be shared across threads.
 */
package nz.co.solrovik.skyconrad.utils;

import java.security.GeneralSecurityException;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class EncodeDecodeAES {
    private Cipher cipher;
    private SecretKeySpec keySpec;
    private IvParameterSpec ivSpec;
    private static final String KEY = "YOUR_AES_KEY_16B";
    private static final String INIT_VECTOR = "YOUR_AES_IV_16B_";

    public EncodeDecodeAES() {
        ivSpec = new IvParameterSpec(INIT_VECTOR.getBytes());
        keySpec = new SecretKeySpec(KEY.getBytes(), "AES");
        try {
            cipher = Cipher.getInstance("AES/CBC/NoPadding");

        } catch (GeneralSecurityException exc) {
        }
    }

    public byte[] encrypt(String text) throws Exception {
        if (text == null || text.length() == 0) {
            throw new Exception("Empty string");
        }

        byte[] encrypted = null;

        try {
            cipher.init(Cipher.ENCRYPT_MODE, keySpec, ivSpec);
            encrypted = cipher.doFinal(padToBlock(text).getBytes());
        } catch (Exception e) {
            throw new Exception("[encrypt] " + e.getMessage());
        }
        String encryptedString = bytesToHex(encrypted);

        // Each ciphertext byte becomes two hex characters, so a 16-byte block returns 32 bytes.
        return encryptedString.getBytes();
    }

    public byte[] decrypt(String code) throws Exception {
        if (code == null || code.length() == 0) {
            throw new Exception("Empty string");
        }

        byte[] decrypted = null;

        try {
            cipher.init(Cipher.DECRYPT_MODE, keySpec, ivSpec);

            // The hex must cover whole 16-byte blocks, for example 32 or 64 characters; otherwise
            // doFinal fails and the error is rethrown with a [decrypt] prefix.
            decrypted = cipher.doFinal(hexToBytes(code));
        } catch (Exception e) {
            throw new Exception("[decrypt] " + e.getMessage());
        }
        return decrypted;
    }


    private static String bytesToHex(byte[] data) {
        if (data == null) {
            return null;
        }

        int len = data.length;
        String str = "";
        for (int i = 0; i < len; i++) {
            // Values below 16 get a leading zero so every byte is exactly two characters, e.g.
            // 0x0A gives "0a".
            if ((data[i] & 0xFF) < 16) {
                str = str + "0" + Integer.toHexString(data[i] & 0xFF);
            } else {
                str = str + Integer.toHexString(data[i] & 0xFF);
            }
        }
        return str;
    }

    private static byte[] hexToBytes(String str) {
        if (str == null) {
            return null;
        } else if (str.length() < 2) {
            return null;
        } else {
            int len = str.length() / 2;
            byte[] buffer = new byte[len];
            for (int i = 0; i < len; i++) {
                buffer[i] = (byte) Integer.parseInt(str.substring(i * 2, i * 2 + 2), 16);
            }
            return buffer;
        }
    }

    // pads with spaces to the next multiple of the AES block size (always at least one space)
    private static String padToBlock(String base) {
        int block = 16;
        // Counts bytes, not characters: "hello" (5 bytes) gets 11 spaces to reach 16, while a
        // 16-byte string gets 16 more, giving 32.
        int npads = block - base.getBytes().length % block;
        String pad = "";
        for (int i = 0; i < npads; i++)
            pad += " ";
        return base + pad;
    }
}
