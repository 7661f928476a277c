/*
 * Call init, then update once per byte, then finish, then digout. Calling update before init, or
 * digout before finish, throws NullPointerException.
 */
package id.co.lanrilin.midletcore;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * SHA-1 of the bytes fed to it, written as lower-case hexadecimal.
 */
public class MidletSHA {

    private MessageDigest digest;
    private byte[] result;

    public void init() {
        try {
            digest = MessageDigest.getInstance("SHA-1");
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    public void update(byte input) {
        digest.update(input);
    }

    public void finish() {
        result = digest.digest();
    }

    public String digout() {
        StringBuilder hex = new StringBuilder();
        for (byte resultByte : result) {
            // A byte formats as its unsigned value in two digits: -1 becomes "ff" and 10 becomes
            // "0a".
            hex.append(String.format("%02x", resultByte));
        }
        return hex.toString();
    }
}
