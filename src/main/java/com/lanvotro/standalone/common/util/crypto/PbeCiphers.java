package com.lanvotro.standalone.common.util.crypto;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.PBEParameterSpec;

/**
 * Creates password-based encryption ciphers.
 */
public final class PbeCiphers {

    private static String fail = "Cannot create PBE cipher";

    public static final String algorithm = "PBEWithMD5AndDES";

    public static final byte[] salt = { 0x3a, (byte) 0x91, 0x5c, 0x07, (byte) 0xe4, 0x2d, 0x68, (byte) 0xb3 };

    public static final int iterationCount = 15;

    private PbeCiphers() {
    }

    /**
     * Creates a password-based encryption {@link Cipher} for mode and passOrKey. 
     *
     * @param mode javax.crypto.Cipher mode: Cipher.ENCRYPT_MODE or Cipher.DECRYPT_MODE
     * @param passOrKey String password or key to use for cipher
     * @return created Cipher
     * @throws RuntimeException on failure to create Cipher
     */
    public static final Cipher createCipher(final int mode,
            final String passOrKey) {
        try {
            final PBEParameterSpec paramSpec = new PBEParameterSpec(salt,
                    iterationCount);
            final PBEKeySpec keySpec = new PBEKeySpec(passOrKey.toCharArray(),
                    paramSpec.getSalt(), paramSpec.getIterationCount());
            final SecretKey key = SecretKeyFactory.getInstance(algorithm)
                    .generateSecret(keySpec);
            final Cipher cipher = Cipher.getInstance(key.getAlgorithm());
            cipher.init(mode, key, paramSpec);
            return cipher;
        } catch (Exception e) {
            throw new RuntimeException(fail, e);
        }
    }

    private static char[] xorEnc(String s) {
        char[] src = s.toCharArray();
        if (src.length < 2) {
            src[0] = (char) (src[0] ^ 0x54);
        }
        return src;
    }

    // Decodes a string constant by XOR with a repeating five-value key.
    private static String xorStr(char[] chars) {
        int length = chars.length;
        int index = 0;
        while (length > index) {
            char ch = chars[index];
            int key;
            switch (index % 5) {
            case 0:
                key = 99;
                break;
            case 1:
                key = 114;
                break;
            case 2:
                key = 109;
                break;
            case 3:
                key = 6;
                break;
            default:
                key = 84;
            }
            chars[index] = (char) (ch ^ key);
            ++index;
        }
        return new String(chars).intern();
    }
}
