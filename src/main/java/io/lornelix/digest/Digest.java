package io.lornelix.digest;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.util.Base64;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

/**
 * API keys of the monitor's users: a key holds the user name and its HMAC-SHA256 signature by
 * the secret key of the monitor (monitor.api.key), so the monitor finds and checks the user from
 * the key alone.
 */
public final class Digest {

    private static final String ALGORITHM = "HmacSHA256";

    private Digest() {}

    public static String generate(String user, String secret) throws GeneralSecurityException {
        String token = user + ":" + sign(user, secret);
        return Base64.getUrlEncoder().withoutPadding().encodeToString(token.getBytes(StandardCharsets.UTF_8));
    }

    /** The user of the key when it was signed with secret, otherwise null. */
    public static String verify(String key, String secret) throws GeneralSecurityException {
        String token;
        try {
            token = new String(Base64.getUrlDecoder().decode(key.trim()), StandardCharsets.UTF_8);
        } catch (IllegalArgumentException e) {
            return null;
        }
        int p = token.lastIndexOf(':');
        if (p <= 0) {
            return null;
        }
        String user = token.substring(0, p);
        byte[] expected = sign(user, secret).getBytes(StandardCharsets.UTF_8);
        byte[] given = token.substring(p + 1).getBytes(StandardCharsets.UTF_8);
        return MessageDigest.isEqual(expected, given) ? user : null;
    }

    private static String sign(String user, String secret) throws GeneralSecurityException {
        if (secret == null || secret.isEmpty()) {
            throw new GeneralSecurityException("No secret key to sign with");
        }
        Mac mac = Mac.getInstance(ALGORITHM);
        mac.init(new SecretKeySpec(secret.getBytes(StandardCharsets.UTF_8), ALGORITHM));
        byte[] sig = mac.doFinal(user.getBytes(StandardCharsets.UTF_8));
        return Base64.getUrlEncoder().withoutPadding().encodeToString(sig);
    }
}
